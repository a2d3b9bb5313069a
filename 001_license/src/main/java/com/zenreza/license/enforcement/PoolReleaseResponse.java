/*
 * Turns a pool release reply body into a success flag and message; blank or unparseable input
 * becomes a failed response instead of an exception.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/**
 * Internal response for pool release request.
 */
final class PoolReleaseResponse {
    
    private final boolean success;
    private final String message;
    
    private PoolReleaseResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
    
    boolean isSuccess() {
        return success;
    }
    
    String getMessage() {
        return message;
    }
    
    static PoolReleaseResponse fromJson(String json) {
        // Null or blank bodies never reach the parser and yield success false with a fixed
        // message.
        if (json == null || json.isBlank()) {
            return error("Empty response");
        }
        try {
            boolean success = Json.getBoolean(json, "success");
            String message = Json.getString(json, "message");
            return new PoolReleaseResponse(success, message);
        } catch (Exception e) {
            return error("Parse error: " + e.getMessage());
        }
    }
    
    static PoolReleaseResponse error(String message) {
        return new PoolReleaseResponse(false, message);
    }
}
