/*
 * Holds one transaction's grant id, program name and user id, and renders them as the JSON body
 * for a single transaction.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/** Package-private transaction request body for a thin server. */
final class ThinTransactionRequest {
    private final String grantId;
    private final String programName;
    private final String userId;

    ThinTransactionRequest(String grantId, String programName, String userId) {
        this.grantId = grantId;
        this.programName = programName;
        this.userId = userId;
    }

    /** {@code {"grantId":"<id>","programName":"<name>","userId":"<user>"}}. */
    String toJson() {
        // A null userId is written as the bare JSON literal null instead of being passed to
        // Json.str.
        return Json.object(
                "grantId", Json.str(grantId),
                "programName", Json.str(programName),
                "userId", userId != null ? Json.str(userId) : "null");
    }
}
