package com.zenreza.license.enforcement;

import com.zenreza.license.LicenseAllocationException;
import com.zenreza.license.LicenseException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background service that keeps a pool allocation lease alive.
 *
 * <p>Runs a daemon thread that periodically sends a heartbeat for the lease,
 * either through a {@link PoolServerClient} or through an
 * {@link AllocationRepository}. Failed heartbeats are retried; if all
 * retries fail, an error is recorded. The main application thread
 * can check this error to determine that license checks should fail.</p>
 *
 * <p>The service stops itself after a heartbeat failure. The error
 * is stored in a volatile field and accompanied by a
 * {@code shutdownNow()} on the scheduler.</p>
 */
public final class HeartbeatService implements AutoCloseable {

    private final AllocationRepository repository;
    private final PoolServerClient serverClient;
    private final String grantId;
    private final String instanceId;
    private final ScheduledExecutorService scheduler;

    /**
     * Each beat makes up to 1 + 3 attempts with 5 s sleeps between them. A failing beat therefore
     * holds the single thread about 15 s plus call time before giving up.
     */
    private static final int HEARTBEAT_RETRIES = 3;
    private static final int HEARTBEAT_RETRY_INTERVAL_MS = 5000;

    private volatile LicenseAllocationException heartbeatError;

    /**
     * Creates and starts a heartbeat service with a database repository.
     *
     * @param repository      database repository for pool allocations
     * @param grantId         the grant whose pool allocation to keep alive
     * @param instanceId      this instance's unique identifier
     * @param intervalSeconds how often to send a heartbeat
     */
    HeartbeatService(AllocationRepository repository, String grantId,
                     String instanceId, int intervalSeconds) {
        this(repository, null, grantId, instanceId, intervalSeconds);
    }

    /**
     * Creates and starts a heartbeat service with a pool server client.
     *
     * @param serverClient    client to the pool server
     * @param grantId         the grant whose pool allocation to keep alive
     * @param instanceId      this instance's unique identifier
     * @param intervalSeconds how often to send a heartbeat
     */
    HeartbeatService(PoolServerClient serverClient, String grantId,
                     String instanceId, int intervalSeconds) {
        this(null, serverClient, grantId, instanceId, intervalSeconds);
    }

    private HeartbeatService(AllocationRepository repository, PoolServerClient serverClient,
                             String grantId, String instanceId, int intervalSeconds) {
        this.repository = repository;
        this.serverClient = serverClient;
        this.grantId = grantId;
        this.instanceId = instanceId;
        // Daemon thread, so a service that is never closed does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pool-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // The first beat fires one interval after construction, not at once. intervalSeconds must
        // be positive or scheduleAtFixedRate throws IllegalArgumentException. A slow beat delays
        // the next run instead of overlapping it.
        this.scheduler.scheduleAtFixedRate(
                this::beat, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Returns the heartbeat error, if any occurred. If non-null, the
     * lease could not be kept alive and license compliance should not
     * be advertised.
     */
    LicenseAllocationException getHeartbeatError() {
        return heartbeatError;
    }

    private void beat() {
        for (int attempt = 0; attempt <= HEARTBEAT_RETRIES; attempt++) {
            try {
                // Exactly one of serverClient and repository is non-null, as set by the two
                // package constructors.
                if (serverClient != null) {
                    serverClient.heartbeat(new PoolReleaseRequest(grantId, instanceId));
                } else {
                    repository.heartbeat(grantId, instanceId);
                }
                return;
            } catch (Exception e) {
                // On the last failed attempt, the error is stored before the scheduler stops, so
                // getHeartbeatError is non-null once beats cease.
                if (attempt == HEARTBEAT_RETRIES) {
                    heartbeatError = new LicenseAllocationException(
                            LicenseException.ErrorCode.POOL_HEARTBEAT_FAILED,
                            "Pool lease heartbeat failed for instance " + instanceId
                                    + ": " + e.getMessage(), e);
                    scheduler.shutdownNow();
                    return;
                }
                try {
                    Thread.sleep(HEARTBEAT_RETRY_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    // close() and the failure path both call shutdownNow, which interrupts a
                    // sleeping beat. The beat exits here without recording an error.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Stops the heartbeat scheduler. */
    @Override
    public void close() {
        // Does not clear heartbeatError, so an error recorded earlier stays readable.
        scheduler.shutdownNow();
    }
}
