/*
 * Builds the license-usage dashboard from one SQL query. Grants not metered by transactions are
 * left-joined to their unexpired core allocations, and the rows are grouped per grant in query
 * order. buildView turns each group into a GrantUsageView, using the quota and bound instances
 * read from the grant's stored JWT claims, and summary totals those views. JWT parsing errors
 * yield zero quota or no bound slots rather than failing, and a SQL error yields an empty list.
 */
package com.zenreza.license.server.monitor;

import com.zenreza.license.server.common.MacLabelService;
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.stereotype.Service;

@Service
public class LicenseUsageService {

    /**
     * Minute precision in UTC, so expiry labels do not shift with the server's time zone.
     */
    private static final DateTimeFormatter DATETIME_FMT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final DataSource dataSource;
    private final MacLabelService macLabels;

    public LicenseUsageService(DataSource dataSource, MacLabelService macLabels) {
        this.dataSource = dataSource;
        this.macLabels = macLabels;
    }

    // ------------------------------------------------------------------ records

    public record Slot(
        String  macAddress,
        String  macLabel,    // label from MacLabelService
        String  instanceId,  // null for bound slots
        String  userId,
        int     cores,
        String  lastSeenLabel,
        String  leaseExpiresLabel,
        boolean active,
        boolean isDemo,
        boolean isBound      // true when from the grant's bound_instances claim
    ) {}

    /**
     * One dashboard row per grant. slots holds declared bound instances for BOUND grants and live
     * allocations otherwise, while used is always computed from live allocations.
     */
    public record GrantUsageView(
        String grantId,
        String tenant,
        String product,
        String edition,
        String type,
        String mode,
        String expiresAt,
        boolean expired,
        int quota,
        int used,
        int remaining,
        int usedPct,
        String progressColor,
        List<Slot> slots,
        boolean macGrouped
    ) {
        /** "developers" for SDK grants, "cores" otherwise. */
        public String unitLabel() {
            // Compares the type value exactly, so only the exact string SDK switches the unit to
            // developers.
            return "SDK".equals(type) ? "developers" : "cores";
        }
    }

    /**
     * Totals across all views. activeProcesses counts displayed slots, which for BOUND grants are
     * declared bound instances rather than live allocations.
     */
    public record UsageSummary(
        int grants,
        int totalQuota,
        int totalUsed,
        int totalRemaining,
        int activeProcesses
    ) {}

    // ------------------------------------------------------------------ public API

    public List<GrantUsageView> loadAll() {
        // The LEFT JOIN keeps a grant with no live allocation as one row with null allocation
        // columns, so every non-transaction grant appears. The lease filter sits in the ON clause
        // because in WHERE the null lease_expires would drop such grants. ORDER BY fixes the
        // dashboard order.
        String sql = """
            SELECT g.id           AS grant_id,
                   g.tenant,
                   g.product,
                   g.edition,
                   g.type,
                   g.mode,
                   g.raw_jwt,
                   g.expires_at,
                   a.id          AS alloc_id,
                   a.instance_id,
                   a.user_id,
                   a.mac_address,
                   a.resource_amount,
                   a.last_seen,
                   a.lease_expires
            FROM grants g
            LEFT JOIN allocations a
                   ON a.grant_id     = g.id
                  AND a.resource_type = 'cores'
                  AND a.lease_expires > CURRENT_TIMESTAMP
            WHERE g.metering_type <> 'TRANSACTIONS'
            ORDER BY g.tenant, g.product, g.mode,
                     a.mac_address  NULLS LAST,
                     a.instance_id  NULLS LAST
            """;

        // Insertion-ordered so grants keep the SQL ORDER BY sequence.
        Map<String, List<RawRow>> byGrant = new LinkedHashMap<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String gid = rs.getString("grant_id");
                // Each row repeats the grant columns, so buildView can read them from any row of
                // the group.
                byGrant.computeIfAbsent(gid, k -> new ArrayList<>()).add(RawRow.from(rs));
            }
        } catch (SQLException e) {
            // A connection or query failure produces an empty dashboard instead of an error, and
            // any rows already read are discarded.
            return List.of();
        }

        return byGrant.entrySet().stream()
            .map(e -> buildView(e.getKey(), e.getValue()))
            .collect(Collectors.toList());
    }

    public UsageSummary summary(List<GrantUsageView> views) {
        int grants  = views.size();
        int quota   = views.stream().mapToInt(GrantUsageView::quota).sum();
        int used    = views.stream().mapToInt(GrantUsageView::used).sum();
        long procs  = views.stream().mapToLong(v -> v.slots().size()).sum();
        // Remaining is clamped from the totals, so one grant's overuse offsets another's spare
        // capacity: quotas 8 and 4 with usage 10 and 1 give 12 minus 11, which is 1, while the
        // per-grant remainders sum to 0 plus 3, which is 3.
        return new UsageSummary(grants, quota, used, Math.max(0, quota - used), (int) procs);
    }

    // ------------------------------------------------------------------ helpers

    private GrantUsageView buildView(String grantId, List<RawRow> rows) {
        // Each group was created with its first row, so get(0) cannot fail.
        RawRow first = rows.get(0);

        // Quota and bound slots come from the token's claims, not from table columns.
        int quota = parseQuota(first.rawJwt(), first.mode());
        List<Slot> boundSlots = parseBoundInstances(first.rawJwt());

        // A null expiry counts as not expired and is labelled '?'.
        boolean expired = first.expiresAt() != null
            && Instant.now().isAfter(first.expiresAt());
        String expiresLabel = first.expiresAt() != null
            ? DATETIME_FMT.format(first.expiresAt()) : "?";

        // Active-allocation slots from the joined DB rows
        List<Slot> allocSlots = rows.stream()
            .filter(r -> r.allocId() != null)
            .map(r -> {
                boolean isDemo = r.macAddress() != null && isDemoMac(r.macAddress());
                // Allocation slots are always active and never bound; the query keeps only leases
                // after now, so the lease label normally reads as 'in ...'.
                return new Slot(
                    r.macAddress(), macLabels.translateMac(r.macAddress()), r.instanceId(), r.userId(),
                    r.cores(),
                    relativeTime(r.lastSeen()),
                    relativeTime(r.leaseExpires()),
                    true, isDemo, false);
            })
            .collect(Collectors.toList());

        // BOUND grants show their declared bound instances; other grants show active allocations.
        List<Slot> displaySlots = "BOUND".equals(first.mode()) ? boundSlots : allocSlots;

        // True when any live allocation carries a MAC; usage is then counted per machine instead
        // of per allocation.
        boolean macGrouped = allocSlots.stream().anyMatch(s -> s.macAddress() != null);

        int used;
        // Example: MAC A with allocations of 4 and 2 cores and MAC B with 3 gives 4 + 3 = 7; in
        // this branch allocations without a MAC add nothing.
        if (macGrouped) {
            // Count each MAC once, using its largest allocation.
            used = allocSlots.stream()
                .filter(s -> s.macAddress() != null)
                .collect(Collectors.groupingBy(Slot::macAddress,
                    Collectors.maxBy(Comparator.comparingInt(Slot::cores))))
                .values().stream()
                .mapToInt(opt -> opt.map(Slot::cores).orElse(0))
                .sum();
        } else {
            // No allocation has a MAC here, so every allocation's cores are summed, giving 0 when
            // there are no live allocations.
            used = allocSlots.stream().mapToInt(Slot::cores).sum();
        }

        int remaining  = Math.max(0, quota - used);
        // Integer division capped at 100. Used 5 of quota 8 gives 62, which is warning (60 or
        // more), and 8 of 8 gives 100, which is danger. A zero quota gives 0 and success whatever
        // is used.
        int usedPct    = quota > 0 ? Math.min(100, used * 100 / quota) : 0;
        String color   = usedPct >= 100 ? "danger" : usedPct >= 60 ? "warning" : "success";

        return new GrantUsageView(
            grantId, first.tenant(), first.product(), first.edition(),
            first.type(), first.mode(), expiresLabel, expired,
            quota, used, remaining, usedPct, color, displaySlots, macGrouped);
    }

    /**
     * A POOL quota is quotas.cores. A BOUND quota sums cores over bound_instances, where each
     * value may be a number or a map with a cores entry; for example {m1: 4, m2: {cores: 2}} gives
     * 6. Any other mode, a missing claim, a non-numeric value or a parse failure counts as 0.
     */
    private int parseQuota(String rawJwt, String mode) {
        try {
            JWTClaimsSet claims = SignedJWT.parse(rawJwt).getJWTClaimsSet();
            if ("POOL".equals(mode)) {
                Object q = claims.getClaim("quotas");
                if (q instanceof Map<?, ?> m) {
                    Object c = m.get("cores");
                    return c instanceof Number n ? n.intValue() : 0;
                }
            } else if ("BOUND".equals(mode)) {
                Object b = claims.getClaim("bound_instances");
                if (b instanceof Map<?, ?> m) {
                    return m.values().stream().mapToInt(v -> {
                        if (v instanceof Map<?, ?> alloc) {
                            Object c = alloc.get("cores");
                            return c instanceof Number n ? n.intValue() : 0;
                        }
                        return v instanceof Number n ? n.intValue() : 0;
                    }).sum();
                }
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * The cast lets entries be read with String keys, as they come from the token's JSON object.
     */
    @SuppressWarnings("unchecked")
    private List<Slot> parseBoundInstances(String rawJwt) {
        List<Slot> result = new ArrayList<>();
        try {
            JWTClaimsSet claims = SignedJWT.parse(rawJwt).getJWTClaimsSet();
            Object b = claims.getClaim("bound_instances");
            if (b instanceof Map<?, ?> m) {
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) m).entrySet()) {
                    int cores = 0;
                    if (entry.getValue() instanceof Map<?, ?> alloc) {
                        Object c = alloc.get("cores");
                        if (c instanceof Number n) cores = n.intValue();
                    } else if (entry.getValue() instanceof Number n) {
                        cores = n.intValue();
                    }
                    // Bound slots have no instance, user or timing, so those labels show '—'; they
                    // are marked active and bound but never demo.
                    result.add(new Slot(entry.getKey(), macLabels.translateMac(entry.getKey()), null, null, cores,
                        "—", "—", true, false, true));
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    private static boolean isDemoMac(String mac) {
        // Null or one-character input counts as not demo.
        if (mac == null || mac.length() < 2) return false;
        try {
            // The first octet is read as hex after '-' and ':' separators are removed.
            String hex = mac.replace("-", "").replace(":", "");
            int first = Integer.parseInt(hex.substring(0, 2), 16);
            // Tests bit value 2 of the first octet: 0x02 or 0x06 give true, 0x00 or 0x04 give
            // false.
            return (first & 0x02) != 0; // bit 1 = locally-administered (demo)
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Formats an instant relative to now; null gives '—'.
     */
    static String relativeTime(Instant t) {
        if (t == null) return "—";
        Duration d = Duration.between(Instant.now(), t);
        // A zero difference counts as future, so exactly now reads 'in 0s'.
        boolean fut = !d.isNegative();
        d = d.abs();
        long s = d.toSeconds();
        // The unit switches at 90 seconds, 5400 seconds (90 minutes) and 129600 seconds (36
        // hours), and each value is truncated: 100 s gives 1m, 7200 s gives 2h and 200000 s gives
        // 2d.
        String label = s < 90     ? s + "s"
                     : s < 5400   ? d.toMinutes() + "m"
                     : s < 129600 ? d.toHours()   + "h"
                     : d.toDays() + "d";
        // A future time reads like 'in 3m', a past one like '3m ago'.
        return fut ? "in " + label : label + " ago";
    }

    // ------------------------------------------------------------------ internal

    private record RawRow(
        String grantId, String tenant, String product, String edition,
        String type, String mode, String rawJwt, Instant expiresAt,
        String allocId, String instanceId, String userId, String macAddress,
        int cores, Instant lastSeen, Instant leaseExpires
    ) {
        /**
         * Maps one joined row. Timestamps are null-checked because allocation columns are null for
         * grants without live allocations. getInt returns 0 for a SQL NULL amount, and such rows
         * are dropped by buildView's allocId filter.
         */
        static RawRow from(ResultSet rs) throws SQLException {
            Timestamp exp = rs.getTimestamp("expires_at");
            Timestamp ls  = rs.getTimestamp("last_seen");
            Timestamp le  = rs.getTimestamp("lease_expires");
            return new RawRow(
                rs.getString("grant_id"), rs.getString("tenant"),
                rs.getString("product"),  rs.getString("edition"),
                rs.getString("type"),     rs.getString("mode"),
                rs.getString("raw_jwt"),
                exp != null ? exp.toInstant() : null,
                rs.getString("alloc_id"),   rs.getString("instance_id"),
                rs.getString("user_id"),    rs.getString("mac_address"),
                rs.getInt("resource_amount"),
                ls != null ? ls.toInstant() : null,
                le != null ? le.toInstant() : null);
        }
    }
}
