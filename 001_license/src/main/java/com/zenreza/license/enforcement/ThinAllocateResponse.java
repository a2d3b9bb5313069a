/*
 * Turns the pool server's thin-allocate reply body into an outcome plus the used count the server
 * saw. fromJson catches its own failures, so blank bodies, missing or unrecognised outcomes and
 * parse errors all come back as an ERROR result with usedAtDecision 0 instead of an exception.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/**
 * Wire format for the thin allocate endpoint. The pool server returns
 * the outcome together with the used count at decision time.
 *
 * <p>Wire format: {"outcome":"ALLOCATED","usedAtDecision":2,"message":null}
 */
final class ThinAllocateResponse {
    enum Outcome { ALLOCATED, RENEWED, ALLOCATED_OVER_QUOTA, QUOTA_EXCEEDED, ERROR }

    private final Outcome outcome;
    private final int usedAtDecision;
    private final String message;

    private ThinAllocateResponse(Outcome outcome, int usedAtDecision, String message) {
        this.outcome = outcome;
        this.usedAtDecision = usedAtDecision;
        this.message = message;
    }

    Outcome getOutcome() { return outcome; }
    int getUsedAtDecision() { return usedAtDecision; }
    String getMessage() { return message; }

    /**
     * Maps by constant name, so every Outcome here needs a same-named constant in
     * AllocationRepository.AllocationOutcome; otherwise Enum.valueOf throws
     * IllegalArgumentException.
     */
    AllocationRepository.AllocationOutcome toAllocationOutcome() {
        return AllocationRepository.AllocationOutcome.valueOf(outcome.name());
    }

    static ThinAllocateResponse fromJson(String json) {
        if (json == null || json.isBlank()) {
            return error("Empty response");
        }
        try {
            String raw = Json.getString(json, "outcome");
            if (raw == null) {
                return error("Missing outcome field");
            }
            // Upper-casing lets "allocated" parse as ALLOCATED; an unrecognised name such as
            // "PENDING" makes valueOf throw IllegalArgumentException, which is caught below.
            Outcome outcome = Outcome.valueOf(raw.toUpperCase());
            if (outcome == Outcome.ERROR) {
                // An ERROR outcome keeps only the server's message; usedAtDecision is not read and
                // stays 0.
                return error(Json.getString(json, "message"));
            }
            return new ThinAllocateResponse(outcome,
                    Json.getInt(json, "usedAtDecision"),
                    null);
        } catch (IllegalArgumentException e) {
            return error("Unknown outcome: " + e.getMessage());
        } catch (Exception e) {
            return error("Parse error: " + e.getMessage());
        }
    }

    static ThinAllocateResponse error(String message) {
        return new ThinAllocateResponse(Outcome.ERROR, 0, message);
    }
}
