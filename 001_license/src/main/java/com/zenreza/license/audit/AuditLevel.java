package com.zenreza.license.audit;

/**
 * The fidelity of the audit trail.
 */
public enum AuditLevel {
    /**
     * ALL is the default level in AuditConfig's builder.
     */
    ALL, ERRORS_ONLY, CUSTOM
}
