/*
 * Release request; productionEdition true also writes a pool-released audit event.
 */
package com.zenreza.license.server.client.pool;

public record ThinReleaseRequestBody(
        String grantId,
        String instanceId,
        boolean productionEdition) {}
