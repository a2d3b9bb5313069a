package com.zenreza.license;

/**
 * Exception thrown when a license check is rejected.
 * <p>
 * Callers can catch this specific exception type instead of branching on
 * {@link LicenseResult.Status#REJECTED}.
 * </p>
 */
public class LicenseRejectedException extends Exception {

    /**
     * Checked, unlike LicenseException, so callers of requireCanProceed must handle it.
     */
    public LicenseRejectedException(String message) {
        super(message);
    }
}
