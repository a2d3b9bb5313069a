/*
 * Holds the dashboard counts: the total plus tallies by status and by check-in health.
 */
package com.zenreza.license.server.monitor;

public record MonitorSummary(
        int total,
        int active,
        int expired,
        int revoked,
        int overdue,
        int neverCheckedIn
) {}
