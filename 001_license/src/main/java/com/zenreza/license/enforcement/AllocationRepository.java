package com.zenreza.license.enforcement;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.JdbiException;

/**
 * Manages core allocations within a grant's pool.
 *
 * <p>Quota-checked allocation, reclaiming of expired allocations and release by process id
 * serialise per grant with a {@code SELECT … FOR UPDATE NOWAIT} lock on the grant's
 * {@code pool_locks} row. Lock contention is retried with jittered backoff before the
 * {@link SQLException} is passed to the caller.</p>
 */
public class AllocationRepository {

    /**
     * Every query filters on this resource type, so rows of other types are never read or changed.
     */
    private static final String RESOURCE_CORES = "cores";

    public static final String BORROW_INSTANCE_PREFIX = "license-borrow-";

    /**
     * Only ALLOCATED_OVER_QUOTA and QUOTA_EXCEEDED carry a non-zero usedAtDecision.
     */
    public enum AllocationOutcome {
        ALLOCATED,
        RENEWED,
        /**
         * Best-effort production allocation: row was inserted but the pool usage exceeds the limit.
         */
        ALLOCATED_OVER_QUOTA,
        QUOTA_EXCEEDED
    }

    /**
     * Used both for reclaimed leases and for released allocations.
     */
    public record ExpiredAllocation(String instanceId, int cores) {}

    public record AllocationResult(
        AllocationOutcome outcome,
        List<ExpiredAllocation> expired,
        /** Non-zero only for QUOTA_EXCEEDED and ALLOCATED_OVER_QUOTA: the total cores used at the time of the decision. */
        int usedAtDecision
    ) {}

    private final Jdbi jdbi;
    private final int leaseTtlSeconds;

    /**
     * Grant IDs whose {@code pool_locks} row is known to exist, so
     * {@link #ensureLockRowExists} only attempts the INSERT once per grant.
     */
    private final java.util.Set<String> knownLockRows = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Constructor accepting a pre-built {@link DataSource}.
     *
     * @param ds connection pool
     * @param leaseTtlSeconds lease TTL in seconds
     */
    public AllocationRepository(DataSource ds, int leaseTtlSeconds) {
        this.jdbi = Jdbi.create(ds);
        this.leaseTtlSeconds = leaseTtlSeconds;
    }

    /**
     * Constructor connecting by JDBC URL and credentials.
     *
     * @param url JDBC URL
     * @param username DB username
     * @param password DB password
     * @param leaseTtlSeconds lease TTL in seconds
     */
    public AllocationRepository(String url, String username, String password, int leaseTtlSeconds) {
        // A null username or password becomes an empty string before it reaches Jdbi.
        this.jdbi = Jdbi.create(url, username != null ? username : "", password != null ? password : "");
        this.leaseTtlSeconds = leaseTtlSeconds;
    }

    /**
     * Attempt allocation for a workstation or server instance.
     *
     * @param grantId the grant id
     * @param instanceId the application instance id
     * @param cores cores to allocate (1 for workstation, N for server)
     * @param limit maximum allowed cores for the grant
     * @return the allocation outcome — always check {@link AllocationResult#outcome()}
     */
    public AllocationResult allocate(String grantId, String instanceId, int cores, int limit)
            throws SQLException {
        return allocate(grantId, instanceId, null, null, cores, limit);
    }

    /**
     * Attempt allocation using MAC address for deduplication of virtual machines.
     *
     * @param grantId the grant id
     * @param instanceId the application instance id
     * @param macAddress the normalized MAC address (null if unknown)
     * @param cores cores to allocate (1 for workstation, N for server)
     * @param limit maximum allowed cores for the grant
     * @return the allocation outcome — always check {@link AllocationResult#outcome()}
     */
    public AllocationResult allocate(String grantId, String instanceId, String macAddress, int cores, int limit)
            throws SQLException {
        return allocate(grantId, instanceId, macAddress, null, cores, limit);
    }

    /**
     * Attempt allocation with all identification fields.
     *
     * <p>Renewal by {@code instance_id} is the hot path; no lock is required. For new slots,
     * the grant's {@code pool_locks} row is locked inside a transaction and the current usage
     * is counted:</p>
     * <ul>
     *   <li><b>MAC known</b> — sum of the highest resource_amount per unique MAC.</li>
     *   <li><b>MAC unknown</b> — {@code SUM(resource_amount)}.</li>
     * </ul>
     *
     * <p><b>Quota semantics:</b> once the counted usage exceeds the limit, new slots are denied.
     * Renewals for existing live slots succeed regardless of current utilisation.</p>
     *
     * @param grantId the grant id
     * @param instanceId the application instance id (for upsert logic)
     * @param macAddress the normalized MAC address (null if unknown; for deduplication)
     * @param cores cores to allocate (1 for workstation, N for server)
     * @param limit maximum allowed cores for the grant
     * @return the allocation outcome and any reclaimed expired allocations
     */
    public AllocationResult allocate(String grantId, String instanceId, String macAddress, String userId, int cores, int limit)
            throws SQLException {
        return allocate(grantId, instanceId, macAddress, userId, cores, limit, false);
    }

    /**
     * Allocate with optional best-effort mode for production deployments.
     *
     * @param forceIfProduction if true, allocate even if the limit is exceeded (best-effort mode)
     */
    public AllocationResult allocate(String grantId, String instanceId, String macAddress, String userId,
            int cores, int limit, boolean forceIfProduction) throws SQLException {
        return allocate(grantId, instanceId, macAddress, userId, cores, limit, forceIfProduction,
                java.time.Duration.ofSeconds(leaseTtlSeconds));
    }

    /**
     * Lease-aware allocate variant: the new or renewed row expires at
     * {@code now + leaseDuration} instead of the default lease TTL.
     */
    public AllocationResult checkout(String grantId, String instanceId, int cores, int limit,
            java.time.Duration leaseDuration) throws SQLException {
        // Neither checkout variant takes a user id or best-effort mode; both always go through the
        // locked path.
        return allocate(grantId, instanceId, null, null, cores, limit, false, leaseDuration);
    }

    /** Lease-aware checkout with MAC binding. See {@link #checkout(String, String, int, int, java.time.Duration)}. */
    public AllocationResult checkout(String grantId, String instanceId, String macAddress,
            int cores, int limit, java.time.Duration leaseDuration) throws SQLException {
        return allocate(grantId, instanceId, macAddress, null, cores, limit, false, leaseDuration);
    }

    /**
     * Every public allocate and checkout overload ends up here. The lock row has to exist before
     * any FOR UPDATE can lock it.
     */
    private AllocationResult allocate(String grantId, String instanceId, String macAddress, String userId,
            int cores, int limit, boolean forceIfProduction,
            java.time.Duration leaseDuration) throws SQLException {
        // Ensure the pool_locks row exists before any transaction locks it.
        ensureLockRowExists(grantId);

        // Best-effort mode: no lock and no quota denial; retried once on a unique violation.
        if (forceIfProduction) {
            try {
                return runTransaction("Pool allocation failed",
                    h -> doAllocateProduction(h, grantId, instanceId, macAddress, userId, cores, limit, leaseDuration));
            } catch (SQLException e) {
                // Only a unique violation earns one more attempt, in a fresh transaction. A second
                // violation, or any other error, goes to the caller. This path never waits on the
                // pool lock, so it has no lock-contention retry.
                if (!isUniqueViolation(e)) throw e;
                return runTransaction("Pool allocation failed",
                    h -> doAllocateProduction(h, grantId, instanceId, macAddress, userId, cores, limit, leaseDuration));
            }
        }

        // Fast path: attempt UPDATE-by-instance_id before acquiring the FOR UPDATE lock.
        // If a live row already exists for this instance, renew in-place — no lock needed.
        if (tryRenewFast(grantId, instanceId, macAddress, userId, leaseDuration)) {
            // The fast path skips reclaiming, so a renewal never reports expired rows.
            return new AllocationResult(AllocationOutcome.RENEWED, List.of(), 0);
        }

        // Slow path: reclaim expired + new-slot insert under FOR UPDATE NOWAIT.
        // withLockRetry handles lock contention from another transaction
        // holding the same grant's FOR UPDATE.
        return withLockRetry(() -> runTransaction("Pool allocation failed",
            h -> doAllocateChecked(h, grantId, instanceId, macAddress, userId, cores, limit, leaseDuration)));
    }

    /**
     * Attempts to renew an existing live allocation by {@code instance_id} without
     * acquiring any lock. Returns true if a live row was updated; false means the
     * caller must proceed to the full allocate path.
     */
    private boolean tryRenewFast(String grantId, String instanceId, String macAddress, String userId,
            java.time.Duration leaseDuration) throws SQLException {
        try {
            return jdbi.withHandle(h -> tryRenew(h, grantId, instanceId, macAddress, userId,
                    Timestamp.from(Instant.now()),
                    Timestamp.from(Instant.now().plus(leaseDuration))));
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            // The cause is unwrapped so callers see the driver's SQLSTATE.
            if (cause instanceof SQLException sq) throw sq;
            throw new SQLException("Pool allocation failed: " + e.getMessage(), e);
        }
    }

    /**
     * New-slot insert in best-effort mode (production deployments). The row is inserted
     * regardless of the limit, and the pool_locks row lock is not acquired.
     */
    private AllocationResult doAllocateProduction(Handle h, String grantId, String instanceId,
            String macAddress, String userId, int cores, int limit,
            java.time.Duration leaseDuration) {
        RenewOrExpired step = renewOrCaptureExpired(h, grantId, instanceId, macAddress, userId, cores, leaseDuration);
        // A renewal inside the transaction also returns no expired rows and inserts nothing.
        if (step.renewed()) return new AllocationResult(AllocationOutcome.RENEWED, List.of(), 0);
        insertAllocationRow(h, grantId, instanceId, macAddress, userId, cores, step.now(), step.leaseExp());
        // Auxiliary pool_usage write for audit; keeps the peak cores per group key.
        recordUsageForAudit(h, grantId, macAddress, instanceId, cores);
        // ALLOCATED_OVER_QUOTA and ALLOCATED both insert a row; the distinction lets callers
        // report OVER_LIMIT status with useful context.
        int used = totalUsage(h, grantId);
        // This reads the pool_usage peaks rather than live allocations, and it already includes
        // the entry just recorded above.
        AllocationOutcome outcome = used > limit ? AllocationOutcome.ALLOCATED_OVER_QUOTA : AllocationOutcome.ALLOCATED;
        return new AllocationResult(outcome, step.expired(),
                outcome == AllocationOutcome.ALLOCATED_OVER_QUOTA ? used : 0);
    }

    /**
     * Fallthrough allocation: acquires {@code FOR UPDATE NOWAIT} on the grant's
     * {@code pool_locks} row, renews or drops the row for the same {@code instance_id},
     * reclaims expired allocations, then performs a full-table quota aggregate.
     */
    private AllocationResult doAllocateChecked(Handle h, String grantId, String instanceId,
            String macAddress, String userId, int cores, int limit,
            java.time.Duration leaseDuration) {
        // Acquire per-grant row lock. Acts as a serialising barrier: only one transaction
        // per grant can be inside this critical section at a time.
        h.createQuery(
                "SELECT 1 FROM pool_locks WHERE grant_id = :g AND resource_type = :r FOR UPDATE NOWAIT")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .mapTo(Integer.class)
            .findFirst();

        RenewOrExpired step = renewOrCaptureExpired(h, grantId, instanceId, macAddress, userId, cores, leaseDuration);
        if (step.renewed()) return new AllocationResult(AllocationOutcome.RENEWED, List.of(), 0);

        // With a MAC, usage is the largest amount per MAC, and rows with a null MAC are left out.
        // With MAC A holding 4 and 2 and MAC B holding 8, used is 12. Without a MAC, the plain sum
        // over the same rows would be 14.
        int used = macAddress != null
            ? countGroupedByMac(h, grantId, step.now())
            : countSum(h, grantId, step.now());
        // The check compares usage before this slot is added and ignores the requested cores. With
        // limit 10, used 10 and cores 4 the slot is still granted, leaving 14 live. Only a
        // strictly greater usage denies.
        if (used > limit) {
            // Returning normally commits the transaction, so the expired rows deleted in
            // renewOrCaptureExpired stay deleted even when the new slot is denied.
            return new AllocationResult(AllocationOutcome.QUOTA_EXCEEDED, step.expired(), used);
        }
        insertAllocationRow(h, grantId, instanceId, macAddress, userId, cores, step.now(), step.leaseExp());
        // ALLOCATED always carries usedAtDecision 0.
        return new AllocationResult(AllocationOutcome.ALLOCATED, step.expired(), 0);
    }

    /** Carrier for the result of {@link #renewOrCaptureExpired}. */
    private record RenewOrExpired(boolean renewed,
                                  List<ExpiredAllocation> expired,
                                  Timestamp now,
                                  Timestamp leaseExp) {}

    /** Operation that may throw {@link SQLException}, used by {@link #withLockRetry}. */
    @FunctionalInterface
    private interface SqlOperation<T> {
        T run() throws SQLException;
    }

    /**
     * Attempts an in-place renewal of a live row for the same
     * {@code (grant_id, instance_id, resource_type)}. Returns {@code true}
     * if a row was renewed; {@code false} if the slot either does not
     * exist or has already expired (caller should fall through to
     * insert path).
     */
    private boolean tryRenew(Handle h, String grantId, String instanceId,
                             String macAddress, String userId, Timestamp now, Timestamp leaseExp) {
        // Renewal rewrites process_id to the current JVM's pid, so releaseByProcessId follows
        // whichever process renewed last.
        long pid = ProcessHandle.current().pid();
        int rows = h.createUpdate(
                "UPDATE allocations " +
                "SET last_seen = :now, lease_expires = :exp, mac_address = :mac, user_id = :uid, process_id = :pid " +
                "WHERE grant_id = :g AND instance_id = :i AND resource_type = :r AND lease_expires > :now")
            .bind("now", now)
            .bind("exp", leaseExp)
            .bind("mac", macAddress)
            .bind("uid", userId)
            .bind("pid", pid)
            .bind("g", grantId)
            .bind("i", instanceId)
            .bind("r", RESOURCE_CORES)
            .execute();
        // False covers both a missing row and a row whose lease is already over at now.
        return rows > 0;
    }

    /**
     * Shared renewal-then-expire-reclaim helper used by the allocate variants.
     * Tries an in-place renewal for {@code instanceId} first; otherwise deletes any
     * prior row for that instance, captures the {@code instance_id} +
     * {@code resource_amount} pairs of the grant's other expired rows so callers can
     * surface them, and deletes those expired rows.
     */
    private RenewOrExpired renewOrCaptureExpired(Handle h, String grantId, String instanceId,
                                                  String macAddress, String userId, int cores,
                                                  java.time.Duration leaseDuration) {
        // All lease comparisons in this call use this single now, so the renew, capture and delete
        // agree on what has expired.
        Timestamp now = Timestamp.from(Instant.now());
        Timestamp leaseExp = Timestamp.from(Instant.now().plus(leaseDuration));

        if (tryRenew(h, grantId, instanceId, macAddress, userId, now, leaseExp)) {
            return new RenewOrExpired(true, List.of(), now, leaseExp);
        }

        // Drop any prior row for this exact slot before the insert.
        h.createUpdate(
                "DELETE FROM allocations " +
                "WHERE grant_id = :g AND instance_id = :i AND resource_type = :r")
            .bind("g", grantId)
            .bind("i", instanceId)
            .bind("r", RESOURCE_CORES)
            .execute();

        // Capture expired rows BEFORE deleting them so their instance IDs can be surfaced.
        List<ExpiredAllocation> expired = h.createQuery(
                "SELECT instance_id, resource_amount FROM allocations " +
                "WHERE grant_id = :g AND resource_type = :r AND lease_expires <= :now")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .bind("now", now)
            .map((rs, ctx) -> new ExpiredAllocation(rs.getString(1), rs.getInt(2)))
            .list();

        // Uses the same now as the capture query, so the rows deleted are the rows just reported.
        h.createUpdate(
                "DELETE FROM allocations " +
                "WHERE grant_id = :g AND resource_type = :r AND lease_expires <= :now")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .bind("now", now)
            .execute();

        return new RenewOrExpired(false, expired, now, leaseExp);
    }

    private void insertAllocationRow(Handle h, String grantId, String instanceId,
                                      String macAddress, String userId,
                                      int cores, Timestamp now, Timestamp leaseExp) {
        h.createUpdate(
                "INSERT INTO allocations " +
                "(id, grant_id, instance_id, resource_type, resource_amount, " +
                " first_seen, last_seen, lease_expires, mac_address, process_id, user_id) " +
                "VALUES (:id, :g, :i, :r, :cores, :now, :now, :exp, :mac, :pid, :uid)")
            .bind("id", UUID.randomUUID().toString())
            .bind("g", grantId)
            .bind("i", instanceId)
            .bind("r", RESOURCE_CORES)
            .bind("cores", cores)
            .bind("now", now)
            .bind("exp", leaseExp)
            .bind("mac", macAddress)
            .bind("pid", ProcessHandle.current().pid())
            .bind("uid", userId)
            .execute();
    }

    private void recordUsageForAudit(Handle h, String grantId, String macAddress, String instanceId, int cores) {
        // Auxiliary write for the audit view, keyed by MAC (or instance id when no MAC);
        // cores only ever grows to the peak value seen for the key.
        String groupKey = macAddress != null ? macAddress : instanceId;
        // Try the peak-keeping UPDATE first; only INSERT if the row didn't exist.
        // If a concurrent INSERT wins the race (unique violation), fall back to the UPDATE.
        int rows = h.createUpdate(
                "UPDATE pool_usage SET cores = CASE WHEN cores < :cores THEN :cores ELSE cores END "
              + "WHERE grant_id = :g AND resource_type = :r AND group_key = :k")
            .bind("cores", cores).bind("g", grantId).bind("r", RESOURCE_CORES).bind("k", groupKey)
            .execute();
        if (rows > 0) return;
        try {
            h.createUpdate(
                    "INSERT INTO pool_usage (grant_id, resource_type, group_key, cores) "
                  + "VALUES (:g, :r, :k, :cores)")
                .bind("g", grantId).bind("r", RESOURCE_CORES).bind("k", groupKey).bind("cores", cores)
                .execute();
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException sq && isUniqueViolation(sq)) {
                h.createUpdate(
                        "UPDATE pool_usage SET cores = CASE WHEN cores < :cores THEN :cores ELSE cores END "
                      + "WHERE grant_id = :g AND resource_type = :r AND group_key = :k")
                    .bind("cores", cores).bind("g", grantId).bind("r", RESOURCE_CORES).bind("k", groupKey)
                    .execute();
            } else {
                throw e;
            }
        }
    }

    private int totalUsage(Handle h, String grantId) {
        return h.createQuery(
                "SELECT COALESCE(SUM(cores), 0) FROM pool_usage " +
                "WHERE grant_id = :g AND resource_type = :r")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .mapTo(Integer.class).one();
    }

    /**
     * Unlike recordUsageForAudit, this overwrites the peak with the largest live amount left for
     * the MAC. Removing the 8 from rows 8 and 4 stores 4.
     */
    private void recomputeUsageAfterRemoval(Handle h, String grantId, String macAddress,
                                          String instanceId, Timestamp now) {
        if (macAddress != null) {
            // Re-derive the MAC's peak from remaining live VMs (excluding the one just removed).
            Integer remainingMax = h.createQuery(
                    "SELECT MAX(resource_amount) FROM allocations " +
                    "WHERE grant_id = :g AND resource_type = :r AND mac_address = :k " +
                    "  AND lease_expires > :now")
                .bind("g", grantId)
                .bind("r", RESOURCE_CORES)
                .bind("k", macAddress)
                .bind("now", now)
                .mapTo(Integer.class).findOne().orElse(null);

            // MAX over no live rows yields NULL, so a MAC with nothing left falls through to the
            // delete below.
            if (remainingMax != null) {
                h.createUpdate(
                        "UPDATE pool_usage SET cores = :cores " +
                        "WHERE grant_id = :g AND resource_type = :r AND group_key = :k")
                    .bind("cores", remainingMax)
                    .bind("g", grantId)
                    .bind("r", RESOURCE_CORES)
                    .bind("k", macAddress)
                    .execute();
                return;
            }
        }

        // No remaining VMs, or no MAC: remove the usage row entirely.
        String groupKey = macAddress != null ? macAddress : instanceId;
        h.createUpdate(
                "DELETE FROM pool_usage WHERE grant_id = :g AND resource_type = :r AND group_key = :k")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .bind("k", groupKey)
            .execute();
    }

    /**
     * The SQLException cause is unwrapped so that its SQLSTATE reaches isLockContention and
     * isUniqueViolation. Other failures are wrapped with failureContext as the message prefix.
     */
    private <T> T runTransaction(String failureContext,
            org.jdbi.v3.core.HandleCallback<T, RuntimeException> callback) throws SQLException {
        try {
            return jdbi.inTransaction(callback);
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException sq) throw sq;
            throw new SQLException(failureContext + ": " + e.getMessage(), e);
        }
    }

    /**
     * Retry policy on lock contention (≤ 6 attempts, 10 ms base, full jitter, 320 ms cap).
     */
    private static final int LOCK_RETRY_ATTEMPTS = 6;
    private static final long LOCK_RETRY_BASE_MILLIS = 10L;
    private static final long LOCK_RETRY_MAX_CAP_MILLIS = 320L;

    /**
     * Each attempt runs a whole new transaction. The rolled-back work of a failed attempt is
     * redone from scratch, not resumed.
     */
    private <T> T withLockRetry(SqlOperation<T> action) throws SQLException {
        int attempt = 1;
        while (true) {
            try {
                return action.run();
            } catch (SQLException e) {
                // Other errors propagate at once. After the sixth contended attempt the last
                // exception is thrown unchanged.
                if (!isLockContention(e) || attempt == LOCK_RETRY_ATTEMPTS) {
                    throw e;
                }
                sleepWithJitter(attempt);
                attempt++;
            }
        }
    }

    /** SQLSTATE 23505 — unique_violation. */
    private static boolean isUniqueViolation(SQLException e) {
        return "23505".equals(e.getSQLState());
    }

    private static boolean isLockContention(SQLException e) {
        String state = e.getSQLState();
        // SQLSTATE 55P03 — lock_not_available (FOR UPDATE NOWAIT failure).
        if ("55P03".equals(state)) return true;
        // 40001 serialization_failure.
        if ("40001".equals(state)) return true;
        // 50200* — also treated as transient and retried.
        if (state != null && state.startsWith("50200")) return true;
        String msg = e.getMessage();
        if (msg == null) return false;
        String lower = msg.toLowerCase(java.util.Locale.ROOT);
        // Fallback for drivers that leave SQLSTATE empty. Lower-casing uses Locale.ROOT so the
        // match doesn't depend on the default locale. The message must contain "lock" together
        // with "timeout" or "not available".
        return lower.contains("lock") && (lower.contains("timeout") || lower.contains("not available"));
    }

    private static void sleepWithJitter(int attempt) {
        // The cap doubles per attempt: 20, 40, 80, 160, then 320 ms from attempt 5. Sleeps only
        // happen after attempts 1 to 5, so the total wait is at most 620 ms.
        long cap = Math.min(LOCK_RETRY_MAX_CAP_MILLIS, LOCK_RETRY_BASE_MILLIS * (1L << attempt));
        long backoff = java.util.concurrent.ThreadLocalRandom.current()
            .nextLong(0L, cap + 1L);
        try {
            Thread.sleep(backoff);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored rather than swallowed. Any later Thread.sleep then
            // throws straight away, so the remaining attempts run with no delay.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reclaims expired allocations for a grant.
     *
     * @param grantId the grant id
     * @return list of expired allocations (with instance IDs) that were removed
     */
    public List<ExpiredAllocation> reclaimExpired(String grantId) throws SQLException {
        ensureLockRowExists(grantId);
        return withLockRetry(() -> runTransaction("Reclaiming expired allocations failed", h -> {
        h.createQuery(
                "SELECT 1 FROM pool_locks " +
                "WHERE grant_id = :g AND resource_type = :r FOR UPDATE NOWAIT")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .mapTo(Integer.class)
            .findFirst();

        Timestamp now = Timestamp.from(Instant.now());
        // The MAC is read as well as the id and amount so that usage can be recomputed per MAC
        // after the delete.
        List<Object[]> expiredRows = h.createQuery(
                "SELECT instance_id, resource_amount, mac_address FROM allocations " +
                "WHERE grant_id = :g AND resource_type = :r AND lease_expires <= :now")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .bind("now", now)
            .map((rs, ctx) -> new Object[]{
                rs.getString(1),
                rs.getInt(2),
                rs.getString(3)
            })
            .list();

        h.createUpdate(
                "DELETE FROM allocations " +
                "WHERE grant_id = :g AND resource_type = :r AND lease_expires <= :now")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .bind("now", now)
            .execute();

        // Must run after the delete so the MAX query sees only the rows that remain.
        recomputeUsageForRemovedRows(h, grantId, expiredRows, now);

        return expiredRows.stream()
            .map(row -> new ExpiredAllocation((String) row[0], (Integer) row[1]))
            .toList();
        }));
    }

    /**
     * Releases all active compute resource allocations held by a specific process.
     *
     * @return list of released allocations (with instance IDs and sizes)
     */
    public List<ExpiredAllocation> releaseByProcessId(String grantId, long processId)
            throws SQLException {
        ensureLockRowExists(grantId);
        return withLockRetry(() -> runTransaction("Release by process id failed", h -> {
        h.createQuery(
                "SELECT 1 FROM pool_locks " +
                "WHERE grant_id = :g AND resource_type = :r FOR UPDATE NOWAIT")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .mapTo(Integer.class)
            .findFirst();

        List<Object[]> releasedRows = h.createQuery(
                "SELECT instance_id, resource_amount, mac_address FROM allocations " +
                "WHERE grant_id = :g AND resource_type = :r AND process_id = :pid")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .bind("pid", processId)
            .map((rs, ctx) -> new Object[]{
                rs.getString(1),
                rs.getInt(2),
                rs.getString(3)
            })
            .list();

        h.createUpdate(
                "DELETE FROM allocations " +
                "WHERE grant_id = :g AND resource_type = :r AND process_id = :pid")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .bind("pid", processId)
            .execute();

        // Released rows may still have live leases, so usage is rebuilt from whatever is left for
        // each MAC.
        recomputeUsageForRemovedRows(h, grantId, releasedRows, Timestamp.from(Instant.now()));

        return releasedRows.stream()
            .map(row -> new ExpiredAllocation((String) row[0], (Integer) row[1]))
            .toList();
        }));
    }

    private void recomputeUsageForRemovedRows(Handle h, String grantId,
                                            List<Object[]> removedRows, Timestamp now) {
        // For each removed allocation row, recompute the usage for its MAC (if present)
        // or delete the usage row entirely (if no MAC).
        java.util.Set<String> macsToRecompute = new java.util.LinkedHashSet<>();
        java.util.Set<String> instancesToRecompute = new java.util.LinkedHashSet<>();

        for (Object[] row : removedRows) {
            // A MAC shared by several removed rows is recomputed once. Insertion order fixes the
            // order of the per-key writes.
            String mac = (String) row[2];
            if (mac != null) {
                macsToRecompute.add(mac);
            } else {
                // No MAC: this instance was tracked by instanceId, not macAddress.
                instancesToRecompute.add((String) row[0]);
            }
        }

        // Recompute MAC-tracked usage
        for (String mac : macsToRecompute) {
            // A null instanceId is fine here: with a MAC, the group key is the MAC.
            recomputeUsageAfterRemoval(h, grantId, mac, null, now);
        }

        // Recompute instance-tracked usage
        for (String instanceId : instancesToRecompute) {
            // A null MAC sends recomputeUsageAfterRemoval straight to deleting the usage row keyed
            // by this instance id.
            recomputeUsageAfterRemoval(h, grantId, null, instanceId, now);
        }
    }

    /**
     * Updates the last_seen timestamp and extends the lease for an instance.
     *
     * <p>This operation does <strong>not</strong> acquire the {@code FOR UPDATE NOWAIT}
     * row lock because it only extends the lease on a row that <em>should</em> already
     * exist for the instance. If the row no longer exists, the UPDATE silently affects
     * zero rows; re-allocation is the caller's responsibility. Callers must not
     * rely on heartbeat creating a new allocation slot.</p>
     *
     * @param grantId the grant id
     * @param instanceId the instance id
     */
    public void heartbeat(String grantId, String instanceId) throws SQLException {
        try {
        Timestamp now = Timestamp.from(Instant.now());
        Timestamp leaseExp = Timestamp.from(Instant.now().plusSeconds(leaseTtlSeconds));

        // There is no lease_expires > now filter, unlike tryRenew, so an expired row that hasn't
        // been reclaimed yet gets extended too. The lease is always reset to leaseTtlSeconds, even
        // after a checkout with a different duration.
        jdbi.useHandle(h ->
            h.createUpdate(
                    "UPDATE allocations " +
                    "SET last_seen = :now, lease_expires = :exp " +
                    "WHERE grant_id = :g AND instance_id = :i AND resource_type = :r")
                .bind("now", now)
                .bind("exp", leaseExp)
                .bind("g", grantId)
                .bind("i", instanceId)
                .bind("r", RESOURCE_CORES)
                .execute());
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException sq) throw sq;
            throw new SQLException("Heartbeat failed: " + e.getMessage(), e);
        }
    }

    /**
     * Releases the allocation for a grant instance and recomputes pool_usage.
     *
     * @param grantId the grant id
     * @param instanceId the instance id
     * @return the released allocation as an ExpiredAllocation (with instanceId and size), empty if not found
     */
    public List<ExpiredAllocation> release(String grantId, String instanceId) throws SQLException {
        try {
        // This runs without a transaction and without the pool lock, so the select, delete and
        // usage update aren't atomic together.
        return jdbi.withHandle(h -> {
        // Capture row data before deletion so pool_usage can be recomputed.
        Object[] row = h.createQuery(
                "SELECT resource_amount, mac_address FROM allocations " +
                "WHERE grant_id = :g AND instance_id = :i AND resource_type = :r")
            .bind("g", grantId)
            .bind("i", instanceId)
            .bind("r", RESOURCE_CORES)
            .map((rs, ctx) -> new Object[]{rs.getInt(1), rs.getString(2)})
            .findOne()
            .orElse(null);

        h.createUpdate(
                "DELETE FROM allocations " +
                "WHERE grant_id = :g AND instance_id = :i AND resource_type = :r")
            .bind("g", grantId)
            .bind("i", instanceId)
            .bind("r", RESOURCE_CORES)
            .execute();

        String macAddress = row != null ? (String) row[1] : null;
        recomputeUsageAfterRemoval(h, grantId, macAddress, instanceId,
                Timestamp.from(Instant.now()));

        // An empty list means no row existed for this instance.
        return row != null
            ? List.of(new ExpiredAllocation(instanceId, (Integer) row[0]))
            : List.<ExpiredAllocation>of();
        });
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException sq) throw sq;
            throw new SQLException("Release failed: " + e.getMessage(), e);
        }
    }

    private int countSum(Handle h, String grantId, Timestamp now) {
        return h.createQuery(
                "SELECT COALESCE(SUM(resource_amount), 0) FROM allocations " +
                "WHERE grant_id = :g AND resource_type = :r AND lease_expires > :now")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .bind("now", now)
            .mapTo(Integer.class)
            .one();
    }

    private int countGroupedByMac(Handle h, String grantId, Timestamp now) {
        return h.createQuery(
                "SELECT COALESCE(SUM(mac_cores), 0) FROM (" +
                "  SELECT MAX(resource_amount) AS mac_cores " +
                "  FROM allocations " +
                "  WHERE grant_id = :g AND resource_type = :r AND lease_expires > :now " +
                "    AND mac_address IS NOT NULL " +
                "  GROUP BY mac_address) t")
            .bind("g", grantId)
            .bind("r", RESOURCE_CORES)
            .bind("now", now)
            .mapTo(Integer.class)
            .one();
    }

    /**
     * Makes sure the grant's {@code pool_locks} row exists.
     *
     * <p>Issues a plain INSERT without first SELECTing; an integrity-constraint
     * violation (SQLSTATE class 23) means the row is already there. Either way the
     * grant ID is cached in {@link #knownLockRows} so later calls skip the INSERT.</p>
     */
    private void ensureLockRowExists(String grantId) throws SQLException {
        if (knownLockRows.contains(grantId)) {
            return;
        }
        try {
            jdbi.useHandle(h -> h.execute(
                    "INSERT INTO pool_locks (grant_id, resource_type) VALUES (?, ?)",
                    grantId, RESOURCE_CORES));
            // The grant is cached only after a successful insert or a class-23 error. Entries are
            // never removed, so each grant is inserted at most once per object unless the first
            // attempt fails otherwise.
            knownLockRows.add(grantId);
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            // A non-SQL cause is wrapped and the grant stays uncached, so the next call tries the
            // insert again.
            if (!(cause instanceof SQLException sq)) {
                throw new SQLException("Failed to ensure lock row: " + e.getMessage(), e);
            }
            // Integrity violation, e.g. 23505 unique_violation: the row already
            // exists (another caller inserted it first). Mark as known.
            if (sq.getSQLState() != null && sq.getSQLState().startsWith("23")) {
                knownLockRows.add(grantId);
                return;
            }
            // Any other state propagates to the caller.
            throw sq;
        }
    }

}
