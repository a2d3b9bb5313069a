/*
 * Transaction reply: true with "Logged", or false with the exception message.
 */
package com.zenreza.license.server.client.pool;

public record ThinTransactionResponseBody(
        boolean success,
        String message) {}
