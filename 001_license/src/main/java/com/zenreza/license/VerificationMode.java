package com.zenreza.license;

/**
 * Controls whether license verification requires a database or falls back to
 * offline checks.
 */
public enum VerificationMode {

    /**
     * Constants carry no fields or behavior of their own.
     */
    OFFLINE,

    ONLINE,

    OFFLINE_FIRST
}
