package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/**
 * Wire format for the thin clean-expired endpoint.
 */
final class ThinCleanExpiredRequest {
    private final String grantId;

    ThinCleanExpiredRequest(String grantId) {
        this.grantId = grantId;
    }

    String toJson() {
        // The grant id is the only field sent.
        return Json.object("grantId", Json.str(grantId));
    }
}
