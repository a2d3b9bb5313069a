/*
 * Turns ServerGrant entities from the repository into GrantView display rows; the controllers use
 * it when admin mode is on. getGrants narrows the fetch by tenant and product in the repository,
 * maps each entity through toView, then filters by derived status and sorts. getSummary reads
 * every grant again and repeats the status and check-in rules to produce counts. Status and health
 * are worked out against the current time on each call, and nothing is cached.
 */
package com.zenreza.license.server.monitor;

import com.zenreza.license.jwt.MeteringType;
import com.zenreza.license.server.grant.ServerGrant;
import com.zenreza.license.server.grant.ServerGrantRepository;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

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
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Read-only service that decorates raw ServerGrant entities with display-layer
 * fields: status badges, check-in health indicators, and relative timestamps.
 */
@Service
public class MonitorService {

    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DATETIME_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final ServerGrantRepository grantRepository;

    public MonitorService(ServerGrantRepository grantRepository) {
        this.grantRepository = grantRepository;
    }

    // ── public API ────────────────────────────────────────────────────────────

    public List<GrantView> getGrants(String tenant, String product, String status) {
        List<ServerGrant> all;
        // The repository query depends on which of tenant and product are non-blank, with
        // whitespace stripped. Status is filtered only after mapping, because it is derived in
        // toView.
        if (tenant != null && !tenant.isBlank() && product != null && !product.isBlank()) {
            all = grantRepository.findByTenantAndProduct(tenant.strip(), product.strip());
        } else if (tenant != null && !tenant.isBlank()) {
            all = grantRepository.findByTenant(tenant.strip());
        } else if (product != null && !product.isBlank()) {
            all = grantRepository.findByProduct(product.strip());
        } else {
            all = grantRepository.findAll();
        }

        // Order: ACTIVE, then EXPIRED, then anything else. Within a group the newest issue time
        // comes first and a missing time goes last.
        return all.stream()
                .map(this::toView)
                .filter(v -> matchesStatus(v, status))
                .sorted((a, b) -> {
                    // Active first, then expired, then revoked; newest first within group
                    int sa = statusOrder(a.getDisplayStatus());
                    int sb = statusOrder(b.getDisplayStatus());
                    if (sa != sb) return Integer.compare(sa, sb);
                    return Comparator.nullsLast(Comparator.<Instant>reverseOrder()).compare(a.getIssuedAt(), b.getIssuedAt());
                })
                .collect(Collectors.toList());
    }

    /**
     * Reads every grant regardless of filters. Each grant lands in exactly one of revoked, expired
     * or active, with REVOKED checked first, so the three add up to total.
     */
    public MonitorSummary getSummary() {
        List<ServerGrant> all = grantRepository.findAll();
        Instant now = Instant.now();

        int total = all.size();
        int active = 0, expired = 0, revoked = 0, overdue = 0, neverCheckedIn = 0;

        for (ServerGrant g : all) {
            if (g.getStatus() == ServerGrant.Status.REVOKED) {
                revoked++;
            } else if (g.getExpiresAt() != null && now.isAfter(g.getExpiresAt())) {
                expired++;
            } else {
                active++;
            }

            Long interval = extractCheckIntervalSeconds(g.getRawJwt());
            // Grants without a positive check-in interval are left out of the overdue and
            // never-checked-in counts.
            if (interval == null || interval <= 0) continue;

            Instant ref = g.getLastCheckinAt() != null ? g.getLastCheckinAt() : g.getIssuedAt();
            // Same grace as toView: a tenth of the interval, capped at 21600 s. Example: an
            // interval of 3600 s gets 360 s of grace, so the grant is overdue 3960 s after its
            // reference time.
            long grace   = Math.min(interval / 10, 6 * 3600);
            boolean isOverdue = ref == null || now.isAfter(ref.plusSeconds(interval + grace));
            // Revoked grants are left out of the overdue count.
            if (isOverdue && g.getStatus() != ServerGrant.Status.REVOKED) overdue++;
            // Counts grants that have no check-in yet and are still inside their first interval
            // plus grace; revoked grants are not left out here.
            if (g.getLastCheckinAt() == null && !isOverdue) neverCheckedIn++;
        }

        return new MonitorSummary(total, active, expired, revoked, overdue, neverCheckedIn);
    }

    // ── internal helpers ──────────────────────────────────────────────────────

    private GrantView toView(ServerGrant g) {
        Instant now = Instant.now();
        JWTClaimsSet claims = parseClaims(g.getRawJwt());
        Long interval = extractCheckIntervalSeconds(g.getRawJwt());

        // Status
        boolean expired = g.getExpiresAt() != null && now.isAfter(g.getExpiresAt());
        String displayStatus, statusBadge;
        // REVOKED wins over an expiry that has passed. A grant that is not revoked and has no
        // expiry stays ACTIVE.
        if (g.getStatus() == ServerGrant.Status.REVOKED) {
            displayStatus = "REVOKED"; statusBadge = "secondary";
        } else if (expired) {
            displayStatus = "EXPIRED"; statusBadge = "warning";
        } else {
            displayStatus = "ACTIVE";  statusBadge = "success";
        }

        // Check-in health
        String checkinHealth, checkinLabel;
        if (interval == null || interval <= 0) {
            checkinHealth = "NONE";
            checkinLabel  = "N/A";
        } else {
            // Time is measured from the last check-in, or from issue time if there is none. With
            // no reference time at all the grant counts as overdue.
            Instant ref = g.getLastCheckinAt() != null ? g.getLastCheckinAt() : g.getIssuedAt();
            long grace   = Math.min(interval / 10, 6 * 3600); // 10% or 6 h, whichever is smaller
            boolean isOverdue = ref == null || now.isAfter(ref.plusSeconds(interval + grace));

            // Without a check-in the label is Never, and health is NEVER until the first interval
            // plus grace runs out, then OVERDUE.
            if (g.getLastCheckinAt() == null) {
                checkinHealth = isOverdue ? "OVERDUE" : "NEVER";
                checkinLabel  = "Never";
            } else if (isOverdue) {
                checkinHealth = "OVERDUE";
                checkinLabel  = relativeTime(g.getLastCheckinAt());
            } else {
                checkinHealth = "OK";
                checkinLabel  = relativeTime(g.getLastCheckinAt());
            }
        }

        return new GrantView(
                g.getGrantId(),
                g.getTenant(),
                g.getProduct(),
                g.getEdition(),
                g.getMode(),
                extractType(claims),
                g.getMeteringType() != null ? g.getMeteringType().name() : MeteringType.CORE.name(),
                displayStatus, statusBadge,
                g.getIssuedAt(), g.getExpiresAt(), g.getLastCheckinAt(),
                g.getIssuedAt()  != null ? DATE_FMT.format(g.getIssuedAt())  : "—",
                g.getExpiresAt() != null ? DATE_FMT.format(g.getExpiresAt()) : "—",
                g.getExpiresAt() != null ? relativeTime(g.getExpiresAt())    : "—",
                g.getLastCheckinAt() != null ? DATETIME_FMT.format(g.getLastCheckinAt()) : "Never",
                checkinHealth, checkinLabel,
                interval,
                g.getRevocationReason(),
                g.getRawJwt(),
                parseBoundInstances(claims),
                parseQuotas(claims));
    }

    /**
     * Case-insensitive exact match against the derived status; a null or blank filter keeps every
     * view.
     */
    private boolean matchesStatus(GrantView v, String filter) {
        if (filter == null || filter.isBlank()) return true;
        return filter.equalsIgnoreCase(v.getDisplayStatus());
    }

    private int statusOrder(String s) {
        return switch (s) {
            case "ACTIVE"  -> 0;
            case "EXPIRED" -> 1;
            // REVOKED and any other value share rank 2.
            default        -> 2; // REVOKED
        };
    }

    /**
     * A null or unparseable token gives an empty claim set, so every claim lookup below finds
     * nothing.
     */
    private JWTClaimsSet parseClaims(String rawJwt) {
        if (rawJwt == null) return new JWTClaimsSet.Builder().build();
        try { return SignedJWT.parse(rawJwt).getJWTClaimsSet(); }
        catch (Exception e) { return new JWTClaimsSet.Builder().build(); }
    }

    /**
     * Any non-null type claim is shown in its string form; a missing claim gives null.
     */
    private String extractType(JWTClaimsSet claims) {
        try {
            Object v = claims.getClaim("type");
            return v != null ? String.valueOf(v) : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Parses the token itself. Precedence is seconds, then hours, then days, and the first numeric
     * claim wins. Example: check_interval_days = 7 alone gives 604800. Non-numeric values fall
     * through, and any exception gives null.
     */
    private Long extractCheckIntervalSeconds(String rawJwt) {
        JWTClaimsSet claims = parseClaims(rawJwt);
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
        // Each entry's key, as a string, is paired with a core count taken from a numeric value or
        // from a numeric cores field in a nested map; other values give 0. Example: {"x": 2, "y":
        // {"cores": 16}} gives 2 and 16.
        Object raw = claims.getClaim("bound_instances");
        if (!(raw instanceof Map)) return Collections.emptyList();
        List<GrantView.BoundEntry> result = new ArrayList<>();
        for (var e : ((Map<?, ?>) raw).entrySet()) {
            String mac   = String.valueOf(e.getKey());
            int cores    = 0;
            if (e.getValue() instanceof Number n) {
                cores = n.intValue();
            } else if (e.getValue() instanceof Map<?, ?> m) {
                Object c = m.get("cores");
                if (c instanceof Number n2) cores = n2.intValue();
            }
            result.add(new GrantView.BoundEntry(mac, cores));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Integer> parseQuotas(JWTClaimsSet claims) {
        Object raw = claims.getClaim("quotas");
        // A missing or non-map quotas claim gives an empty map. Non-numeric values are dropped and
        // numbers are truncated to int.
        if (!(raw instanceof Map)) return Collections.emptyMap();
        Map<String, Integer> result = new LinkedHashMap<>();
        for (var e : ((Map<?, ?>) raw).entrySet()) {
            if (e.getValue() instanceof Number n) {
                result.put(String.valueOf(e.getKey()), n.intValue());
            }
        }
        return result;
    }

    /**
     * The duration runs from now to t: zero or positive reads "in …", negative reads "… ago". The
     * thresholds 90 s, 90 min and 36 h pick s, m, h or d, and amounts are truncated. Example: 5400
     * s ahead gives "in 1h", and 129600 s ago gives "1d ago".
     */
    static String relativeTime(Instant t) {
        if (t == null) return "Never";
        Duration d = Duration.between(Instant.now(), t);
        boolean future = !d.isNegative();
        d = d.abs();
        String prefix = future ? "in " : "";
        String suffix = future ? "" : " ago";

        long s = d.toSeconds();
        String amount;
        if (s < 90)            amount = s + "s";
        else if (s < 90 * 60)  amount = d.toMinutes() + "m";
        else if (s < 36 * 3600) amount = d.toHours() + "h";
        else                    amount = d.toDays()    + "d";

        return prefix + amount + suffix;
    }
}
