package com.zenreza.license.server.pool;

import com.zenreza.license.audit.AuditConfig;
import com.zenreza.license.audit.AuditEvent;
import com.zenreza.license.audit.AuditLevel;
import com.zenreza.license.audit.SignedAuditService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Reads the Resource Pool allocations table for the allocation monitor UI.
 *
 * <p>This service queries the {@code allocations} table directly through the
 * configured DataSource.
 *
 * <p>An allocation row is <b>active</b> when its lease has not yet expired; when the
 * lease lapses without a release, the {@link AllocationCleanupService} removes the
 * row and its cores return to the pool.
 *
 * <p>An allocation is <b>borrowed</b> when its instance id starts with the
 * {@code license-borrow-} prefix.
 */
@Service
public class AllocationMonitorService {

    /**
     * An Instant carries no zone, so the formatter needs one to print date fields. Labels come out
     * in UTC at minute precision.
     */
    private static final DateTimeFormatter DATETIME_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final DataSource dataSource;

    private final SignedAuditService auditService;

    public AllocationMonitorService(DataSource dataSource,
            @Value("${license.server.audit.flush-interval-seconds:60}") int auditFlushIntervalSeconds) {
        this.dataSource = dataSource;
        // Build a lightweight SignedAuditService on the same DataSource so that
        // force-releases are recorded as audit events.
        AuditConfig auditConfig = AuditConfig.builder()
                .dataSource(dataSource)
                .flushIntervalSeconds(auditFlushIntervalSeconds)
                .level(AuditLevel.ALL)
                .build();
        // The audit service shares this DataSource and records every level, so force-release
        // events are written to the same database as the allocations.
        this.auditService = SignedAuditService.create(
                auditConfig, "monitor-ui", null, null, null);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Returns allocation views for the allocation monitor browser UI.
     *
     * @param grantIdFilter  optional grant ID filter (substring, case-insensitive)
     * @param instanceFilter optional instance ID filter (substring, case-insensitive)
     * @return list of allocation views, latest lease expiry first
     */
    public List<AllocationView> getAllocations(String grantIdFilter, String instanceFilter) {
        String sql = """
                SELECT a.id, a.grant_id, a.instance_id, a.resource_amount,
                       a.first_seen, a.last_seen, a.lease_expires, a.user_id,
                       COALESCE(g.tenant,  '—') AS tenant,
                       COALESCE(g.product, '—') AS product
                FROM allocations a
                LEFT JOIN grants g ON a.grant_id = g.id
                ORDER BY a.lease_expires DESC
                """;

        List<AllocationView> result = new ArrayList<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            Instant now = Instant.now();

            while (rs.next()) {
                String grantId    = rs.getString("grant_id");
                String instanceId = rs.getString("instance_id");

                // Filtering happens in Java after the full query. Each filter is stripped and
                // lower-cased, so " ABC " matches grant "xabcx".
                if (grantIdFilter  != null && !grantIdFilter.isBlank()
                        && !grantId.toLowerCase().contains(
                                grantIdFilter.strip().toLowerCase())) continue;
                if (instanceFilter != null && !instanceFilter.isBlank()
                        && !instanceId.toLowerCase().contains(
                                instanceFilter.strip().toLowerCase())) continue;

                // Timestamps are read only for rows that passed the filters.
                Instant firstSeen     = rs.getTimestamp("first_seen").toInstant();
                Instant lastSeen      = rs.getTimestamp("last_seen").toInstant();
                Instant leaseExpires  = rs.getTimestamp("lease_expires").toInstant();
                // This uses the JVM clock, while getSummary uses the database NOW(), so near
                // expiry or under clock skew a row's badge can disagree with the summary counts. A
                // lease ending exactly now counts as stale.
                boolean active        = now.isBefore(leaseExpires);

                boolean borrowed = instanceId != null && instanceId.startsWith("license-borrow-");

                result.add(new AllocationView(
                        rs.getString("id"),
                        grantId,
                        rs.getString("tenant"),
                        rs.getString("product"),
                        instanceId,
                        rs.getString("user_id"),
                        rs.getInt("resource_amount"),
                        firstSeen,
                        lastSeen,
                        leaseExpires,
                        active ? "ACTIVE" : "STALE",
                        active ? "success" : "danger",
                        relativeTime(firstSeen),
                        relativeTime(lastSeen),
                        DATETIME_FMT.format(leaseExpires),
                        relativeTime(leaseExpires),
                        borrowed));
            }
        } catch (SQLException ignored) {}

        // On SQLException, the rows gathered before the failure are returned, possibly none.
        return result;
    }

    /**
     * Returns summary statistics from the pool allocations table.
     */
    public AllocationSummary getSummary() {
        String sql = """
                SELECT COUNT(*)                                   AS total,
                       SUM(CASE WHEN lease_expires > NOW() THEN 1 ELSE 0 END) AS active,
                       SUM(CASE WHEN lease_expires <= NOW() THEN 1 ELSE 0 END) AS stale,
                       COALESCE(SUM(CASE WHEN lease_expires > NOW() THEN resource_amount ELSE 0 END), 0) AS total_cores
                FROM allocations
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // With no rows, COUNT gives 0 and the SUMs give NULL, which getInt reads as 0, so an
            // empty table yields all zeros.
            if (rs.next()) {
                return new AllocationSummary(
                        rs.getInt("total"), rs.getInt("active"),
                        rs.getInt("stale"), rs.getInt("total_cores"));
            }
        } catch (SQLException ignored) {}
        // Reached only when the query fails.
        return new AllocationSummary(0, 0, 0, 0);
    }

    /**
     * Force-releases an allocation row, immediately returning its cores to the pool.
     *
     * @param allocationId the UUID of the allocation to remove
     * @return {@code true} if found and deleted, {@code false} otherwise
     */
    public boolean forceRelease(String allocationId) {
        try (Connection conn = dataSource.getConnection()) {
            // First fetch the allocation details for the audit event
            String grantId;
            String instanceId;
            int cores;
            Instant leaseExpires;

            // The row is read before the delete because the audit event needs its grant, instance,
            // cores and expiry, which are gone afterwards.
            try (PreparedStatement select = conn.prepareStatement(
                    "SELECT grant_id, instance_id, resource_amount, lease_expires FROM allocations WHERE id = ?")) {
                select.setString(1, allocationId);
                try (ResultSet rs = select.executeQuery()) {
                    if (!rs.next()) return false;
                    grantId      = rs.getString("grant_id");
                    instanceId   = rs.getString("instance_id");
                    cores        = rs.getInt("resource_amount");
                    leaseExpires = rs.getTimestamp("lease_expires").toInstant();
                }
            }

            // Delete the allocation
            try (PreparedStatement delete = conn.prepareStatement(
                    "DELETE FROM allocations WHERE id = ?")) {
                delete.setString(1, allocationId);
                // The row can disappear between the select and this delete, for example when the
                // cleanup job removes it. In that case nothing is audited and false is returned.
                if (delete.executeUpdate() == 0) return false;
            }

            // Write the force-release audit event
            auditService.log(AuditEvent.poolForceReleased(
                    grantId, instanceId, cores, null, leaseExpires));
            // Flushing now means the event is written at once rather than after the configured
            // flush interval.
            auditService.flushNow();
            return true;

        } catch (SQLException e) {
            throw new IllegalStateException("Failed to force-release allocation " + allocationId, e);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Human-readable relative time: "3m ago", "in 45s", "in 2h". */
    static String relativeTime(Instant t) {
        if (t == null) return "—";
        // A non-negative duration counts as future, so t equal to now prints "in 0s". Under 90 s
        // shows seconds, under 5400 s (90 min) minutes, under 129600 s (36 h) hours, otherwise
        // days. Units truncate, so 100 s ago gives "1m ago" and 7200 s ahead gives "in 2h".
        Duration d = Duration.between(Instant.now(), t);
        boolean future = !d.isNegative();
        d = d.abs();
        long secs = d.toSeconds();
        String amount;
        if (secs < 90)        amount = secs + "s";
        else if (secs < 5400) amount = d.toMinutes() + "m";
        else if (secs < 129600) amount = d.toHours()   + "h";
        else                  amount = d.toDays()     + "d";
        return future ? "in " + amount : amount + " ago";
    }
}
