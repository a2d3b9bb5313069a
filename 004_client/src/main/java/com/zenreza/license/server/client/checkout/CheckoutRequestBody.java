/*
 * JSON body of POST /checkout: cores and days requested, user and target MAC.
 */
package com.zenreza.license.server.client.checkout;

public record CheckoutRequestBody(int cores, int days, String userId, String macAddress) {}
