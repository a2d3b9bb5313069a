/*
 * Builds grant display rows straight from the local grants table, for the monitor controllers when
 * admin mode is off. Each public call reloads every row through loadAll and maps it through
 * toView. toView parses the stored JWT for the check-in interval, bound instances and quotas, and
 * works out status and check-in health against the current time. getGrants filters and sorts those
 * views in memory, and getSummary counts them. No state is kept between calls apart from the
 * injected data source.
 */
package com.zenreza.license.server.monitor;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.stereotype.Service;

/**
 * Queries the local grants table directly for grant display.
 * Used when license-server is running in client mode (admin-mode=false).
 */
@Service
public class LocalGrantsService {

    /**
     * The UTC zone is needed because an Instant has no calendar fields of its own, so the
     * formatter needs a zone to print year, month and day.
     */
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DATETIME_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final DataSource dataSource;

    public LocalGrantsService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Filters are case-insensitive exact matches, and a null or blank filter matches everything.
     * Tenant and product are compared with the raw column values, and status with the derived
     * ACTIVE or EXPIRED.
     */
    public List<GrantView> getGrants(String tenant, String product, String status) {
        return loadAll().stream()
                .filter(v -> tenant  == null || tenant.isBlank()  || tenant.equalsIgnoreCase(v.getTenant()))
                .filter(v -> product == null || product.isBlank() || product.equalsIgnoreCase(v.getProduct()))
                .filter(v -> status  == null || status.isBlank()  || status.equalsIgnoreCase(v.getDisplayStatus()))
                .sorted((a, b) -> {
                    // ACTIVE sorts ahead of EXPIRED; within a group the newest issue time comes
                    // first and a missing issue time goes last.
                    int sa = statusOrder(a.getDisplayStatus());
                    int sb = statusOrder(b.getDisplayStatus());
                    if (sa != sb) return Integer.compare(sa, sb);
                    return Comparator.nullsLast(Comparator.<Instant>reverseOrder()).compare(a.getIssuedAt(), b.getIssuedAt());
                })
                .toList();
    }

    /**
     * Counts over all rows and ignores any filter. Everything not EXPIRED counts as active, and
     * revoked is passed as 0 because toView here only produces ACTIVE or EXPIRED. Example: three
     * rows, one past expiry and one with health NEVER, give total 3, active 2, expired 1 and
     * neverCheckedIn 1.
     */
    public MonitorSummary getSummary() {
        List<GrantView> all = loadAll();
        int total = all.size();
        int active = 0, expired = 0, overdue = 0, neverCheckedIn = 0;
        for (GrantView g : all) {
            if ("EXPIRED".equals(g.getDisplayStatus())) expired++;
            else active++;
            if ("OVERDUE".equals(g.getCheckinHealth())) overdue++;
            if ("NEVER".equals(g.getCheckinHealth())) neverCheckedIn++;
        }
        return new MonitorSummary(total, active, expired, 0, overdue, neverCheckedIn);
    }

    // ── internals ─────────────────────────────────────────────────────────────

    private List<GrantView> loadAll() {
        final String sql = "SELECT id, tenant, product, edition, mode, type, metering_type, " +
                           "raw_jwt, expires_at, imported_at, last_checkin FROM grants";
        List<GrantView> result = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(toView(rs));
            }
        } catch (SQLException ignored) {
            // A SQLException from the query or from mapping a row returns an empty list, so
            // callers see no grants instead of an exception.
            return List.of();
        }
        return result;
    }

    private GrantView toView(ResultSet rs) throws SQLException {
        String grantId      = rs.getString("id");
        String tenant       = rs.getString("tenant");
        String product      = rs.getString("product");
        String edition      = rs.getString("edition");
        String mode         = rs.getString("mode");
        String type         = rs.getString("type");
        String meteringType = rs.getString("metering_type");
        String rawJwt       = rs.getString("raw_jwt");
        Instant expiresAt   = toInstant(rs.getTimestamp("expires_at"));
        // The imported_at column serves as the grant's issue time for sorting, display and as the
        // check-in reference.
        Instant issuedAt    = toInstant(rs.getTimestamp("imported_at"));
        Instant lastCheckinAt = toInstant(rs.getTimestamp("last_checkin"));

        // A null or unparseable token yields an empty claim set, so the interval comes back null
        // and the bound-instance and quota results come back empty.
        JWTClaimsSet claims = parseClaims(rawJwt);
        Long intervalSeconds = extractCheckIntervalSeconds(claims);
        Instant now = Instant.now();

        // A missing expiry counts as not expired, and the test is strictly after, so at the exact
        // expiry instant the grant still shows ACTIVE.
        boolean expired = expiresAt != null && now.isAfter(expiresAt);
        String displayStatus = expired ? "EXPIRED" : "ACTIVE";
        String statusBadge   = expired ? "warning" : "success";

        String checkinHealth;
        String checkinLabel;
        if (intervalSeconds != null && intervalSeconds > 0) {
            // Time is measured from the last check-in, or from import time if there is none; with
            // no reference at all the grant is overdue.
            Instant ref = (lastCheckinAt != null) ? lastCheckinAt : issuedAt;
            // Grace is a tenth of the interval, capped at six hours. A 1-day interval (86400 s)
            // gets 8640 s, so it turns overdue after 95040 s; a 7-day interval would get 60480 s,
            // which is capped to 21600.
            long grace = Math.min(intervalSeconds / 10, 6 * 3600);
            boolean overdue = (ref == null) || now.isAfter(ref.plusSeconds(intervalSeconds + grace));
            // A grant that has never checked in shows NEVER while still inside its first interval
            // plus grace, and OVERDUE after that.
            if (lastCheckinAt == null) {
                checkinHealth = overdue ? "OVERDUE" : "NEVER";
                checkinLabel  = "Never";
            } else if (overdue) {
                checkinHealth = "OVERDUE";
                checkinLabel  = relativeTime(lastCheckinAt);
            } else {
                checkinHealth = "OK";
                checkinLabel  = relativeTime(lastCheckinAt);
            }
        } else {
            checkinHealth = "NONE";
            checkinLabel  = "N/A";
        }

        return new GrantView(
                grantId, tenant, product, edition, mode, type,
                meteringType != null ? meteringType : "CORE",
                displayStatus, statusBadge,
                issuedAt, expiresAt, lastCheckinAt,
                issuedAt  != null ? DATE_FMT.format(issuedAt)  : "—",
                expiresAt != null ? DATE_FMT.format(expiresAt) : "—",
                expiresAt != null ? relativeTime(expiresAt)    : "—",
                lastCheckinAt != null ? DATETIME_FMT.format(lastCheckinAt) : "Never",
                checkinHealth, checkinLabel,
                intervalSeconds, null,
                rawJwt,
                parseBoundInstances(claims),
                parseQuotas(claims));
    }

    private int statusOrder(String s) {
        return "ACTIVE".equals(s) ? 0 : 1; // ACTIVE first, then EXPIRED
    }

    private static Instant toInstant(Timestamp ts) {
        return ts != null ? ts.toInstant() : null;
    }

    private JWTClaimsSet parseClaims(String rawJwt) {
        if (rawJwt == null) return new JWTClaimsSet.Builder().build();
        try { return SignedJWT.parse(rawJwt).getJWTClaimsSet(); }
        catch (Exception e) { return new JWTClaimsSet.Builder().build(); }
    }

    /**
     * Precedence is seconds, then hours, then days, and the first claim holding a number wins.
     * Example: check_interval_hours = 24 with no seconds claim gives 86400. Non-numeric values
     * fall through, and any exception gives null.
     */
    private Long extractCheckIntervalSeconds(JWTClaimsSet claims) {
        try {
            Object v = claims.getClaim("check_interval_seconds");
            if (v instanceof Number n) return n.longValue();
            v = claims.getClaim("check_interval_hours");
            if (v instanceof Number n2) return n2.longValue() * 3600L;
            v = claims.getClaim("check_interval_days");
            if (v instanceof Number n3) return n3.longValue() * 86400L;
            return null;
        } catch (Exception e) { return null; }
    }

    @SuppressWarnings("unchecked")
    private List<GrantView.BoundEntry> parseBoundInstances(JWTClaimsSet claims) {
        // Each map entry becomes one BoundEntry keyed by the string form of its key. The core
        // count comes from a numeric value or from a numeric cores field in a nested map; anything
        // else gives 0. Example: {"a": 4, "b": {"cores": 8}} gives 4 and 8.
        Object raw = claims.getClaim("bound_instances");
        if (!(raw instanceof Map)) return Collections.emptyList();
        List<GrantView.BoundEntry> result = new ArrayList<>();
        for (var e : ((Map<?, ?>) raw).entrySet()) {
            String mac = String.valueOf(e.getKey());
            int cores = 0;
            if (e.getValue() instanceof Number n) cores = n.intValue();
            else if (e.getValue() instanceof Map<?, ?> m) {
                Object c = m.get("cores");
                if (c instanceof Number n2) cores = n2.intValue();
            }
            result.add(new GrantView.BoundEntry(mac, cores));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Integer> parseQuotas(JWTClaimsSet claims) {
        // Only numeric values are kept, truncated to int, in the order the claim map iterates.
        Object raw = claims.getClaim("quotas");
        if (!(raw instanceof Map)) return Collections.emptyMap();
        Map<String, Integer> result = new LinkedHashMap<>();
        for (var e : ((Map<?, ?>) raw).entrySet()) {
            if (e.getValue() instanceof Number n) result.put(String.valueOf(e.getKey()), n.intValue());
        }
        return result;
    }

    /**
     * A zero or positive gap from now reads "in …" and a negative one reads "… ago". The unit
     * switches at 90 s, 90 min and 36 h, and amounts are truncated: 100 s ago gives "1m ago".
     */
    private static String relativeTime(Instant t) {
        if (t == null) return "Never";
        Duration d = Duration.between(Instant.now(), t);
        boolean future = !d.isNegative();
        d = d.abs();
        String prefix = future ? "in " : "";
        String suffix = future ? "" : " ago";
        long s = d.toSeconds();
        String amount;
        if (s < 90)                amount = s + "s";
        else if (s < 90 * 60)      amount = d.toMinutes() + "m";
        else if (s < 36 * 3600)    amount = d.toHours() + "h";
        else                        amount = d.toDays() + "d";
        return prefix + amount + suffix;
    }
}
