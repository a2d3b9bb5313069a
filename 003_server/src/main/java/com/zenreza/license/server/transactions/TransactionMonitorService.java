/*
 * Aggregates the TRANSACTION_EXECUTED rows of audit_log over plain JDBC into small records. Each
 * query method starts a WHERE clause with the event-type condition, then lets applyFilters or
 * applyDates append AND clauses and their values to a parameter list in matching order. It then
 * binds that list positionally. An SQLException is swallowed, so callers get a zero summary or an
 * empty or partial list instead of an error.
 */
package com.zenreza.license.server.transactions;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.stereotype.Service;

@Service
public class TransactionMonitorService {

    private final DataSource dataSource;

    public TransactionMonitorService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * total counts matching events, uniquePrograms counts distinct job names with a missing name
     * counted as one blank name, and activeGrants counts distinct non-null grant ids.
     */
    public record TransactionSummary(long total, long uniquePrograms, long activeGrants) {}
    /**
     * lastSeen is the latest created_at rendered as an ISO-8601 instant string, or null when the
     * database returns no timestamp.
     */
    public record GrantSummary(String grantId, String tenant, String product, long count, String lastSeen) {}
    public record ProgramSummary(String programName, String grantId, String tenant, long count, String lastSeen) {}

    public TransactionSummary getSummary(String grantId, LocalDate from, LocalDate to) {
        StringBuilder where = new StringBuilder(
            " WHERE a.event_type = 'TRANSACTION_EXECUTED'");
        List<Object> params = new ArrayList<>();
        applyFilters(where, params, grantId, from, to);

        // COALESCE matters because COUNT(DISTINCT) skips nulls. With it, events lacking a job name
        // still add one entry to unique_programs.
        String sql = "SELECT COUNT(*) AS total, "
            + "COUNT(DISTINCT COALESCE(a.job_name, '')) AS unique_programs, "
            + "COUNT(DISTINCT a.grant_id) AS active_grants "
            + "FROM audit_log a" + where;

        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            // JDBC placeholders are 1-based, and this only lines up because each placeholder was
            // appended in the same order as its value.
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (var rs = ps.executeQuery()) {
                // An aggregate without GROUP BY yields exactly one row even when nothing matches,
                // so an empty period gives counts of 0 from here.
                if (rs.next()) {
                    return new TransactionSummary(
                        rs.getLong("total"),
                        rs.getLong("unique_programs"),
                        rs.getLong("active_grants"));
                }
            }
        } catch (SQLException e) { /* fall through */ }
        // Reached when a database error occurs or no row comes back.
        return new TransactionSummary(0, 0, 0);
    }

    public List<GrantSummary> getByGrant(LocalDate from, LocalDate to) {
        StringBuilder where = new StringBuilder(
            " WHERE a.event_type = 'TRANSACTION_EXECUTED'");
        List<Object> params = new ArrayList<>();
        applyDates(where, params, from, to);

        // The LEFT JOIN keeps events whose grant_id has no row in grants, and those rows get null
        // tenant and product. Busiest grants come first.
        String sql = "SELECT a.grant_id, g.tenant, g.product, "
            + "COUNT(*) AS cnt, MAX(a.created_at) AS last_seen "
            + "FROM audit_log a "
            + "LEFT JOIN grants g ON g.id = a.grant_id"
            + where
            + " GROUP BY a.grant_id, g.tenant, g.product"
            + " ORDER BY cnt DESC";

        List<GrantSummary> result = new ArrayList<>();
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    Timestamp ts = rs.getTimestamp("last_seen");
                    result.add(new GrantSummary(
                        rs.getString("grant_id"),
                        rs.getString("tenant"),
                        rs.getString("product"),
                        rs.getLong("cnt"),
                        ts != null ? ts.toInstant().toString() : null));
                }
            }
        } catch (SQLException e) { /* fall through */ }
        return result;
    }

    public List<ProgramSummary> getByProgram(String grantId, LocalDate from, LocalDate to) {
        // Events without a job name are left out here, even though getSummary counts them as one
        // blank program.
        StringBuilder where = new StringBuilder(
            " WHERE a.event_type = 'TRANSACTION_EXECUTED' AND a.job_name IS NOT NULL");
        List<Object> params = new ArrayList<>();
        applyFilters(where, params, grantId, from, to);

        String sql = "SELECT a.job_name, a.grant_id, g.tenant, "
            + "COUNT(*) AS cnt, MAX(a.created_at) AS last_seen "
            + "FROM audit_log a "
            + "LEFT JOIN grants g ON g.id = a.grant_id"
            + where
            + " GROUP BY a.job_name, a.grant_id, g.tenant"
            + " ORDER BY cnt DESC";

        List<ProgramSummary> result = new ArrayList<>();
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    Timestamp ts = rs.getTimestamp("last_seen");
                    result.add(new ProgramSummary(
                        rs.getString("job_name"),
                        rs.getString("grant_id"),
                        rs.getString("tenant"),
                        rs.getLong("cnt"),
                        ts != null ? ts.toInstant().toString() : null));
                }
            }
        } catch (SQLException e) { /* fall through */ }
        return result;
    }

    /**
     * A null or blank grantId adds no condition. Otherwise the stripped value is matched exactly.
     */
    private void applyFilters(StringBuilder where, List<Object> params,
                               String grantId, LocalDate from, LocalDate to) {
        if (grantId != null && !grantId.isBlank()) {
            where.append(" AND a.grant_id = ?");
            params.add(grantId.strip());
        }
        applyDates(where, params, from, to);
    }

    /**
     * The range is taken in UTC whole days. from is inclusive from its midnight, and to is
     * exclusive at the following midnight, so the to day is fully included. For example, from = to
     * = day D selects [D 00:00Z, D+1 00:00Z).
     */
    private void applyDates(StringBuilder where, List<Object> params,
                              LocalDate from, LocalDate to) {
        if (from != null) {
            where.append(" AND a.created_at >= ?");
            params.add(Timestamp.from(from.atStartOfDay(ZoneOffset.UTC).toInstant()));
        }
        if (to != null) {
            where.append(" AND a.created_at < ?");
            params.add(Timestamp.from(to.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()));
        }
    }
}
