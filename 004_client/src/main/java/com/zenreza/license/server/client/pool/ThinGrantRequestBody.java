/*
 * Grant lookup criteria; a null edition or macAddress is passed on as no constraint.
 */
package com.zenreza.license.server.client.pool;

public record ThinGrantRequestBody(
        String grantType,
        String meteringType,
        String edition,
        String macAddress) {}
