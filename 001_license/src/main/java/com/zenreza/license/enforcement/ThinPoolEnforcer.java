package com.zenreza.license.enforcement;

import com.zenreza.license.LicenseAllocationException;
import com.zenreza.license.LicenseException;
import com.zenreza.license.LicenseResult;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.hardware.MacAddress;
import com.zenreza.license.jwt.Edition;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantLoader;
import com.zenreza.license.jwt.GrantMode;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.jwt.MeteringType;
import com.zenreza.license.security.SecurityConfig;
import com.zenreza.license.security.SecurityGuard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thin-client enforcer for pool grants, backed by the license server.
 *
 * <p>Grant issuance, allocation, release and transaction logging are delegated to the server.
 * {@code check()} fetches and verifies a pool grant, allocates capacity against it and, when the
 * result allows proceeding, re-checks on a 60-second fixed-rate schedule. {@code release()} and
 * {@code close()} give the allocation back. Locally only the instance identifier
 * ({@code macAddr-random}), the last grant and the last result are kept.
 */
public final class ThinPoolEnforcer implements LicenseEnforcer, AutoCloseable {

    private final PoolServerClient serverClient;
    private final GrantLoader grantLoader;
    private final GrantType grantType;
    private final MeteringType meteringType;
    private final Edition edition;
    private final Integer requestedCores;
    private final HardwareInfo hardwareInfo;
    private final String macAddress;
    private final String instanceId;
    private final String user;
    private final SecurityConfig securityConfig;

    /** Renewal interval in seconds. */
    private static final int RENEWAL_INTERVAL_SECONDS = 60;

    /** Number of buffered transactions that triggers an immediate flush. */
    static final int MAX_TRANSACTION_BATCH_SIZE = 50;

    /** How often the background worker flushes pending transactions to the server. */
    private static final int TRANSACTION_FLUSH_INTERVAL_SECONDS = 60;

    private volatile LicenseResult cachedResult;
    private volatile Grant cachedGrant;
    private volatile ScheduledExecutorService renewalScheduler;
    private volatile LicenseAllocationException renewalError;
    /**
     * Starts true, so release() and close() send nothing until a check() has returned a result
     * that can proceed.
     */
    private final AtomicBoolean released = new AtomicBoolean(true);

    /** A transaction pending flush. */
    private record PendingTransaction(String grantId, String programName, String userId) {}

    private final List<PendingTransaction> transactionBuffer = new ArrayList<>();
    private volatile ScheduledExecutorService transactionFlushScheduler;

    public ThinPoolEnforcer(
            String serverUrl,
            String serverUsername,
            String serverPassword,
            GrantType grantType,
            MeteringType meteringType,
            Edition edition,
            Integer requestedCores,
            HardwareInfo hardwareInfo,
            KeyStore keyStore,
            SecurityConfig securityConfig,
            String user) {
        this.serverClient = new PoolServerClient(serverUrl, serverUsername, serverPassword);
        this.grantLoader = new GrantLoader(keyStore);
        this.grantType = grantType;
        this.meteringType = meteringType;
        this.edition = edition;
        this.requestedCores = requestedCores;
        this.hardwareInfo = hardwareInfo;
        this.user = user;
        this.securityConfig = securityConfig;

        // A missing MAC or a failing lookup is not fatal. The MAC is then null in every request,
        // and the instance id starts with "unknown-mac".
        MacAddress mac = null;
        try {
            mac = hardwareInfo.getPrimaryMac();
        } catch (Exception ignored) {
            // Non-fatal: the instance id degrades gracefully when no MAC is available.
        }
        this.macAddress = (mac != null) ? mac.getAddress() : null;
        // The id is the normalized MAC, a dash, and 8 hex characters from a random UUID. Each new
        // enforcer gets its own id, so two on one host count as separate allocations.
        this.instanceId = ((macAddress != null) ? MacAddress.normalize(macAddress) : "unknown-mac")
                + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

        // This runs after all fields are set. If it throws, the shutdown hook below is never
        // registered.
        SecurityGuard.verifyClassIntegrity(ThinPoolEnforcer.class, securityConfig);
        // The hook keeps this enforcer reachable until JVM exit and releases the allocation if
        // close() was never called.
        Runtime.getRuntime().addShutdownHook(new Thread(this::releaseQuietly, "thin-pool-release-hook"));
    }

    @Override
    public LicenseResult check() throws LicenseException {
        // This also runs on the renewal thread, since renew() calls check().
        SecurityGuard.validateCallStack(securityConfig);

        // If a scheduled renewal failed asynchronously, surface it now and stop retrying.
        LicenseAllocationException renewalErr = renewalError;
        // The error is cleared before it is thrown, so each failed renewal is reported to exactly
        // one caller. The next check() then starts a fresh allocation.
        if (renewalErr != null) {
            renewalError = null;
            stopRenewal();
            throw renewalErr;
        }

        Grant grant = fetchAndVerifyGrant();

        if (grant.getMode() != GrantMode.POOL) {
            throw new LicenseException(
                    LicenseException.ErrorCode.CONFIGURATION_ERROR,
                    "Grant is not pool mode, use BoundEnforcer instead");
        }

        // TRANSACTIONS metering: no seat/core allocation, just verify the grant is valid.
        // Transactions are recorded separately via logTransaction().
        if (meteringType == MeteringType.TRANSACTIONS) {
            // No allocation is made on this path. Quotas are reported as 0, released is left
            // unchanged, and no renewal is started.
            PoolAllocationPolicy.Decision decision = PoolAllocationPolicy.evaluateExpiry(grant);
            LicenseResult result = switch (decision.verdict()) {
                case VALID -> LicenseResult.valid(0, 0, grant);
                case DEGRADED -> LicenseResult.degraded(0, 0, decision.reason(), grant);
                case REJECTED -> LicenseResult.rejected(decision.reason(), 0, grant);
            };
            this.cachedGrant = grant;
            this.cachedResult = result;
            return result;
        }

        Integer limit = null;
        if (grant.getQuotas() != null) {
            // The quota must be an Integer. A missing, zero or negative value rejects the grant as
            // misconfigured.
            limit = (Integer) grant.getQuotas().get("cores");
        }
        if (limit == null || limit <= 0) {
            throw new LicenseException(
                    LicenseException.ErrorCode.CONFIGURATION_ERROR,
                    "Pool grant has no cores quota defined");
        }

        int physicalCores = hardwareInfo.getPhysicalCoreCount();
        int cores = PoolAllocationPolicy.coresToAllocate(grantType, requestedCores, limit, physicalCores);
        int priceable = PoolAllocationPolicy.reportedCores(grantType, cores, physicalCores);

        // An expired grant that the policy rejects is answered without an allocation.
        if (grant.isExpired()) {
            PoolAllocationPolicy.Decision expiryDecision = PoolAllocationPolicy.evaluateExpiry(grant);
            if (expiryDecision.verdict() == PoolAllocationPolicy.Verdict.REJECTED) {
                LicenseResult rejected = LicenseResult.rejected(expiryDecision.reason(), priceable, grant);
                this.cachedResult = rejected;
                return rejected;
            }
        }

        ThinAllocateRequest request = new ThinAllocateRequest(grantType, grant.getId(),
                instanceId, macAddress, user, cores, limit, grant.isProductionEdition());
        ThinAllocateResponse response = serverClient.allocateThin(request);
        // The thrown exception leaves cachedGrant and cachedResult as they were.
        if (response.getOutcome() == ThinAllocateResponse.Outcome.ERROR) {
            // A server failure, not a license/capacity decision: surface it as an allocation
            // exception. All other outcomes fall through to the policy mapping below.
            throw new LicenseAllocationException(LicenseException.ErrorCode.POOL_ALLOCATION_FAILED,
                    "Thin pool server request failed: " + response.getMessage());
        }

        // Map the server outcome through the shared pool policy.
        PoolAllocationPolicy.Decision decision = PoolAllocationPolicy.evaluateOutcome(grant,
                response.toAllocationOutcome(), priceable, limit);
        LicenseResult result = switch (decision.verdict()) {
            case VALID -> LicenseResult.valid(limit, priceable, grant);
            case DEGRADED -> LicenseResult.degraded(limit, priceable, decision.reason(), grant);
            case REJECTED -> LicenseResult.rejected(decision.reason(), priceable, grant);
        };

        this.cachedGrant = grant;
        this.cachedResult = result;

        // released is cleared before renewal starts, so a release() from here on reaches the
        // server. A result that cannot proceed leaves both the flag and any running renewal
        // unchanged.
        if (result.canProceed()) {
            released.set(false);
            startRenewalIfNeeded();
        }

        return result;
    }

    /**
     * Requests a grant from the server, loads and signature-verifies it.
     */
    private Grant fetchAndVerifyGrant() throws LicenseException {
        ThinGrantRequest grantRequest = new ThinGrantRequest(grantType, meteringType, edition, macAddress);
        ThinGrantResponse grantResponse = serverClient.fetchGrant(grantRequest);

        String jwt = grantResponse.getJwt();
        if (jwt != null) {
            return grantLoader.load(jwt, false);
        } else if (grantResponse.getError() != null) {
            throw new LicenseException(LicenseException.ErrorCode.MISSING_GRANT, grantResponse.getError());
        } else {
            // No error message: report it as a server-side failure.
            throw new LicenseAllocationException(LicenseException.ErrorCode.POOL_ALLOCATION_FAILED,
                    "Thin pool server request failed: unable to fetch grant");
        }
    }

    /**
     * Resolves a grant for a maintenance operation, reusing the grant cached by a prior
     * {@link #check()} and fetching one (without allocating) only when none is cached yet.
     */
    private Grant resolveGrantForMaintenance() throws LicenseException {
        // A grant fetched here is cached but not allocated, so released stays true. The next
        // check() replaces it.
        Grant grant = cachedGrant;
        if (grant == null) {
            grant = fetchAndVerifyGrant();
            cachedGrant = grant;
        }
        return grant;
    }

    // -------------------------------------------------------------------------
    // Renewal lifecycle.
    // -------------------------------------------------------------------------

    private synchronized void startRenewalIfNeeded() {
        // Synchronized together with stopRenewal, so at most one renewal scheduler exists. The
        // first run comes one interval after the check() that just allocated.
        if (renewalScheduler != null) {
            return;
        }
        ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "thin-pool-renewal");
            t.setDaemon(true);
            return t;
        });
        // The executor is single-threaded, so a check() that runs past 60 s delays the next run.
        // Two runs never overlap.
        sched.scheduleAtFixedRate(this::renew, RENEWAL_INTERVAL_SECONDS, RENEWAL_INTERVAL_SECONDS, TimeUnit.SECONDS);
        renewalScheduler = sched;
    }

    private void renew() {
        try {
            // Re-check to refresh the allocation on the server.
            check();
        } catch (Exception e) {
            // Any other failure is wrapped, so check() only ever rethrows a
            // LicenseAllocationException.
            renewalError = (e instanceof LicenseAllocationException lae) ? lae
                    : new LicenseAllocationException(LicenseException.ErrorCode.POOL_ALLOCATION_FAILED,
                            "Thin pool renewal failed: " + e.getMessage(), e);
            // The renewal thread shuts down its own scheduler. The error waits for the next caller
            // of check().
            stopRenewal();
        }
    }

    private synchronized void stopRenewal() {
        ScheduledExecutorService sched = renewalScheduler;
        if (sched != null) {
            sched.shutdownNow();
        }
        // Clearing the field lets a later successful check() start a new scheduler.
        renewalScheduler = null;
    }

    @Override
    public LicenseResult getCachedResult() {
        return cachedResult;
    }

    public Edition getResolvedEdition() {
        Grant grant = cachedGrant;
        if (grant != null && grant.getEdition() != null) {
            try {
                // The match is case-insensitive. A name that is not an Edition constant returns
                // null instead of throwing.
                return Edition.valueOf(grant.getEdition().toUpperCase());
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void release() {
        // As in close(), renewal stops first so it cannot allocate again after the release.
        stopRenewal();
        // One-shot guard: release the allocation only once.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        Grant grant = cachedGrant;
        if (grant == null) {
            return;
        }
        // released is already true here. If this call throws, a later release() will not retry it.
        serverClient.releaseThin(new ThinReleaseRequest(grant.getId(), instanceId,
                grant.isProductionEdition()));
    }

    /**
     * Buffers a transaction for asynchronous batch delivery to the server. The transaction is
     * written to an in-memory buffer and flushed periodically by a background worker. If the
     * buffer reaches {@link #MAX_TRANSACTION_BATCH_SIZE} before the next scheduled flush, the
     * buffer is flushed immediately.
     *
     * @return {@code true} if the transaction was buffered, {@code false} if the current grant
     *     is not a production edition.
     */
    public boolean logTransaction(String programName, String user) throws LicenseException {
        // When check() has not run yet, this makes a network fetch of the grant.
        Grant grant = resolveGrantForMaintenance();

        if (!grant.isProductionEdition()) {
            return false;
        }

        boolean bufferFull;
        synchronized (transactionBuffer) {
            // The grant id is captured now. Buffered entries stay under this grant even if a later
            // check() caches a different one.
            transactionBuffer.add(new PendingTransaction(grant.getId(), programName,
                    user != null ? user : this.user));
            bufferFull = transactionBuffer.size() >= MAX_TRANSACTION_BATCH_SIZE;
        }

        // The worker starts on the first logged transaction, so its first flush is 60 s after
        // that.
        startTransactionFlushIfNeeded();

        // The flush runs on the caller's thread, outside the buffer lock. If another thread has
        // already drained the buffer, it returns at once.
        if (bufferFull) {
            flushTransactions();
        }
        return true;
    }

    private synchronized void startTransactionFlushIfNeeded() {
        if (transactionFlushScheduler != null) {
            return;
        }
        ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "thin-pool-transaction-flush");
            t.setDaemon(true);
            return t;
        });
        sched.scheduleAtFixedRate(this::flushTransactions, TRANSACTION_FLUSH_INTERVAL_SECONDS,
                TRANSACTION_FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
        this.transactionFlushScheduler = sched;
    }

    void flushTransactions() {
        List<PendingTransaction> toFlush;
        synchronized (transactionBuffer) {
            if (transactionBuffer.isEmpty()) {
                return;
            }
            // The buffer is copied and cleared under the lock, and sending happens outside it, so
            // callers of logTransaction never wait on the server. A failed batch is not put back.
            toFlush = new ArrayList<>(transactionBuffer);
            transactionBuffer.clear();
        }

        // Insertion order is kept, and there is one request per grant id. For example, entries for
        // A, B, A become two requests: A with 2 entries, then B with 1.
        Map<String, List<ThinTransactionBatchRequest.Entry>> byGrant = new LinkedHashMap<>();
        for (PendingTransaction t : toFlush) {
            byGrant.computeIfAbsent(t.grantId(), g -> new ArrayList<>())
                    .add(new ThinTransactionBatchRequest.Entry(t.programName(), t.userId()));
        }

        for (Map.Entry<String, List<ThinTransactionBatchRequest.Entry>> e : byGrant.entrySet()) {
            try {
                serverClient.transactionBatchThin(
                        new ThinTransactionBatchRequest(e.getKey(), e.getValue()));
            } catch (Exception ignored) {
                // Best-effort delivery: failures must not break the host app.
            }
        }
    }

    @Override
    public List<AllocationRepository.ExpiredAllocation> cleanExpiredAllocations() throws LicenseException {
        Grant grant = resolveGrantForMaintenance();
        ThinAllocationListResponse response = serverClient.cleanExpiredThin(
                new ThinCleanExpiredRequest(grant.getId()));
        // An error reply becomes an exception instead of an empty list.
        if (response.isError()) {
            throw new LicenseException(LicenseException.ErrorCode.POOL_ALLOCATION_FAILED, response.getError());
        }
        return response.getReleased();
    }

    @Override
    public List<AllocationRepository.ExpiredAllocation> releaseByProcessId(long processId) throws LicenseException {
        Grant grant = resolveGrantForMaintenance();
        ThinAllocationListResponse response = serverClient.releaseByProcessThin(
                new ThinReleaseByProcessRequest(grant.getId(), processId));
        if (response.isError()) {
            throw new LicenseException(LicenseException.ErrorCode.POOL_ALLOCATION_FAILED, response.getError());
        }
        return response.getReleased();
    }

    /**
     * Releases the thin-server allocation and stops the renewal timer and transaction flush worker.
     * Flushes any buffered transactions before shutting down.
     */
    @Override
    public void close() {
        // Renewal is stopped first so no new check() re-allocates after the release below. The
        // worker is stopped before the final flush, so that flush runs on the caller's thread.
        stopRenewal();
        stopTransactionFlush();
        // This is the last chance to send buffered transactions. Anything logged after it stays
        // unsent until another flush.
        flushTransactions();
        releaseQuietly();
    }

    private synchronized void stopTransactionFlush() {
        ScheduledExecutorService sched = transactionFlushScheduler;
        if (sched != null) {
            sched.shutdownNow();
        }
        transactionFlushScheduler = null;
    }

    private void releaseQuietly() {
        try {
            release();
        } catch (Exception ignored) {
            // Shutdown paths must not throw.
        }
    }
}
