/*
 * Outcome of a release, where released false always carries an error message.
 */
package com.zenreza.license.server.client.checkout;

record CheckoutReleaseResult(boolean released, String error) {
    static CheckoutReleaseResult success() {
        return new CheckoutReleaseResult(true, null);
    }

    static CheckoutReleaseResult error(String message) {
        return new CheckoutReleaseResult(false, message);
    }

    /**
     * Derived from released, not from whether error is null.
     */
    boolean isError() {
        return !released;
    }
}
