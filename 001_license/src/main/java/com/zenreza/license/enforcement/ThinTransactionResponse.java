/*
 * Turns the server's reply to a single transaction into a success flag and a message. An empty
 * body or a parse failure gives an unsuccessful instance instead of an exception.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/** Package-private transaction response: outcome only. */
final class ThinTransactionResponse {
    private final boolean success;
    private final String message;

    private ThinTransactionResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    boolean isSuccess() {
        return success;
    }

    String getMessage() {
        return message;
    }

    static ThinTransactionResponse fromJson(String json) {
        // A null or blank body gives an error before any parsing.
        if (json == null || json.isBlank()) {
            return error("Empty response");
        }
        try {
            boolean success = Json.getBoolean(json, "success");
            String message = Json.getString(json, "message");
            return new ThinTransactionResponse(success, message);
        } catch (Exception e) {
            // Any exception thrown while reading either field becomes an error carrying "Parse
            // error: " and the exception text.
            return error("Parse error: " + e.getMessage());
        }
    }

    static ThinTransactionResponse error(String message) {
        // Error instances always report success as false.
        return new ThinTransactionResponse(false, message);
    }
}
