/*
 * Parses the /grant reply into either the grant JWT or an error message; fromJson never throws,
 * and it turns blank bodies and parse failures into errors.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/**
 * Response from the pool server's /grant endpoint: an activation
 * grant JWT, or an error with a message.
 */
final class ThinGrantResponse {
    private final String jwt;
    private final String error;

    private ThinGrantResponse(String jwt, String error) {
        this.jwt = jwt;
        this.error = error;
    }

    String getJwt() { return jwt; }
    String getError() { return error; }
    /**
     * Decided by the error field alone, not by whether a JWT was read.
     */
    boolean isError() { return error != null; }

    static ThinGrantResponse fromJson(String json) {
        if (json == null || json.isBlank()) {
            return error("Empty response");
        }
        try {
            String err = Json.getString(json, "error");
            // A present error field means failure even if the body also carries a jwt.
            if (err != null) {
                return error(err);
            }
            return new ThinGrantResponse(Json.getString(json, "jwt"), null);
        } catch (Exception e) {
            return error("Parse error: " + e.getMessage());
        }
    }

    static ThinGrantResponse error(String message) {
        return new ThinGrantResponse(null, message);
    }
}
