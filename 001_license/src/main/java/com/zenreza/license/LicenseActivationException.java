/*
 * Exception for failed developer license activation; both constructors fix the error code to
 * ACTIVATION_FAILED, and the second also keeps the cause.
 */
package com.zenreza.license;

/**
 * Developer license activation failed.
 */
public class LicenseActivationException extends LicenseException {
    public LicenseActivationException(String message) {
        super(ErrorCode.ACTIVATION_FAILED, message);
    }
    public LicenseActivationException(String message, Throwable cause) {
        super(ErrorCode.ACTIVATION_FAILED, message, cause);
    }
}
