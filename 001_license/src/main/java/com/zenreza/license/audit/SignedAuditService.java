/*
 * Stamps audit events into a per-instance SHA-256 hash chain and writes them to the repository in
 * batches. log assigns the next sequence number, links to the previous hash and buffers the event
 * under the object lock. flush drains that buffer on a daemon timer, on close or on request, and
 * writes outside the lock. The chain head starts from the repository's stored state, or from
 * GENESIS_HASH when there is none. On a failed write, the batch and everything logged after it are
 * renumbered against the stored head. With no repository, events are still stamped, but each flush
 * discards them.
 */
package com.zenreza.license.audit;

import com.zenreza.license.jwt.GrantType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class SignedAuditService implements AutoCloseable {

    /**
     * Made of 64 characters, the same length as the hex SHA-256 digest computeHash produces, so
     * the first event links to a value of the normal hash width.
     */
    static final String GENESIS_HASH = "0".repeat(64);

    private final AuditRepository repository;
    private final String instanceId;
    private final String macAddress;
    private final GrantType grantType;
    private final String defaultUser;
    private final AuditLevel level;
    private final ScheduledExecutorService scheduler;

    /**
     * One retry, which means two write attempts per flush.
     */
    private static final int FLUSH_RETRIES = 1;

    private final List<AuditEvent> buffer = new ArrayList<>();
    /**
     * sequenceNum, lastHash and buffer are guarded by this object's monitor.
     */
    private long sequenceNum;
    private String lastHash;

    private long droppedDuplicateLogCount;

    public static SignedAuditService create(AuditConfig config, String instanceId) {
        return create(config, instanceId, null, null, null);
    }

    public static SignedAuditService create(AuditConfig config, String instanceId,
            String macAddress, GrantType grantType, String defaultUser) {
        // A missing or disabled config still gives a working service with no repository, so
        // callers can log unconditionally.
        if (config == null || !config.isEnabled()) {
            return new SignedAuditService(null, instanceId, AuditConfig.DEFAULT_FLUSH_INTERVAL_SECONDS,
                    macAddress, grantType, defaultUser, AuditLevel.ALL);
        }
        AuditRepository repo = config.getDataSource() != null
                ? new AuditRepository(config.getDataSource(), config.getDialect())
                : new AuditRepository(config.getJdbcUrl(), config.getUsername(), config.getPassword());
        return new SignedAuditService(repo, instanceId, config.getFlushIntervalSeconds(),
                macAddress, grantType, defaultUser, config.getLevel());
    }

    SignedAuditService(AuditRepository repository, String instanceId, int flushIntervalSeconds) {
        this(repository, instanceId, flushIntervalSeconds, null, null, null);
    }

    SignedAuditService(AuditRepository repository, String instanceId, int flushIntervalSeconds,
            String macAddress, GrantType grantType, String defaultUser) {
        this(repository, instanceId, flushIntervalSeconds, macAddress, grantType, defaultUser, AuditLevel.ALL);
    }

    SignedAuditService(AuditRepository repository, String instanceId, int flushIntervalSeconds,
            String macAddress, GrantType grantType, String defaultUser, AuditLevel level) {
        this.repository = repository;
        this.instanceId = instanceId;
        this.macAddress = macAddress;
        this.grantType = grantType;
        this.defaultUser = defaultUser;
        this.level = level != null ? level : AuditLevel.ALL;
        if (repository != null) {
            try {
                repository.loadChainState(instanceId).ifPresentOrElse(state -> {
                    this.sequenceNum = state.sequenceNum();
                    this.lastHash = state.lastHash();
                }, () -> {
                    this.sequenceNum = 0L;
                    this.lastHash = GENESIS_HASH;
                });
            } catch (SQLException e) {
                this.sequenceNum = 0L;
                this.lastHash = GENESIS_HASH;
            }
        } else {
            this.sequenceNum = 0L;
            this.lastHash = GENESIS_HASH;
        }

        ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "audit-flush");
            t.setDaemon(true);
            return t;
        });
        // The first flush happens one interval after construction. A non-positive interval makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        sched.scheduleAtFixedRate(this::flush, flushIntervalSeconds, flushIntervalSeconds, TimeUnit.SECONDS);
        scheduler = sched;
    }

    public synchronized void log(AuditEvent event) {
        // Every event passes this dedupe check first, so an event dropped by ERRORS_ONLY below is
        // still marked logged and is never counted twice.
        if (!event.markLogged()) {
            droppedDuplicateLogCount++;
            return;
        }
        // A filtered event returns before sequenceNum is incremented, which leaves no sequence
        // gap.
        if (!event.getEventType().isError() && level == AuditLevel.ERRORS_ONLY) {
            return;
        }

        sequenceNum++;
        event.instanceId = instanceId;
        event.macAddress = macAddress;
        event.grantType = grantType;
        if (event.user == null) {
            event.user = defaultUser;
        }
        event.sequenceNum = sequenceNum;
        event.previousHash = lastHash;
        // A preset createdAt is kept. The hash uses it in epoch milliseconds, so sub-millisecond
        // precision has no effect.
        event.createdAt = event.createdAt != null ? event.createdAt : Instant.now();
        event.hash = computeHash(event);
        // Advancing the head at log time lets the next event link to this one before either is
        // written.
        lastHash = event.hash;

        buffer.add(event);
    }

    @Override
    public void close() {
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // The last flush runs on the caller's thread after the timer stops, so events buffered
        // since the last tick are still written.
        flush();
    }

    synchronized long getDroppedDuplicateLogCount() { return droppedDuplicateLogCount; }

    public long countTransactionEvents(String grantId) {
        // Zero is returned with no repository, for a null grant, or when the query fails, so zero
        // does not prove there were no events.
        if (repository == null || grantId == null) return 0;
        try {
            return repository.countByGrantAndType(grantId, AuditEventType.TRANSACTION_EXECUTED);
        } catch (SQLException e) {
            return 0;
        }
    }

    public long countQuotaExceededEvents(String grantId) {
        if (repository == null || grantId == null) return 0;
        try {
            return repository.countByGrantAndType(grantId, AuditEventType.QUOTA_EXCEEDED);
        } catch (SQLException e) {
            return 0;
        }
    }

    public boolean isEveryAuditChainValid() {
        if (repository == null) return false;
        // Flushes first so that events still buffered are included in the check. Any SQL failure
        // counts as invalid.
        flush();
        try {
            return new AuditVerifier(repository).verifyAll().values().stream()
                    .allMatch(VerificationResult::isIntact);
        } catch (SQLException e) {
            return false;
        }
    }

    public void flushNow() {
        flush();
    }

    void flush() {
        List<AuditEvent> toFlush;
        synchronized (this) {
            // The buffer is copied and cleared under the lock. The database write happens outside
            // it, so log is not blocked by I/O.
            if (buffer.isEmpty()) return;
            toFlush = new ArrayList<>(buffer);
            buffer.clear();
        }
        if (repository == null) return;

        // On failure, re-stamp against the stored chain and retry; after the last attempt, put the events back.
        for (int attempt = 0; attempt <= FLUSH_RETRIES; attempt++) {
            try {
                repository.batchInsert(toFlush);
                return;
            } catch (SQLException e) {
                // Example: attempt 0 fails and the batch is restamped, then attempt 1 fails and
                // the batch goes back to the front of the buffer, ahead of newer events, for the
                // next flush.
                if (attempt < FLUSH_RETRIES) {
                    resyncAndRestamp(toFlush);
                } else {
                    synchronized (this) {
                        buffer.addAll(0, toFlush);
                    }
                }
            }
        }
    }

    /**
     * Renumbers the batch from the stored chain head so it links to what the repository actually
     * holds, followed by the events logged since it was drained, then moves the in-memory head to
     * the end. If loading fails, the events keep their old stamps.
     */
    private void resyncAndRestamp(List<AuditEvent> events) {
        try {
            Optional<AuditRepository.ChainState> state = repository.loadChainState(instanceId);
            // With no stored state, renumbering starts from 0 and the genesis hash, as in a fresh
            // chain.
            long seq = state.map(AuditRepository.ChainState::sequenceNum).orElse(0L);
            String hash = state.map(AuditRepository.ChainState::lastHash).orElse(GENESIS_HASH);
            List<AuditEvent> chain = new ArrayList<>(events);
            // The lock must cover both adding the buffered events and moving the head, otherwise
            // an event logged in between would link to a hash that is about to change.
            synchronized (this) {
                chain.addAll(buffer);
                for (AuditEvent e : chain) {
                    seq++;
                    e.sequenceNum = seq;
                    e.previousHash = hash;
                    e.hash = computeHash(e);
                    hash = e.hash;
                }
                sequenceNum = seq;
                lastHash = hash;
            }
        } catch (SQLException ignored) {
        }
    }

    private static String computeHash(AuditEvent e) {
        return computeHash(e.getInstanceId(), e.getMacAddress(), e.getGrantType(), e.getSequenceNum(),
                e.getEventType(), e.getGrantId(), e.getResourceType(), e.getResourceAmount(), e.getUser(), e.getDetail(),
                e.typeSpecificHashContent(), e.getPreviousHash(), e.getCreatedAt());
    }

    static String computeHash(String instanceId, String macAddress, GrantType grantType,
            long sequenceNum, AuditEventType eventType, String grantId, String resourceType,
            Long resourceAmount, String user, String detail, String typeSpecificContent,
            String previousHash, Instant createdAt) {
        // Fields are joined with "|", and null values become empty strings. The subclass segment
        // brings its own leading separator, so it sits between detail and the previous hash.
        String content = instanceId + "|" + nullToEmpty(macAddress) + "|"
                + (grantType != null ? grantType.name() : "") + "|"
                + sequenceNum + "|" + eventType.name() + "|" + nullToEmpty(grantId)
                + "|" + nullToEmpty(resourceType) + "|" + nullToEmpty(resourceAmount)
                + "|" + nullToEmpty(user) + "|" + nullToEmpty(detail) + typeSpecificContent
                + "|" + previousHash + "|" + createdAt.toEpochMilli();
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, so 32 bytes give a 64-character
                // string.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 not available", ex);
        }
    }

    private static String nullToEmpty(Object o) {
        return o == null ? "" : o.toString();
    }
}
