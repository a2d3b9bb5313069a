/*
 * Runs hash-chain verification of stored audit events, either on demand or on a single daemon
 * background thread, and keeps the latest outcome for polling. A Builder gathers the connection
 * details, the instance ids to check and the tamper listeners, then builds an immutable client
 * around one AuditVerifier. Both runInBackground and verifyNow go through doVerifyAndRecord. That
 * method is synchronized, so runs never interleave while the volatile result, timestamp and error
 * fields are replaced. Listeners are called only when some chain is not intact.
 */
package com.zenreza.license.audit;

import com.zenreza.license.db.SqlDialect;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sql.DataSource;

public final class AuditVerifyClient implements AutoCloseable {

    private final AuditVerifier verifier;
    private final List<String> instanceIds;
    private final List<Consumer<Map<String, VerificationResult>>> listeners;
    private final ExecutorService executor;

    private volatile Map<String, VerificationResult> lastResults = Map.of();
    private volatile Instant lastRunAt;
    private volatile Exception lastError;

    private AuditVerifyClient(Builder builder) {
        // When both are set, dataSource wins; the dialect is only passed on that path, and the
        // JDBC path ignores it.
        this.verifier = builder.dataSource != null
                ? new AuditVerifier(builder.dataSource, builder.dialect)
                : new AuditVerifier(builder.jdbcUrl, builder.username, builder.password);
        this.instanceIds = List.copyOf(builder.instanceIds);
        this.listeners = List.copyOf(builder.listeners);
        // A single thread means background runs queue and execute one at a time. The daemon flag
        // keeps that thread from holding the JVM open.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "audit-verify");
            t.setDaemon(true);
            return t;
        });
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each call queues a separate run. A SQLException completes the future exceptionally, with the
     * exception wrapped in a RuntimeException.
     */
    public CompletableFuture<Map<String, VerificationResult>> runInBackground() {
        return CompletableFuture.supplyAsync(this::runOnce, executor);
    }

    /**
     * Returns false before the first successful run, because lastResults starts as an empty map.
     */
    public boolean isTampered() {
        return lastResults.values().stream().anyMatch(r -> !r.isIntact());
    }

    public Map<String, VerificationResult> getLastResults() {
        return lastResults;
    }

    public Optional<Instant> getLastRunAt() {
        return Optional.ofNullable(lastRunAt);
    }

    public Optional<Exception> getLastError() {
        return Optional.ofNullable(lastError);
    }

    /**
     * Runs on the caller's thread and waits for any background run in progress. A failure is
     * thrown to the caller, and lastError is not updated.
     */
    public Map<String, VerificationResult> verifyNow() throws SQLException {
        return doVerifyAndRecord();
    }

    @Override
    public void close() {
        // shutdown lets already queued runs finish. The wait is capped at 5 seconds, and an
        // interrupt restores the thread's flag instead of being lost.
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private Map<String, VerificationResult> runOnce() {
        try {
            return doVerifyAndRecord();
        } catch (SQLException e) {
            // The previous lastResults and lastRunAt are kept, so pollers see the last good data
            // plus this error.
            lastError = e;
            throw new RuntimeException(e);
        }
    }

    private synchronized Map<String, VerificationResult> doVerifyAndRecord() throws SQLException {
        Map<String, VerificationResult> results = doVerify();
        recordSuccess(results);
        return results;
    }

    private Map<String, VerificationResult> doVerify() throws SQLException {
        // With no ids configured, every chain is checked. Otherwise only the listed ids are
        // checked, in builder order, and a duplicate id gives a single map entry.
        if (instanceIds.isEmpty()) {
            return verifier.verifyAll();
        }
        Map<String, VerificationResult> results = new LinkedHashMap<>();
        for (String id : instanceIds) {
            results.put(id, verifier.verify(id));
        }
        return results;
    }

    private void recordSuccess(Map<String, VerificationResult> results) {
        this.lastResults = results;
        this.lastRunAt = Instant.now();
        this.lastError = null;
        // Listeners run inside the lock on the verifying thread. A listener that throws is
        // skipped, so the remaining listeners still receive the results.
        if (!listeners.isEmpty() && results.values().stream().anyMatch(r -> !r.isIntact())) {
            for (Consumer<Map<String, VerificationResult>> listener : listeners) {
                try {
                    listener.accept(results);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    public static final class Builder {
        private String jdbcUrl;
        private String username = "";
        private String password = "";
        private DataSource dataSource;
        private SqlDialect dialect = SqlDialect.POSTGRESQL;
        private final List<String> instanceIds = new ArrayList<>();
        private final List<Consumer<Map<String, VerificationResult>>> listeners = new ArrayList<>();

        private Builder() {}

        public Builder jdbcUrl(String jdbcUrl) {
            this.jdbcUrl = jdbcUrl;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder dialect(SqlDialect dialect) {
            this.dialect = dialect;
            return this;
        }

        public Builder instanceId(String instanceId) {
            this.instanceIds.add(instanceId);
            return this;
        }

        public Builder onTampered(Consumer<Map<String, VerificationResult>> listener) {
            this.listeners.add(listener);
            return this;
        }

        public AuditVerifyClient build() {
            // Requires a dataSource or a non-blank jdbcUrl; username and password default to empty
            // strings.
            if (dataSource == null && (jdbcUrl == null || jdbcUrl.isBlank())) {
                throw new IllegalStateException("Either jdbcUrl or dataSource must be provided");
            }
            return new AuditVerifyClient(this);
        }
    }
}
