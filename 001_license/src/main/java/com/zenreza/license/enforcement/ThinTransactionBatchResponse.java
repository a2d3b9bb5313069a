/*
 * Turns the server's reply to a batched transaction upload into a success flag, an accepted count
 * and a message. Every failure comes back as an unsuccessful instance, not an exception.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/** Package-private batch transaction response: outcome plus accepted count. */
final class ThinTransactionBatchResponse {
    private final boolean success;
    private final int count;
    private final String message;

    private ThinTransactionBatchResponse(boolean success, int count, String message) {
        this.success = success;
        this.count = count;
        this.message = message;
    }

    boolean isSuccess() {
        return success;
    }

    int getCount() {
        return count;
    }

    String getMessage() {
        return message;
    }

    static ThinTransactionBatchResponse fromJson(String json) {
        // A null or blank body is answered with an error before any field is read.
        if (json == null || json.isBlank()) {
            return error("Empty response");
        }
        try {
            boolean success = Json.getBoolean(json, "success");
            int count = Json.getInt(json, "count");
            String message = Json.getString(json, "message");
            return new ThinTransactionBatchResponse(success, count, message);
        } catch (Exception e) {
            return error("Parse error: " + e.getMessage());
        }
    }

    static ThinTransactionBatchResponse error(String message) {
        // Error instances always carry success false and count 0.
        return new ThinTransactionBatchResponse(false, 0, message);
    }
}
