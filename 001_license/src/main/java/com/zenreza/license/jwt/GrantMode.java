package com.zenreza.license.jwt;

/**
 * Grant operation modes.
 */
public enum GrantMode {
    /**
     * Bound mode.
     * <p>Machines are bound by MAC address in the {@code bound_instances} claim.
     */
    BOUND,

    /**
     * Pool mode.
     * <p>Usage is limited by the {@code quotas} claim.
     */
    POOL
}
