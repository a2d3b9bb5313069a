package com.zenreza.license.audit;

/** Integrity state of an instance's audit chain. */
public enum AuditChainStatus {
    /** The chain has not been verified. */
    NOT_CHECKED,
    /** Chain verified clean. */
    VERIFIED,
    /** Chain verification found problems. */
    BROKEN
}
