/*
 * Names the grant whose expired allocations the clean-expired endpoint reclaims.
 */
package com.zenreza.license.server.client.pool;

public record ThinCleanExpiredRequestBody(
        String grantId) {}
