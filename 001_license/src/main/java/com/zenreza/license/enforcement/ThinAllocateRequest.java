package com.zenreza.license.enforcement;

import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.util.Json;

/**
 * Wire format for the thin allocate endpoint.
 */
final class ThinAllocateRequest {
    private final GrantType grantType;
    private final String grantId;
    private final String instanceId;
    private final String macAddress;
    private final String userId;
    private final int cores;
    private final int limit;
    private final boolean productionEdition;

    /**
     * @param grantType           the grant type
     * @param grantId             the grant identifier
     * @param instanceId          this process's unique identifier
     * @param macAddress          the MAC address used by the host (may be null)
     * @param userId              the user identifier (may be null)
     * @param cores               user-asserted core count from the request
     * @param limit               user-asserted limit from the request
     * @param productionEdition   user-asserted production edition flag
     */
    ThinAllocateRequest(GrantType grantType, String grantId, String instanceId,
                        String macAddress, String userId,
                        int cores, int limit, boolean productionEdition) {
        // No checks happen here, so null arguments only fail or show up when toJson runs.
        this.grantType = grantType;
        this.grantId = grantId;
        this.instanceId = instanceId;
        this.macAddress = macAddress;
        this.userId = userId;
        this.cores = cores;
        this.limit = limit;
        this.productionEdition = productionEdition;
    }

    String toJson() {
        // grantType must be non-null because name() is called on it. A null macAddress or userId
        // is sent as JSON null, not omitted. cores, limit and productionEdition go out unquoted,
        // e.g. "cores":8. They are user-asserted and not checked here.
        return Json.object(
                "grantType", Json.str(grantType.name()),
                "grantId", Json.str(grantId),
                "instanceId", Json.str(instanceId),
                "macAddress", macAddress != null ? Json.str(macAddress) : "null",
                "userId", userId != null ? Json.str(userId) : "null",
                "cores", String.valueOf(cores),
                "limit", String.valueOf(limit),
                "productionEdition", String.valueOf(productionEdition)
        );
    }
}
