package com.zenreza.license.server.pool;

/**
 * Lightweight summary of allocation counts for the monitor page.
 *
 * @param total      total allocation rows (active + stale)
 * @param active     allocations with lease not yet expired
 * @param stale      expired leases awaiting cleanup
 * @param totalCores sum of resource_amount for active allocations
 */
public record AllocationSummary(int total, int active, int stale, int totalCores) {}
