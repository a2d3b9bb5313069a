package com.zenreza.license.checkin;

import com.zenreza.license.LicenseException;
import com.zenreza.license.audit.AuditChainStatus;
import com.zenreza.license.audit.SignedAuditService;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.jwt.Grant;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background service that polls the online grants and calls {@link CheckInService}
 * for each, triggering renewal for near-expiry grants. Uses a dedicated
 * {@link java.util.concurrent.ScheduledExecutorService}.
 *
 * <p>Near-expiry threshold: {@value #RENEWAL_WINDOW_DAYS} days before grant expiry.
 * Check interval: configurable.
 */
public final class RenewalService implements AutoCloseable {

    /** Attempt renewal this many days before the grant actually expires. */
    static final int RENEWAL_WINDOW_DAYS = 30;

    /** Rerun the chain verification on a grant at most once per this many days,
     *  so the full verification runs fortnightly rather than every poll tick. */
    static final int AUDIT_CHECK_COOLDOWN_DAYS = 14;

    private final GrantRepository grantRepository;
    private final CheckInService checkInService;
    private final SignedAuditService auditService;
    private final ScheduledExecutorService scheduler;

    /** Cached last poll results for the status endpoint. */
    private volatile Map<String, CheckInResult> lastResults = Map.of();

    /** Audit-chain integrity per grant from the last poll, filled on the bounded
     *  verification cycle. */
    private volatile Map<String, AuditChainStatus> lastAuditCheckResults = Map.of();

    /**
     * Constructs and starts the renewal poll loop.
     *
     * @param grantRepository    grant persistence
     * @param checkInService     check-in service for renewal calls
     * @param pollIntervalSeconds poll interval in seconds
     */
    public RenewalService(GrantRepository grantRepository,
                          CheckInService checkInService,
                          int pollIntervalSeconds) {
        this(grantRepository, checkInService, null, pollIntervalSeconds);
    }

    /**
     * Constructs and starts the renewal poll loop with optional audit chain
     * verification. When {@code auditService} is non-null, each poll runs
     * {@link SignedAuditService#isEveryAuditChainValid()} for grants whose
     * cooldown has expired and stores the result in {@link #getLastAuditCheckResults()}.
     *
     * @param grantRepository    grant persistence
     * @param checkInService     check-in service for renewal calls
     * @param auditService       audit service for chain verification (nullable)
     * @param pollIntervalSeconds poll interval in seconds
     */
    public RenewalService(GrantRepository grantRepository,
                          CheckInService checkInService,
                          SignedAuditService auditService,
                          int pollIntervalSeconds) {
        this.grantRepository = grantRepository;
        this.checkInService = checkInService;
        this.auditService = auditService;

        ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "license-renewal");
            // A daemon thread does not keep the JVM alive if close() is never called.
            t.setDaemon(true);
            return t;
        });
        // Initial delay 0 runs the first poll at once, and a period of 0 or less throws
        // IllegalArgumentException. With one thread, polls never overlap.
        sched.scheduleAtFixedRate(this::poll, 0, pollIntervalSeconds, TimeUnit.SECONDS);
        this.scheduler = sched;
    }

    /**
     * Returns the most recent check-in results, keyed by grant id.
     * Empty until the first poll completes.
     */
    public Map<String, CheckInResult> getLastResults() {
        return lastResults;
    }

    /**
     * Returns the audit-chain integrity results of the last poll, keyed by grant id.
     * Empty unless audit verification is configured and a grant's check was due.
     */
    public Map<String, AuditChainStatus> getLastAuditCheckResults() {
        return lastAuditCheckResults;
    }

    private void poll() {
        Map<String, CheckInResult> results = new ConcurrentHashMap<>();
        Map<String, AuditChainStatus> auditResults = new ConcurrentHashMap<>();
        try {
            List<Grant> grants = grantRepository.findAll();
            Instant now = Instant.now();

            for (Grant grant : grants) {
                // Offline grants are left out of the results entirely.
                if (!grant.isOnline()) continue;

                // toDays() truncates, so 30 days 23 hours counts as 30 and renews, while 31 days
                // does not. An already expired grant gives a negative count and also takes the
                // renewal path.
                boolean nearExpiry = Duration.between(now, grant.getExpiresAt()).toDays()
                        <= RENEWAL_WINDOW_DAYS;

                try {
                    CheckInResult result = nearExpiry
                            ? checkInService.performCheckInForRenewal(grant)
                            : checkInService.performCheckInIfNeeded(grant);
                    results.put(grant.getId(), result);
                    // A renewal is recorded for any result other than a network error, using the
                    // time after the call returns.
                    if (nearExpiry && !result.isNetworkError()) {
                        grantRepository.recordRenewal(grant.getId(), Instant.now());
                    }
                } catch (LicenseException e) {
                    // Only LicenseException is turned into a per-grant result, so the loop moves
                    // on to the next grant. Any other exception ends the whole poll.
                    results.put(grant.getId(), CheckInResult.networkError(
                            "Check-in failed: " + e.getMessage()));
                }

                // Runs whatever the check-in outcome, so a failed renewal does not skip
                // verification.
                runAuditCheckIfDue(grant, auditResults);
            }
        } catch (Exception e) {
            // Swallow all exceptions from the scheduled loop — the next interval will retry.
            return;
        } finally {
            // Runs even when the loop aborts, so a failed poll still replaces the previous
            // snapshot with whatever it gathered before the failure. The copies are immutable, so
            // callers cannot change the published maps.
            lastResults = Map.copyOf(results);
            lastAuditCheckResults = Map.copyOf(auditResults);
        }
    }

    /**
     * Runs a chain verification for this grant if audit verification is
     * configured and the cooldown has expired. Never throws — an audit-check
     * failure must not break renewal.
     */
    private void runAuditCheckIfDue(Grant grant, Map<String, AuditChainStatus> auditResults) {
        // Without an audit service, verification is off and the audit map stays empty.
        if (auditService == null) return;
        try {
            Duration cooldown = Duration.ofDays(AUDIT_CHECK_COOLDOWN_DAYS);
            // Claim the check first so only one verification runs per cooldown.
            if (grantRepository.tryClaimAuditCheck(grant.getId(), cooldown)) {
                AuditChainStatus status = auditService.isEveryAuditChainValid()
                        ? AuditChainStatus.VERIFIED
                        : AuditChainStatus.BROKEN;
                grantRepository.recordAuditCheckResult(grant.getId(), status);
                auditResults.put(grant.getId(), status);
            }
        } catch (Exception ignored) {
            // The grant should still renew.
        }
    }

    @Override
    public void close() {
        // Interrupts a poll already in progress and does not wait for it to finish.
        scheduler.shutdownNow();
    }
}
