package com.zenreza.license.audit;

/** Severity categories for audit events. */
public enum AuditSeverity {
    /**
     * Assigned per event type by AuditEventType.severity(); only FAILURE counts as an error.
     */
    SUCCESS,
    WARNING,
    FAILURE
}
