/*
 * Release reply: true with "Released", or false with the failure message.
 */
package com.zenreza.license.server.client.pool;

public record ThinReleaseResponseBody(
        boolean success,
        String message) {}
