package com.zenreza.license;

/**
 * Exception thrown when a required license grant is not found.
 */
public class LicenseNotFoundException extends LicenseException {

    /**
     * Always reports MISSING_GRANT.
     */
    public LicenseNotFoundException(String message) {
        super(ErrorCode.MISSING_GRANT, message);
    }

    /**
     * Accepts any code, so other not-found cases can share this type.
     */
    public LicenseNotFoundException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
