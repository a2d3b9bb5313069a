package com.zenreza.license.checkin;

/**
 * Result of a check-in operation.
 *
 * Indicates whether the check-in was successful, whether a warning should be shown,
 * whether the product should continue operating in degraded mode, or whether it
 * should be rejected.
 */
public class CheckInResult {

    /**
     * Possible outcomes of a check-in operation.
     */
    public enum Status {
        /** Check-in successful. */
        SUCCESS,

        /** Check-in skipped (not required). */
        SKIPPED,

        /** Check-in failed but within grace period. */
        WARNING,

        /** Revoked/expired but production edition — run in degraded mode. */
        DEGRADED,

        /** Revoked/expired and non-production — reject completely. */
        REJECTED,

        /** Check-in failed due to a network or server error, before any grace policy. */
        NETWORK_ERROR
    }

    /**
     * Never null, because the only constructor is private and every factory passes a fixed Status.
     * The message may be null.
     */
    private final Status status;
    private final String message;

    private CheckInResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Get the status of this check-in.
     *
     * @return The check-in status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Get the message associated with this result.
     *
     * @return The result message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Check if the check-in was successful.
     */
    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    /**
     * Check if the check-in was skipped.
     */
    public boolean isSkipped() {
        return status == Status.SKIPPED;
    }

    /**
     * Check if there was a warning (within grace period).
     */
    public boolean isWarning() {
        return status == Status.WARNING;
    }

    /**
     * Check if the check-in indicates the license is degraded (production but revoked/expired).
     */
    public boolean isDegraded() {
        return status == Status.DEGRADED;
    }

    /**
     * Check if the check-in was rejected (revoked, expired, non-production).
     */
    public boolean isRejected() {
        return status == Status.REJECTED;
    }

    /**
     * Check if there was a network error.
     */
    public boolean isNetworkError() {
        // NETWORK_ERROR is the raw outcome before grace handling. CheckInService.performCheckIn
        // turns it into WARNING, DEGRADED or REJECTED, while performCheckInForEnforcer returns it
        // unchanged.
        return status == Status.NETWORK_ERROR;
    }

    /**
     * Check if the system should continue operating (anything but REJECTED).
     */
    public boolean shouldContinue() {
        // SKIPPED, WARNING, DEGRADED and NETWORK_ERROR all allow continuing; only REJECTED stops.
        return status != Status.REJECTED;
    }

    /**
     * Create a success result.
     *
     * @param message The success message
     * @return A new CheckInResult with SUCCESS status
     */
    public static CheckInResult success(String message) {
        return new CheckInResult(Status.SUCCESS, message);
    }

    /**
     * Create a skipped result.
     *
     * @param message The skip reason
     * @return A new CheckInResult with SKIPPED status
     */
    public static CheckInResult skipped(String message) {
        return new CheckInResult(Status.SKIPPED, message);
    }

    /**
     * Create a warning result (within grace period).
     *
     * @param message The warning message
     * @return A new CheckInResult with WARNING status
     */
    public static CheckInResult warning(String message) {
        return new CheckInResult(Status.WARNING, message);
    }

    /**
     * Create a degraded result (production edition, revoked/expired but running in degraded mode).
     *
     * @param message The degradation reason
     * @return A new CheckInResult with DEGRADED status
     */
    public static CheckInResult degraded(String message) {
        return new CheckInResult(Status.DEGRADED, message);
    }

    /**
     * Create a rejected result (non-production, revoked/expired).
     *
     * @param message The rejection reason
     * @return A new CheckInResult with REJECTED status
     */
    public static CheckInResult rejected(String message) {
        return new CheckInResult(Status.REJECTED, message);
    }

    /**
     * Create a network error result.
     *
     * @param message The error message
     * @return A new CheckInResult with NETWORK_ERROR status
     */
    public static CheckInResult networkError(String message) {
        return new CheckInResult(Status.NETWORK_ERROR, message);
    }

    @Override
    public String toString() {
        return "CheckInResult{" +
                "status=" + status +
                ", message='" + message + '\'' +
                '}';
    }
}
