package com.zenreza.license.jwt;

/**
 * Metering types for license grants.
 *
 * CORE: Metered by CPU cores.
 *
 * TRANSACTIONS: Metered by transaction count.
 */
public enum MeteringType {
    /**
     * The constant name is written as the metering_type claim.
     */
    CORE,
    TRANSACTIONS
}
