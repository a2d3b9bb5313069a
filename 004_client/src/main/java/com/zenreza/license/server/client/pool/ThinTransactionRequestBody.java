/*
 * A single transaction to record: a program and a user under a grant.
 */
package com.zenreza.license.server.client.pool;

public record ThinTransactionRequestBody(
        String grantId,
        String programName,
        String userId) {}
