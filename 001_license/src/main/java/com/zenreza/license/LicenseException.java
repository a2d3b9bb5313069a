package com.zenreza.license;

/**
 * Base exception for all license-related errors.
 *
 * <p>All exceptions include an {@link ErrorCode} for reliable programmatic
 * error handling without parsing error messages.</p>
 *
 * <h2>Error Categories</h2>
 * <ol>
 *   <li><b>Signature/Verification Errors</b>: {@link ErrorCode#INVALID_SIGNATURE},
 *       {@link ErrorCode#EXPIRED_GRANT}, {@link ErrorCode#TAMPERED_GRANT}</li>
 *   <li><b>Grant Errors</b>: {@link ErrorCode#MISSING_GRANT},
 *       {@link ErrorCode#INVALID_GRANT_FORMAT}</li>
 *   <li><b>Infrastructure Errors</b>: DB connection / schema</li>
 *   <li><b>System Errors</b>: {@link ErrorCode#INTERNAL_ERROR},
 *       {@link ErrorCode#SECURITY_VIOLATION}</li>
 * </ol>
 */
public class LicenseException extends RuntimeException {

    /**
     * Unchecked. The code is stored as given; neither constructor rejects null, so getErrorCode()
     * can return null.
     */
    private final ErrorCode errorCode;

    public LicenseException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public LicenseException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Constructors never fall back to defaultMessage; the message text is always the one the
     * caller passed.
     */
    public enum ErrorCode {

        // === Signature / Grant verification ===
        INVALID_SIGNATURE("Grant signature verification failed"),
        EXPIRED_GRANT("Grant has expired"),
        TAMPERED_GRANT("Grant has been tampered with"),
        MISSING_GRANT("No grant found"),
        INVALID_GRANT_FORMAT("Grant format is invalid"),

        KEY_NOT_FOUND("Public key not found"),
        KEY_LOAD_ERROR("Failed to load public key"),

        // === MAC / Core count ===
        MAC_NOT_LICENSED("MAC address is not licensed"),
        MAC_DETECTION_FAILED("Failed to detect MAC address"),
        CORE_COUNT_EXCEEDED("Physical cores exceed licensed cores"),
        POOL_QUOTA_EXCEEDED("Core pool quota exceeded"),
        POOL_ALLOCATION_FAILED("Pool core allocation failed"),
        POOL_HEARTBEAT_FAILED("Pool lease heartbeat failed"),

        // === Database ===
        DB_CONNECTION_FAILED("Failed to connect to license database"),
        DB_SCHEMA_ERROR("License database schema error"),

        CONFIGURATION_ERROR("License configuration error"),

        INTERNAL_ERROR("Internal license error"),
        SECURITY_VIOLATION("Security violation detected"),

        // === Activation (developer JVMs) ===
        ACTIVATION_FAILED("Developer license activation failed"),
        /**
         * The default message names both ways to supply a grant: the environment variable and
         * importing a grant.
         */
        NO_GRANT_FOR_BOOTSTRAP("No license grant found — set HEIRLOOM_ACTIVATION_TOKEN or import a grant"),

        // === Precedence ===
        LICENSE_REJECTED("License check rejected");

        private final String defaultMessage;

        ErrorCode(String defaultMessage) {
            this.defaultMessage = defaultMessage;
        }

        public String getDefaultMessage() {
            return defaultMessage;
        }
    }
}
