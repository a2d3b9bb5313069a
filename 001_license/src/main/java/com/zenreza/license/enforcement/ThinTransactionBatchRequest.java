package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

import java.util.List;

/** Package-private batch transaction request body for a thin server. */
final class ThinTransactionBatchRequest {
    /** A single transaction entry: program name and identified user (may be null). */
    record Entry(String programName, String userId) {}

    private final String grantId;
    private final List<Entry> transactions;

    ThinTransactionBatchRequest(String grantId, List<Entry> transactions) {
        this.grantId = grantId;
        // The list is stored by reference, so toJson serializes whatever it holds at call time.
        this.transactions = transactions;
    }

    /** {@code {"grantId":"<id>","transactions":[{"programName":"<name>","userId":"<user>"}, ...]}}. */
    String toJson() {
        // Entries keep list order. A null userId becomes a JSON null instead of a quoted string.
        java.util.List<String> items = transactions.stream()
                .map(t -> Json.object(
                        "programName", Json.str(t.programName()),
                        "userId", t.userId() != null ? Json.str(t.userId()) : "null"))
                .toList();
        return Json.object(
                "grantId", Json.str(grantId),
                "transactions", Json.rawArray(items));
    }
}
