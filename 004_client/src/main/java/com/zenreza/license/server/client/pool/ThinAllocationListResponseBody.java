/*
 * Allocations that were freed, or an empty list together with an error message on failure.
 */
package com.zenreza.license.server.client.pool;

import java.util.List;

public record ThinAllocationListResponseBody(
        List<ExpiredAllocationBody> released,
        String error) {}
