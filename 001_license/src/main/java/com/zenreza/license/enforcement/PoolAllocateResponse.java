/*
 * Parses the pool server's allocation reply into an outcome and a message, and maps that outcome
 * onto AllocationRepository.AllocationOutcome. Parsing problems never throw: they are folded into
 * an ERROR response, which throws only when the response is mapped.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/**
 * JSON response from a pool allocation request.
 *
 * <p>Contains the {@link Outcome} enum value and an accompanying
 * human-readable message. The {@link Outcome} can be converted into
 * the internal {@link AllocationRepository.AllocationOutcome} type.</p>
 */
final class PoolAllocateResponse {

    enum Outcome { ALLOCATED, RENEWED, QUOTA_EXCEEDED, ERROR }

    private final Outcome outcome;
    private final String message;

    private PoolAllocateResponse(Outcome outcome, String message) {
        this.outcome = outcome;
        this.message = message;
    }

    Outcome getOutcome() { return outcome; }
    String getMessage() { return message; }

    /** Maps this response to the internal {@link AllocationRepository.AllocationOutcome}. */
    AllocationRepository.AllocationOutcome toAllocationOutcome() {
        // ERROR has no internal counterpart, so mapping it throws IllegalStateException carrying
        // the server's message; callers must check getOutcome first or handle the exception.
        return switch (outcome) {
            case ALLOCATED -> AllocationRepository.AllocationOutcome.ALLOCATED;
            case RENEWED -> AllocationRepository.AllocationOutcome.RENEWED;
            case QUOTA_EXCEEDED -> AllocationRepository.AllocationOutcome.QUOTA_EXCEEDED;
            case ERROR ->
                    throw new IllegalStateException("Server allocation error: " + message);
        };
    }

    /**
     * Matching is case-insensitive through toUpperCase, so "renewed" becomes RENEWED; a blank
     * body, a missing outcome or an unknown value all produce an ERROR response instead of an
     * exception, and the message may be null.
     */
    static PoolAllocateResponse fromJson(String json) {
        if (json == null || json.isBlank()) {
            return error("Empty response");
        }
        try {
            String rawOutcome = Json.getString(json, "outcome");
            String message = Json.getString(json, "message");
            if (rawOutcome == null) {
                return error("Missing outcome field");
            }
            Outcome outcome = Outcome.valueOf(rawOutcome.toUpperCase());
            return new PoolAllocateResponse(outcome, message);
        } catch (IllegalArgumentException e) {
            return error("Unknown outcome: " + e.getMessage());
        } catch (Exception e) {
            return error("Parse error: " + e.getMessage());
        }
    }

    static PoolAllocateResponse error(String message) {
        return new PoolAllocateResponse(Outcome.ERROR, message);
    }
}
