package com.zenreza.license.checkin;

import com.zenreza.license.util.Json;

import java.util.Objects;
import java.util.Optional;

/**
 * Response from the Heirloom Central Grant Server after a check-in request.
 *
 * Typically a JSON response:
 * <pre>
 * {
 *   "status": "OK" | "REVOKED" | "EXPIRED" | "UPDATED",
 *   "message": "Optional human-readable message",
 *   "refreshedGrantJwt": "eyJ..."
 * }
 * </pre>
 */
public class CheckInResponse {

    /**
     * Status returned by the check-in server.
     */
    public enum Status {
        /** Check-in successful, grant still valid. */
        OK,

        /** License has been revoked. */
        REVOKED,

        /** License has expired. */
        EXPIRED,

        /** Grant has been updated/renewed (new JWT provided). */
        UPDATED,

        /** An error occurred during check-in. */
        ERROR
    }

    /**
     * The status is never null. connectionFailure is true only for instances made by
     * connectionFailure().
     */
    private final Status status;
    private final String message;
    private final String refreshedGrantJwt;
    private final boolean connectionFailure;

    private CheckInResponse(Status status, String message, String refreshedGrantJwt, boolean connectionFailure) {
        this.status = Objects.requireNonNull(status, "Status is required");
        this.message = message;
        this.refreshedGrantJwt = refreshedGrantJwt;
        this.connectionFailure = connectionFailure;
    }

    public Status getStatus() {
        return status;
    }

    public Optional<String> getMessage() {
        return Optional.ofNullable(message);
    }

    public Optional<String> getRefreshedGrantJwt() {
        return Optional.ofNullable(refreshedGrantJwt);
    }

    /**
     * Check if the status indicates success.
     */
    public boolean isOk() {
        // UPDATED counts as success, so isOk() and isUpdated() are both true for it.
        return status == Status.OK || status == Status.UPDATED;
    }

    /**
     * Check if the status indicates the license has been revoked.
     */
    public boolean isRevoked() {
        return status == Status.REVOKED;
    }

    /**
     * Check if the status indicates the license has expired.
     */
    public boolean isExpired() {
        return status == Status.EXPIRED;
    }

    /**
     * Check if the status indicates the grant was updated.
     */
    public boolean isUpdated() {
        return status == Status.UPDATED;
    }

    /**
     * Check if the status indicates an error.
     */
    public boolean isError() {
        return status == Status.ERROR;
    }

    /**
     * Check if this response was caused by a connection failure (server unreachable),
     * as opposed to an explicit server-side status.
     */
    public boolean isConnectionFailure() {
        // CheckInClient uses this flag alone to decide whether to try the next URL. Every
        // connection failure has ERROR status, but not every ERROR is a connection failure.
        return connectionFailure;
    }

    /**
     * Create a CheckInResponse from a JSON string.
     *
     * Expected format:
     * <pre>
     * {
     *   "status": "OK",
     *   "message": "Optional message",
     *   "refreshedGrantJwt": "eyJ..."
     * }
     * </pre>
     *
     * @param json The JSON response string
     * @return The parsed CheckInResponse
     */
    public static CheckInResponse fromJson(String json) {
        // An empty body is an ERROR but not a connection failure, so CheckInClient stops here
        // instead of trying other URLs.
        if (json == null || json.isBlank()) {
            return error("Empty response from check-in API");
        }

        try {
            String statusStr = Json.getString(json, "status");
            String messageStr = Json.getString(json, "message");
            String jwtStr = Json.getString(json, "refreshedGrantJwt");

            // Only status is mandatory. message and refreshedGrantJwt may be null and are exposed
            // as empty Optionals.
            if (statusStr == null) {
                return error("Missing status in response");
            }

            Status statusEnum;
            try {
                // Matching ignores case, so "ok" becomes OK. A server-sent "error" is accepted as
                // ERROR without the connection-failure flag.
                statusEnum = Status.valueOf(statusStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                return error("Invalid status: " + statusStr);
            }

            return new CheckInResponse(statusEnum, messageStr, jwtStr, false);

        } catch (Exception e) {
            // Any exception raised while reading fields becomes an ERROR response, so this method
            // never throws.
            return error("Failed to parse response: " + e.getMessage());
        }
    }

    /**
     * Create an OK response.
     *
     * @return A new CheckInResponse with OK status
     */
    public static CheckInResponse ok() {
        return new CheckInResponse(Status.OK, null, null, false);
    }

    /**
     * Create an OK response with a message.
     *
     * @param message The success message
     * @return A new CheckInResponse with OK status and message
     */
    public static CheckInResponse ok(String message) {
        return new CheckInResponse(Status.OK, message, null, false);
    }

    /**
     * Create an UPDATED response with the refreshed grant JWT.
     *
     * @param refreshedGrantJwt The new JWT string
     * @return A new CheckInResponse with UPDATED status
     */
    public static CheckInResponse updated(String refreshedGrantJwt) {
        return new CheckInResponse(Status.UPDATED, "Grant updated", refreshedGrantJwt, false);
    }

    /**
     * Create an UPDATED response with message and refreshed grant JWT.
     *
     * @param message The update message
     * @param refreshedGrantJwt The new JWT string
     * @return A new CheckInResponse with UPDATED status
     */
    public static CheckInResponse updated(String message, String refreshedGrantJwt) {
        return new CheckInResponse(Status.UPDATED, message, refreshedGrantJwt, false);
    }

    /**
     * Create a REVOKED response.
     *
     * @param message The revocation message
     * @return A new CheckInResponse with REVOKED status
     */
    public static CheckInResponse revoked(String message) {
        return new CheckInResponse(Status.REVOKED, message, null, false);
    }

    /**
     * Create an EXPIRED response.
     *
     * @param message The expiration message
     * @return A new CheckInResponse with EXPIRED status
     */
    public static CheckInResponse expired(String message) {
        return new CheckInResponse(Status.EXPIRED, message, null, false);
    }

    /**
     * Create an ERROR response.
     *
     * @param message The error message
     * @return A new CheckInResponse with ERROR status
     */
    public static CheckInResponse error(String message) {
        return new CheckInResponse(Status.ERROR, message, null, false);
    }

    /**
     * Create an ERROR response flagged as a connection failure (server unreachable).
     *
     * @param message The connection error message
     * @return A new CheckInResponse with ERROR status and connectionFailure=true
     */
    public static CheckInResponse connectionFailure(String message) {
        // This is the only factory that sets the failover flag.
        return new CheckInResponse(Status.ERROR, message, null, true);
    }

    @Override
    public String toString() {
        // Reports only whether a refreshed JWT is present, not its value.
        return "CheckInResponse{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", hasRefreshedJwt=" + (refreshedGrantJwt != null) +
                '}';
    }
}
