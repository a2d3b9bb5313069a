/*
 * One released or reclaimed allocation, reported as its instance id and core count.
 */
package com.zenreza.license.server.client.pool;

public record ExpiredAllocationBody(
        String instanceId,
        int cores) {}
