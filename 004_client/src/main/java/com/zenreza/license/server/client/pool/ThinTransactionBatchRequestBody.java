/*
 * A batch of program and user entries, each logged under the batch's single grantId.
 */
package com.zenreza.license.server.client.pool;

import java.util.List;

public record ThinTransactionBatchRequestBody(
        String grantId,
        List<Entry> transactions) {

    public record Entry(
            String programName,
            String userId) {}
}
