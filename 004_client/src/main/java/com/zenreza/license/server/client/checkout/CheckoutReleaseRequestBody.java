/*
 * JSON body of POST /checkout/release, naming the grant, borrow instance and requesting user.
 */
package com.zenreza.license.server.client.checkout;

public record CheckoutReleaseRequestBody(String grantId, String instanceId, String userId) {}
