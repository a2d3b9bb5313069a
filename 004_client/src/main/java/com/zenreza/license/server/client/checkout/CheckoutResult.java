/*
 * Outcome of a checkout: either the generated SQL script or an error message.
 */
package com.zenreza.license.server.client.checkout;

record CheckoutResult(String sql, String error) {
    static CheckoutResult success(String sql) {
        return new CheckoutResult(sql, null);
    }

    static CheckoutResult error(String message) {
        return new CheckoutResult(null, message);
    }

    /**
     * A result counts as failed exactly when an error message is present.
     */
    boolean isError() {
        return error != null;
    }
}
