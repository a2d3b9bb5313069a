/*
 * Allocation reply: outcome name or "ERROR", usage at decision time, and an error message.
 */
package com.zenreza.license.server.client.pool;

public record ThinAllocateResponseBody(
        String outcome,
        int usedAtDecision,
        String message) {}
