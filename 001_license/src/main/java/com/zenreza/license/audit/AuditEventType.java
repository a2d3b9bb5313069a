package com.zenreza.license.audit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The type of lifecycle event that occurred on an allocation.
 */
public enum AuditEventType {
    /**
     * Constant names are stored as event_type text and parsed back with valueOf, so renaming one
     * makes older rows unparseable.
     */
    LICENSE_CHECKED,
    TRANSACTION_EXECUTED,
    QUOTA_EXCEEDED,

    /** An allocation was made. */
    ALLOCATED,

    /** Pool allocation was released normally. */
    RELEASED,

    /** Pool allocation was force-released. */
    FORCE_RELEASED,

    /** Grant has expired. */
    EXPIRED,

    /** The license check was denied; the reason is in the event detail. */
    NOT_LICENSED;

    /**
     * Loaded once at class initialisation. A missing resource or a read failure leaves it empty,
     * and every display name then falls back to the derived form.
     */
    private static final Properties LABELS = loadLabels();

    private static Properties loadLabels() {
        Properties p = new Properties();
        try (InputStream is = AuditEventType.class.getResourceAsStream("/audit-events.properties")) {
            if (is != null)
                p.load(is);
        } catch (IOException ignored) {
        }
        return p;
    }

    /** Human-friendly severity for this event type. */
    public AuditSeverity severity() {
        // Only NOT_LICENSED is a failure; a new constant counts as SUCCESS unless it is listed
        // here.
        return switch (this) {
            case NOT_LICENSED -> AuditSeverity.FAILURE;
            case QUOTA_EXCEEDED, FORCE_RELEASED, EXPIRED -> AuditSeverity.WARNING;
            default -> AuditSeverity.SUCCESS;
        };
    }

    /** Human-friendly display name (overridable via audit-events.properties). */
    public String displayName() {
        // Without a property keyed by the constant name, FORCE_RELEASED shows as "force released".
        return LABELS.getProperty(name(), name().replace('_', ' ').toLowerCase());
    }

    /** True when this event's severity is FAILURE. */
    public boolean isError() {
        return severity() == AuditSeverity.FAILURE;
    }
}
