/*
 * Request to allocate cores under a grant; productionEdition true also turns on the service's pool
 * audit logging.
 */
package com.zenreza.license.server.client.pool;

public record ThinAllocateRequestBody(
        String grantType,
        String grantId,
        String instanceId,
        String macAddress,
        String userId,
        int cores,
        int limit,
        boolean productionEdition) {}
