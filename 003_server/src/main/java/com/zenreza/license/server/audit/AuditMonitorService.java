/*
 * Reads the audit_log table over JDBC to feed a monitoring page with aggregate counts and
 * filtered, paged event lists. Aggregates cover event type, MAC address, allocation type, grant
 * and overall totals. Each query method builds a WHERE clause and a parameter list in the same
 * order, usually through applyClientAndDates, and then either runs the SQL itself or passes count
 * and data SQL to pagedQuery. pagedQuery adds ordering and LIMIT/OFFSET, and mapRow turns each row
 * into an AuditView with display strings already filled in. Every SQLException is caught, so
 * callers get empty lists, a zero total or a zero summary instead of an exception. MAC addresses
 * are translated through MacLabelService both in the per-MAC counts and in every mapped row.
 */
package com.zenreza.license.server.audit;

import com.zenreza.license.server.common.MacLabelService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.stereotype.Service;

/**
 * Queries the audit_log table on behalf of the read-only monitor page.
 */
@Service
public class AuditMonitorService {

    /**
     * An Instant carries no zone, so the formatter is pinned to UTC; without withZone, formatting
     * an Instant would throw.
     */
    private static final DateTimeFormatter DATETIME_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /**
     * Holds the column list and FROM but no WHERE, so callers append a clause that starts with "
     * WHERE". mapRow reads each of these columns by name, so a column dropped here makes mapRow
     * throw, and query turns that into an empty list.
     */
    private static final String SELECT_COLS =
            "SELECT id, instance_id, mac_address, sequence_num, grant_id,\n" +
            "       event_type, resource_type, resource_amount, user_id, detail,\n" +
            "       job_name, job_id, step_name, region_name, transaction_id,\n" +
            "       previous_hash, hash, created_at\n" +
            "FROM audit_log\n";

    private final DataSource dataSource;
    private final MacLabelService macLabels;

    public AuditMonitorService(DataSource dataSource, MacLabelService macLabels) {
        this.dataSource = dataSource;
        this.macLabels  = macLabels;
    }

    // ---- Overview ----

    public record ClientSummary(String grantId, String tenant, String product,
                                 String edition, long count) {}

    /**
     * A generic label/count pair used by three breakdowns: type holds an event type, a MAC label
     * or an allocation type, depending on the query that built it.
     */
    public record TypeCount(String type, long count) {}

    public record OverviewData(List<TypeCount> byType, List<TypeCount> macAllocations,
                               List<TypeCount> allocTypes) {}

    /** Overview with event type counts, per-MAC allocation counts and allocation types. */
    public OverviewData getOverview(String period, String client, LocalDate from, LocalDate to) {
        // Passing a null MAC turns off the MAC filter in both getByType and getMacAllocations.
        return getOverview(period, client, null, from, to);
    }

    /** Overview with optional MAC address filter. */
    public OverviewData getOverview(String period, String client, String mac, LocalDate from, LocalDate to) {
        // Only byType uses the from/to dates; macAllocations and allocTypes use the rolling period
        // window instead, and allocTypes does not take the mac filter.
        return new OverviewData(
                getByType(client, mac, from, to),
                getMacAllocations(period, client, mac),
                getAllocTypes(period, client));
    }

    private List<TypeCount> getByType(String client, String mac, LocalDate from, LocalDate to) {
        // The "1=1" lets every optional filter be appended the same way as " AND ...", whether or
        // not another filter comes before it.
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        List<Object> params = new ArrayList<>();
        // The client and date placeholders go in first and the MAC placeholder after them, and
        // params grows in the same order, so the index binding below lines up.
        applyClientAndDates(where, params, client, from, to);
        if (mac != null && !mac.isBlank()) {
            where.append(" AND mac_address = ?");
            params.add(mac.strip());
        }
        List<TypeCount> result = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT event_type, COUNT(*) FROM audit_log" + where
                     + " GROUP BY event_type ORDER BY 2 DESC")) {
            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(new TypeCount(rs.getString(1), rs.getLong(2)));
            }
        } catch (SQLException e) { /* non-fatal */ }
        // Rows read before a SQLException stay in the list; a query that fails outright gives an
        // empty list.
        return result;
    }

    /**
     * Breakdown of ALLOCATED events within the period by the grant's type,
     * optionally filtered by client (grant). Events with a transaction ID are grouped as "Transaction".
     */
    private List<TypeCount> getAllocTypes(String period, String client) {
        // A null period counts as "day", and any value not listed (for example "month") falls to
        // the 24-hour default.
        String interval = switch (period != null ? period : "day") {
            case "hour" -> "1 hour";
            case "week" -> "7 days";
            default     -> "24 hours";
        };
        // The interval is concatenated into the INTERVAL literal instead of being bound. Its text
        // comes only from the three constants in the switch, never from the caller's string.
        StringBuilder where = new StringBuilder(
                " WHERE a.event_type = 'ALLOCATED' AND a.created_at >= NOW() - INTERVAL '"
                + interval + "'");
        List<Object> params = new ArrayList<>();
        if (client != null && !client.isBlank()) {
            where.append(" AND a.grant_id = ?");
            params.add(client.strip());
        }
        // A transaction ID takes precedence over the grant type, so an allocation that has both
        // counts only as "Transaction". Otherwise the grant type is upper-cased, so "pool" and
        // "POOL" merge; a missing grants row or a null type becomes "Unknown". Example: rows typed
        // pool, POOL and one with a transaction ID give POOL=2 and Transaction=1.
        String sql =
                "SELECT CASE" +
                " WHEN a.transaction_id IS NOT NULL THEN 'Transaction'" +
                " ELSE COALESCE(UPPER(g.type), 'Unknown')" +
                " END AS alloc_type, COUNT(*)" +
                " FROM audit_log a" +
                " LEFT JOIN grants g ON g.id = a.grant_id" +
                where + " GROUP BY 1 ORDER BY 2 DESC";
        List<TypeCount> result = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(new TypeCount(rs.getString(1), rs.getLong(2)));
            }
        } catch (SQLException e) { /* non-fatal */ }
        return result;
    }

    private List<TypeCount> getMacAllocations(String period, String client) {
        return getMacAllocations(period, client, null);
    }

    private List<TypeCount> getMacAllocations(String period, String client, String mac) {
        String interval = switch (period != null ? period : "day") {
            case "hour" -> "1 hour";
            case "week" -> "7 days";
            default     -> "24 hours";
        };
        // The IS NOT NULL test keeps allocations without an address out of the grouping, so no
        // null key reaches translateMac.
        StringBuilder where = new StringBuilder(
                " WHERE event_type = 'ALLOCATED'" +
                " AND mac_address IS NOT NULL" +
                " AND created_at >= NOW() - INTERVAL '" + interval + "'");
        List<Object> params = new ArrayList<>();
        if (client != null && !client.isBlank()) {
            where.append(" AND grant_id = ?");
            params.add(client.strip());
        }
        if (mac != null && !mac.isBlank()) {
            where.append(" AND mac_address = ?");
            params.add(mac.strip());
        }

        List<TypeCount> result = new ArrayList<>();
        // Rows are grouped by raw address and cut to the 15 highest counts before labels are
        // applied.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT mac_address, COUNT(*) FROM audit_log" + where +
                     " GROUP BY mac_address ORDER BY 2 DESC LIMIT 15")) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String rawMac = rs.getString(1);
                    // Falls back to the raw address when translateMac returns null. If two
                    // addresses translate to the same label, they still appear as separate entries
                    // that share it.
                    String label = macLabels.translateMac(rawMac);
                    result.add(new TypeCount(label != null ? label : rawMac, rs.getLong(2)));
                }
            }
        } catch (SQLException e) { /* non-fatal */ }
        return result;
    }

    /**
     * Totals events per grant across the whole table, with no client or date filter. The LEFT JOIN
     * keeps grant IDs that have no grants row, leaving tenant, product and edition null.
     */
    public List<ClientSummary> getClients() {
        String sql =
                "SELECT a.grant_id,\n" +
                "       g.tenant, g.product, g.edition,\n" +
                "       COUNT(*) AS cnt\n" +
                "FROM audit_log a\n" +
                "LEFT JOIN grants g ON g.id = a.grant_id\n" +
                "WHERE a.grant_id IS NOT NULL\n" +
                "GROUP BY a.grant_id, g.tenant, g.product, g.edition\n" +
                "ORDER BY cnt DESC\n";
        List<ClientSummary> result = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new ClientSummary(
                        rs.getString("grant_id"),
                        rs.getString("tenant"),
                        rs.getString("product"),
                        rs.getString("edition"),
                        rs.getLong("cnt")));
            }
        } catch (SQLException e) { /* non-fatal */ }
        return result;
    }

    /**
     * Paginated events with optional eventType, grantId, and date-range filters.
     *
     * @param eventType exact event type to filter by, or null/blank for all
     * @param grantId   grant/client ID substring to filter by, or null/blank for all
     * @param from      inclusive start date (null = no lower bound)
     * @param to        inclusive end date   (null = no upper bound)
     * @param page      zero-based page index
     * @param pageSize  number of records per page (clamped to 10–500)
     */
    public PagedResult getPagedEvents(String eventType, String instanceId, String grantId, String client,
                                      LocalDate from, LocalDate to, int page, int pageSize) {
        // Passes an empty exclusion list, so no NOT LIKE clauses are added.
        return getPagedEvents(eventType, instanceId, grantId, client, from, to, page, pageSize, List.of());
    }

    /**
     * Paginated events with optional filters, additionally excluding event types whose values
     * match any of the provided {@code excludePrefixes} using SQL LIKE syntax.
     */
    public PagedResult getPagedEvents(String eventType, String instanceId, String grantId, String client,
                                      LocalDate from, LocalDate to, int page, int pageSize,
                                      List<String> excludePrefixes) {
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        List<Object> params = new ArrayList<>();
        // The event type is matched exactly after strip and upper-casing, so " allocated " matches
        // "ALLOCATED".
        if (eventType != null && !eventType.isBlank()) {
            where.append(" AND event_type = ?");
            params.add(eventType.strip().toUpperCase());
        }
        // Instance and grant IDs are substring matches: the value is wrapped in % and ILIKE
        // ignores case, so "ab" matches "xABy". Any % or _ the caller types also acts as a
        // wildcard.
        if (instanceId != null && !instanceId.isBlank()) {
            where.append(" AND instance_id ILIKE ?");
            params.add("%" + instanceId.strip() + "%");
        }
        if (grantId != null && !grantId.isBlank()) {
            where.append(" AND grant_id ILIKE ?");
            params.add("%" + grantId.strip() + "%");
        }
        // Each pattern is bound unchanged, so callers supply their own wildcards, as in
        // "TRANSACTION_%". Every pattern adds one NOT LIKE, and a row must pass all of them.
        for (String pattern : excludePrefixes) {
            where.append(" AND event_type NOT LIKE ?");
            params.add(pattern);
        }
        // Here client is an exact grant_id match, so it can combine with the grantId substring
        // filter above.
        applyClientAndDates(where, params, client, from, to);
        // The count and data queries share the same WHERE clause and params; pagedQuery adds the
        // LIMIT and OFFSET values after them.
        return pagedQuery("SELECT COUNT(*) FROM audit_log" + where,
                SELECT_COLS + where, params, page, pageSize);
    }

    /**
     * Paginated events filtered by a SQL LIKE pattern on event_type (for event categories).
     *
     * @param pattern   SQL LIKE pattern, e.g. {@code 'TRANSACTION_%'}
     * @param client    exact grant ID, or null/blank for all
     * @param from      inclusive start date (null = no lower bound)
     * @param to        inclusive end date   (null = no upper bound)
     * @param page      zero-based page index
     * @param pageSize  number of records per page (clamped to 10–500)
     */
    public PagedResult getPagedByPrefix(String pattern, String client, LocalDate from, LocalDate to,
                                        int page, int pageSize) {
        // The LIKE pattern is the first placeholder and is bound unchanged, so later filter params
        // follow it in order.
        StringBuilder where = new StringBuilder(" WHERE event_type LIKE ?");
        List<Object> params = new ArrayList<>();
        params.add(pattern);
        applyClientAndDates(where, params, client, from, to);
        return pagedQuery("SELECT COUNT(*) FROM audit_log" + where,
                SELECT_COLS + where, params, page, pageSize);
    }

    /**
     * Paginated events filtered by an explicit list of exact event type values,
     * with optional grant and date-range filters.
     */
    public PagedResult getPagedByEventTypes(List<String> types, String client, LocalDate from, LocalDate to,
                                            int page, int pageSize) {
        // A null job name turns off the job filter.
        return getPagedByEventTypes(types, null, client, from, to, page, pageSize);
    }

    /**
     * Paginated events filtered by an explicit list of exact event type values,
     * with optional job name, grant, and date-range filters.
     */
    public PagedResult getPagedByEventTypes(List<String> types, String jobName, String client,
                                             LocalDate from, LocalDate to, int page, int pageSize) {
        // Returns early because "IN ()" is not valid SQL; the page and size in this result are the
        // caller's values, not clamped.
        if (types == null || types.isEmpty()) {
            return new PagedResult(List.of(), 0, page, pageSize);
        }
        // Builds one placeholder per type, so three types give "IN (?,?,?)". params starts with
        // the types in the same order, so the job, client and date params follow them.
        String placeholders = types.stream().map(t -> "?").collect(Collectors.joining(","));
        StringBuilder where = new StringBuilder(" WHERE event_type IN (" + placeholders + ")");
        List<Object> params = new ArrayList<>(types);
        if (jobName != null && !jobName.isBlank()) {
            where.append(" AND job_name = ?");
            params.add(jobName.strip());
        }
        applyClientAndDates(where, params, client, from, to);
        return pagedQuery("SELECT COUNT(*) FROM audit_log" + where,
                SELECT_COLS + where, params, page, pageSize);
    }

    /**
     * Paginated system events — always returns an empty page.
     */
    public PagedResult getPagedSystemEvents(String client, LocalDate from, LocalDate to,
                                            int page, int pageSize) {
        return new PagedResult(List.of(), 0, page, pageSize);
    }

    public AuditSummary getSummary() {
        // Null client and dates turn off every filter, so this summarizes the whole table.
        return getSummary(null, null, null);
    }

    public AuditSummary getSummary(String client, LocalDate from, LocalDate to) {
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        List<Object> params = new ArrayList<>();
        applyClientAndDates(where, params, client, from, to);
        // total counts every matching row, while transactions and licensing count subsets through
        // CASE sums. The two subsets share no event type, and any other type counts only toward
        // total.
        String sql =
                "SELECT COUNT(*) AS total,\n" +
                "       SUM(CASE WHEN event_type = 'TRANSACTION_EXECUTED' THEN 1 ELSE 0 END) AS transactions,\n" +
                "       SUM(CASE WHEN event_type IN ('LICENSE_CHECKED','ALLOCATED','RELEASED','QUOTA_EXCEEDED'," +
                "'EXPIRED','NOT_LICENSED') THEN 1 ELSE 0 END) AS licensing\n" +
                "FROM audit_log\n" + where;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate without GROUP BY always returns one row, and SUM over no rows is
                // NULL, which getLong reads as 0. So the zero fallback below is reached only when
                // a SQLException is caught.
                if (rs.next()) {
                    return new AuditSummary(
                            rs.getLong("total"),
                            rs.getLong("transactions"),
                            rs.getLong("licensing"));
                }
            }
        } catch (SQLException e) { /* non-fatal */ }
        return new AuditSummary(0, 0, 0);
    }

    // ---- Private helpers ----

    private void applyClientAndDates(StringBuilder where, List<Object> params,
                                     String client, LocalDate from, LocalDate to) {
        // Each placeholder and its value are appended together, so the caller's earlier params
        // keep their positions and later ones follow these.
        if (client != null && !client.isBlank()) {
            where.append(" AND grant_id = ?");
            params.add(client.strip());
        }
        if (from != null) {
            where.append(" AND created_at >= ?");
            // The lower bound is midnight UTC at the start of the from day, compared inclusively.
            params.add(Timestamp.from(from.atStartOfDay(ZoneOffset.UTC).toInstant()));
        }
        if (to != null) {
            // inclusive: add one day so the entire 'to' day is captured
            where.append(" AND created_at < ?");
            // For a to day D the bound is created_at < D+1 at 00:00 UTC, which also catches events
            // late on D, such as 23:59:59.9.
            params.add(Timestamp.from(
                    to.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()));
        }
    }

    private PagedResult pagedQuery(String countSql, String dataSql,
                                   List<Object> filterParams, int page, int pageSize) {
        // Clamps the page size to 10–500: 0 becomes 10, 1000 becomes 500 and 50 stays 50. A
        // negative page becomes 0.
        int clampedSize = Math.max(10, Math.min(pageSize, 500));
        int clampedPage = Math.max(0, page);
        // total stays 0 if the count query fails; the data query still runs on its own.
        long total = 0;
        // The count and data queries run on separate connections with no shared transaction, so
        // total can differ from the rows if the table changes between them.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(countSql)) {
            for (int i = 0; i < filterParams.size(); i++) ps.setObject(i + 1, filterParams.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) total = rs.getLong(1);
            }
        } catch (SQLException e) { /* non-fatal */ }
        List<Object> dataParams = new ArrayList<>(filterParams);
        dataParams.add(clampedSize);
        // The page is widened to long before multiplying, so large page indexes cannot overflow
        // int; page 3 with size 50 gives offset 150.
        dataParams.add((long) clampedPage * clampedSize);
        // LIMIT and OFFSET are the last two placeholders, matching the two values appended last to
        // dataParams; rows come newest first.
        List<AuditView> events = query(dataSql + " ORDER BY created_at DESC LIMIT ? OFFSET ?",
                dataParams);
        return new PagedResult(events, total, clampedPage, clampedSize);
    }

    private List<AuditView> query(String sql, List<Object> params) {
        List<AuditView> result = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(mapRow(rs));
            }
        } catch (SQLException e) { /* non-fatal */ }
        return result;
    }

    private AuditView mapRow(ResultSet rs) throws SQLException {
        String eventType = rs.getString("event_type");
        // Converting the timestamp to an Instant lets DATETIME_FMT render it as UTC text.
        Instant createdAt = rs.getTimestamp("created_at").toInstant();
        String resourceType = rs.getString("resource_type");
        // getLong returns 0 for SQL NULL, so getObject is checked first to keep a missing amount
        // distinct from zero.
        Long resourceAmt = rs.getObject("resource_amount") != null ? rs.getLong("resource_amount") : null;
        String hash     = rs.getString("hash");
        String prevHash = rs.getString("previous_hash");
        String jobName  = rs.getString("job_name");
        String jobId    = rs.getString("job_id");
        String regionName = rs.getString("region_name");
        String mac = rs.getString("mac_address");
        // Arguments are positional and must follow the AuditView constructor order. The label and
        // full text both receive the same formatted string.
        return new AuditView(
                rs.getString("id"),
                rs.getString("instance_id"),
                mac,
                rs.getLong("sequence_num"),
                rs.getString("grant_id"),
                eventType,
                resourceType,
                resourceAmt,
                rs.getString("user_id"),
                rs.getString("detail"),
                jobName,
                jobId,
                rs.getString("step_name"),
                regionName,
                rs.getString("transaction_id"),
                prevHash,
                hash,
                createdAt,
                eventTypeBadge(eventType),
                DATETIME_FMT.format(createdAt),
                DATETIME_FMT.format(createdAt),
                shorten(hash),
                shorten(prevHash),
                buildSummaryDetail(resourceType, resourceAmt, rs.getString("detail"), jobName, jobId, regionName),
                macLabels.translateMac(mac)
        );
    }

    /**
     * Returns the first value present, in this order: non-blank detail, job name (plus " / " job
     * ID), region, resource type with amount, resource type alone, else "—". For example, with no
     * detail, job "nightly" and ID "42" give "nightly / 42"; resource "CPU" with amount 4 gives
     * "CPU=4". Only detail is checked for blankness.
     */
    private static String buildSummaryDetail(String resourceType, Long resourceAmt,
                                              String detail, String jobName, String jobId,
                                              String regionName) {
        if (detail != null && !detail.isBlank()) return detail;
        if (jobName != null) {
            return jobId != null ? jobName + " / " + jobId : jobName;
        }
        if (regionName != null) return regionName;
        if (resourceType != null && resourceAmt != null) return resourceType + "=" + resourceAmt;
        if (resourceType != null) return resourceType;
        return "—";
    }

    /**
     * Maps event types to badge names: success, danger or warning, with null and any unlisted type
     * going to secondary.
     */
    private static String eventTypeBadge(String type) {
        if (type == null) return "secondary";
        return switch (type) {
            case "TRANSACTION_EXECUTED", "LICENSE_CHECKED", "ALLOCATED", "RELEASED" -> "success";
            case "NOT_LICENSED" -> "danger";
            case "QUOTA_EXCEEDED", "EXPIRED" -> "warning";
            default -> "secondary";
        };
    }

    /**
     * Returns the first eight characters plus "…", so "abcdef0123" becomes "abcdef01…". A shorter
     * value such as "abc" is returned whole, and null becomes "—".
     */
    private static String shorten(String hash) {
        if (hash == null || hash.length() < 8) return hash != null ? hash : "—";
        return hash.substring(0, 8) + "…";
    }
}
