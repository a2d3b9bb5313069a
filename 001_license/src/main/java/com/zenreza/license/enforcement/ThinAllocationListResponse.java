/*
 * Parses the clean-expired and release-by-process replies into the released allocations, each an
 * instance id with its core count, or into an error message. A non-null error field wins over any
 * released entries, and every failure path returns an empty list, so callers can iterate without
 * null checks.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * Response from clean-expired / release-by-process on the thin API:
 * {@code {"released":[...],"error":null}}.
 */
final class ThinAllocationListResponse {
    private final List<AllocationRepository.ExpiredAllocation> released;
    private final String error;

    private ThinAllocationListResponse(List<AllocationRepository.ExpiredAllocation> released, String error) {
        this.released = released;
        this.error = error;
    }

    List<AllocationRepository.ExpiredAllocation> getReleased() { return released; }
    String getError() { return error; }
    boolean isError() { return error != null; }

    static ThinAllocationListResponse fromJson(String json) {
        if (json == null || json.isBlank()) {
            return error("Empty response");
        }
        try {
            String err = Json.getString(json, "error");
            // Any error text ends parsing here; released entries in the same body are ignored.
            if (err != null) {
                return error(err);
            }
            List<AllocationRepository.ExpiredAllocation> list = new ArrayList<>();
            // Each array element is read as its own object text, so {"instanceId":"a","cores":4}
            // becomes ExpiredAllocation("a", 4).
            for (String item : Json.getObjectArray(json, "released")) {
                list.add(new AllocationRepository.ExpiredAllocation(
                        Json.getString(item, "instanceId"),
                        Json.getInt(item, "cores")));
            }
            return new ThinAllocationListResponse(list, null);
        } catch (Exception e) {
            return error("Parse error: " + e.getMessage());
        }
    }

    static ThinAllocationListResponse error(String message) {
        // List.of() is immutable, unlike the ArrayList built on success.
        return new ThinAllocationListResponse(List.of(), message);
    }
}
