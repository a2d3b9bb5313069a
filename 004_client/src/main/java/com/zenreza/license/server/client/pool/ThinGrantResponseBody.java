/*
 * Either the grant's raw JWT or an error message; the service leaves the other one null.
 */
package com.zenreza.license.server.client.pool;

public record ThinGrantResponseBody(
        String jwt,
        String error) {}
