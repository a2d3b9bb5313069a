/*
 * Batch reply: count is the number of entries logged, or 0 with the error message on failure.
 */
package com.zenreza.license.server.client.pool;

public record ThinTransactionBatchResponseBody(
        boolean success,
        int count,
        String message) {}
