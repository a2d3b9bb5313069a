/*
 * Signals a failure in the license database; the constructors that take no code record
 * DB_CONNECTION_FAILED.
 */
package com.zenreza.license;

/**
 * Database error while verifying a license against the license database.
 */
public class LicenseDatabaseException extends LicenseException {

    public LicenseDatabaseException(String message) {
        super(ErrorCode.DB_CONNECTION_FAILED, message);
    }

    public LicenseDatabaseException(String message, Throwable cause) {
        super(ErrorCode.DB_CONNECTION_FAILED, message, cause);
    }

    /**
     * Takes the code from the caller, so a different database failure can keep this type along
     * with its cause.
     */
    public LicenseDatabaseException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
