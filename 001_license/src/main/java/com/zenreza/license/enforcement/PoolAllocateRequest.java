/*
 * Carries the fields of one pool allocation request and renders them as a flat JSON object for the
 * pool server.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/**
 * JSON payload for a pool allocation request sent to the pool server.
 */
final class PoolAllocateRequest {

    private final String grantId;
    private final String instanceId;
    private final int logicalCores;
    private final int leaseTtlSeconds;
    private final String userId;

    PoolAllocateRequest(String grantId, String instanceId, int logicalCores,
                        int leaseTtlSeconds, String userId) {
        this.grantId = grantId;
        this.instanceId = instanceId;
        this.logicalCores = logicalCores;
        this.leaseTtlSeconds = leaseTtlSeconds;
        this.userId = userId;
    }

    /** Serializes to a JSON object string. */
    String toJson() {
        // String fields go through Json.str, while the two int fields are written as bare numbers
        // via String.valueOf, so they appear unquoted in the payload.
        return Json.object(
                "grantId", Json.str(grantId),
                "instanceId", Json.str(instanceId),
                "logicalCores", String.valueOf(logicalCores),
                "leaseTtlSeconds", String.valueOf(leaseTtlSeconds),
                "userId", Json.str(userId));
    }
}
