/*
 * Reads and writes the audit_log table through Jdbi and turns every Jdbi failure into a
 * SQLException via unwrapSql, so callers handle one checked exception type. It loads the tip of an
 * instance's chain, lists instance ids, streams an instance's rows in sequence order to a
 * callback, counts events per grant and type, and inserts events in one transaction. Sequence
 * numbers, hashes, instance id and timestamp are written exactly as the caller set them on each
 * event; nothing here computes or checks them.
 */
package com.zenreza.license.audit;

import com.zenreza.license.db.SqlDialect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.JdbiException;

/**
 * JDBI-backed repository for the {@code audit_log} table. Pure data access,
 * dialect-correct SQL, no hash chaining or business logic.
 */
class AuditRepository {

    private final Jdbi jdbi;
    /**
     * Used only by loadChainState, to add a dialect-specific single-row limit.
     */
    private final SqlDialect dialect;

    AuditRepository(String jdbcUrl, String username, String password) {
        this.jdbi = Jdbi.create(jdbcUrl, username, password);
        this.dialect = SqlDialect.detect(jdbcUrl);
    }

    AuditRepository(DataSource dataSource, SqlDialect dialect) {
        this.jdbi = Jdbi.create(dataSource);
        // A null dialect falls back to PostgreSQL, the same default the one-argument constructor
        // passes.
        this.dialect = dialect != null ? dialect : SqlDialect.POSTGRESQL;
    }

    AuditRepository(DataSource dataSource) {
        this(dataSource, SqlDialect.POSTGRESQL);
    }

    /**
     * The chain tip: the highest sequence number stored for an instance and that row's hash, which
     * the next event links to.
     */
    record ChainState(long sequenceNum, String lastHash) {
    }

    /** Returns the latest (sequence_num, hash) for an instance, or empty if none. */
    Optional<ChainState> loadChainState(String instanceId) throws SQLException {
        try {
            return jdbi.withHandle(h -> {
                // Descending order plus the one-row limit yields the row with the highest
                // sequence_num. findFirst gives an empty Optional when the instance has no rows
                // yet.
                String sql = dialect.appendLimit1(
                        "SELECT sequence_num, hash FROM audit_log " +
                                "WHERE instance_id = :instanceId ORDER BY sequence_num DESC");
                return h.createQuery(sql)
                        .bind("instanceId", instanceId)
                        .map((rs, ctx) -> new ChainState(rs.getLong(1), rs.getString(2)))
                        .findFirst();
            });
        } catch (JdbiException e) {
            // Keeps the driver's own SQLException when Jdbi wrapped one, so its SQL state and
            // vendor code reach the caller.
            throw unwrapSql(e);
        }
    }

    List<String> listInstanceIds() throws SQLException {
        try {
            // DISTINCT with ORDER BY returns each instance once, sorted ascending, so callers
            // iterating the list get a stable order.
            return jdbi.withHandle(h -> h.createQuery(
                    "SELECT DISTINCT instance_id FROM audit_log ORDER BY instance_id")
                    .mapTo(String.class)
                    .list());
        } catch (JdbiException e) {
            throw unwrapSql(e);
        }
    }

    /**
     * Lightweight row representation for chain verification.
     * Used by {@link AuditVerifier} for streaming verification output.
     */
    record ChainRow(String instanceId, String macAddress, String grantType,
            long sequenceNum, String grantId, String eventType, String resourceType,
            Long resourceAmount, String user, String detail,
            String jobName, String jobId, String stepName,
            String previousHash, String hash, Instant createdAt) {
    }

    /** A row-at-a-time consumer; return false to stop streaming. */
    @FunctionalInterface
    interface ChainRowConsumer {
        /**
         * Returning false stops the loop before another row is read.
         */
        boolean accept(ChainRow row);
    }

    /**
     * Streams an instance's chain in {@code sequence_num} order.
     *
     * <p>
     * Large tables must be streamed rather than materialised — a fully
     * materialised result set would exhaust memory on very long chains. The
     * pgjdbc driver only honours a fetch size (and therefore streams) inside an
     * open transaction with autocommit off, so the query runs inside
     * {@code useTransaction}.
     */
    void streamChain(String instanceId, ChainRowConsumer consumer) throws SQLException {
        // Columns are read back by name in mapChainRow, so their order here does not matter.
        // region_name and transaction_id are written by batchInsert but not selected, so ChainRow
        // does not carry them.
        final String sql = """
                SELECT instance_id, mac_address, grant_type, sequence_num, grant_id, event_type,
                       resource_type, resource_amount, user_id, detail, job_name, job_id, step_name,
                       previous_hash, hash, created_at
                FROM audit_log WHERE instance_id = :instanceId ORDER BY sequence_num ASC
                """;
        try {
            jdbi.useTransaction(h -> {
                // Try-with-resources closes the iterator, and with it the open result set, whether
                // streaming ends normally, the consumer stops early, or it throws.
                try (var iterator = h.createQuery(sql)
                        .setFetchSize(CHAIN_STREAM_FETCH_SIZE)
                        .bind("instanceId", instanceId)
                        .map((rs, ctx) -> mapChainRow(rs))
                        .iterator()) {
                    // next() is called only after hasNext(). A false from accept ends the loop at
                    // once, and any rows already fetched in the current batch are dropped.
                    while (iterator.hasNext() && consumer.accept(iterator.next())) {
                        // keep streaming
                    }
                }
            });
        } catch (JdbiException e) {
            throw unwrapSql(e);
        }
    }

    /**
     * Rows fetched per round trip, so memory holds about 500 mapped rows at a time instead of the
     * whole chain.
     */
    private static final int CHAIN_STREAM_FETCH_SIZE = 500;

    // Maps one audit_log row; a NULL resource_amount stays null.
    private static ChainRow mapChainRow(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so the getObject check keeps a missing amount distinct
        // from a real 0. That matters because the amount feeds the recomputed hash.
        return new ChainRow(
                rs.getString("instance_id"),
                rs.getString("mac_address"),
                rs.getString("grant_type"),
                rs.getLong("sequence_num"),
                rs.getString("grant_id"),
                rs.getString("event_type"),
                rs.getString("resource_type"),
                rs.getObject("resource_amount") != null ? rs.getLong("resource_amount") : null,
                rs.getString("user_id"),
                rs.getString("detail"),
                rs.getString("job_name"),
                rs.getString("job_id"),
                rs.getString("step_name"),
                rs.getString("previous_hash"),
                rs.getString("hash"),
                rs.getTimestamp("created_at").toInstant());
    }

    /**
     * Returns the number of audit events of the given type for a given grant.
     */
    long countByGrantAndType(String grantId, AuditEventType eventType) throws SQLException {
        try {
            // A grant with no matching rows gives 0. A null grantId also gives 0, because
            // "grant_id = NULL" is never true in SQL.
            return jdbi.withHandle(h -> h.createQuery(
                    "SELECT COUNT(*) FROM audit_log WHERE grant_id = :grantId AND event_type = :eventType")
                    .bind("grantId", grantId)
                    .bind("eventType", eventType.name())
                    .mapTo(Long.class)
                    .one());
        } catch (JdbiException e) {
            throw unwrapSql(e);
        }
    }

    /** Batch-inserts events in a single transaction. Generates a UUID per row. */
    void batchInsert(List<AuditEvent> events) throws SQLException {
        // An empty list returns without opening a handle or a transaction.
        if (events.isEmpty())
            return;
        try {
            // One transaction for the whole list: either every row commits or none does.
            jdbi.useTransaction(h -> {
                var batch = h.prepareBatch("""
                        INSERT INTO audit_log (
                            id, instance_id, mac_address, grant_type,
                            sequence_num, grant_id,
                            event_type,
                            resource_type, resource_amount, user_id, detail,
                            job_name, job_id, step_name,
                            region_name, transaction_id,
                            previous_hash, hash, created_at
                        ) VALUES (
                            :id, :instanceId, :macAddress, :grantType,
                            :sequenceNum, :grantId,
                            :eventType,
                            :resourceType, :resourceAmount, :userId, :detail,
                            :jobName, :jobId, :stepName,
                            :regionName, :transactionId,
                            :previousHash, :hash, :createdAt
                        )
                        """);
                for (AuditEvent event : events) {
                    // Each row gets a fresh random UUID as its id. A null grant type is stored as
                    // NULL. createdAt must already be set, since Timestamp.from rejects null; that
                    // would throw before execute is reached, so nothing from this list is
                    // inserted.
                    batch.bind("id", UUID.randomUUID().toString())
                            .bind("instanceId", event.getInstanceId())
                            .bind("macAddress", event.getMacAddress())
                            .bind("grantType", event.getGrantType() != null ? event.getGrantType().name() : null)
                            .bind("sequenceNum", event.getSequenceNum())
                            .bind("grantId", event.getGrantId())
                            .bind("eventType", event.getEventType().name())
                            .bind("resourceType", event.getResourceType())
                            .bind("resourceAmount", event.getResourceAmount())
                            .bind("userId", event.getUser())
                            .bind("detail", event.getDetail())
                            .bind("jobName", event.getJobName())
                            .bind("jobId", event.getJobId())
                            .bind("stepName", event.getStepName())
                            .bind("regionName", event.getRegionName())
                            .bind("transactionId", event.getTransactionId())
                            .bind("previousHash", event.getPreviousHash())
                            .bind("hash", event.getHash())
                            .bind("createdAt", Timestamp.from(event.getCreatedAt()))
                            .add();
                }
                // Sends all rows added above in one batch, inside the transaction opened for this
                // call.
                batch.execute();
            });
        } catch (JdbiException e) {
            throw unwrapSql(e);
        }
    }

    /**
     * Returns the cause when it is already a SQLException. Otherwise it wraps the Jdbi exception,
     * keeping its message and keeping it as the cause.
     */
    private static SQLException unwrapSql(JdbiException e) {
        Throwable cause = e.getCause();
        return cause instanceof SQLException sq ? sq : new SQLException(e.getMessage(), e);
    }
}
