package com.zenreza.license.jwt;

/**
 * Allocation data for a bound instance.
 *
 * <p>Contains the number of cores allocated to a specific MAC address.
 */
public record BoundAllocation(int cores) {

    /**
     * Zero or negative core counts are rejected here, so every allocation holds at least 1.
     */
    public BoundAllocation {
        if (cores < 1) {
            throw new IllegalArgumentException("Cores must be at least 1, got: " + cores);
        }
    }
}
