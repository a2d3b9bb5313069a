/*
 * Carries the grant and instance IDs of one pool allocation to release and renders them as a JSON
 * object body.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/**
 * Request to release a pool allocation.
 */
final class PoolReleaseRequest {
    
    private final String grantId;
    private final String instanceId;
    
    PoolReleaseRequest(String grantId, String instanceId) {
        this.grantId = grantId;
        this.instanceId = instanceId;
    }
    
    /**
     * Each ID is passed through Json.str before going under its key.
     */
    String toJson() {
        return Json.object(
                "grantId", Json.str(grantId),
                "instanceId", Json.str(instanceId)
        );
    }
}
