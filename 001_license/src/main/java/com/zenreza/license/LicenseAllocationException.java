/*
 * Signals a failed license core allocation; the message-only and message-with-cause constructors
 * record POOL_ALLOCATION_FAILED, while the other two take the code from the caller.
 */
package com.zenreza.license;

/**
 * Exception thrown when license core allocation fails.
 */
public class LicenseAllocationException extends LicenseException {

    public LicenseAllocationException(String message) {
        super(ErrorCode.POOL_ALLOCATION_FAILED, message);
    }

    public LicenseAllocationException(String message, Throwable cause) {
        super(ErrorCode.POOL_ALLOCATION_FAILED, message, cause);
    }

    /**
     * Any ErrorCode can be passed, so other allocation outcomes can share this exception type.
     */
    public LicenseAllocationException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public LicenseAllocationException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
