package com.zenreza.license.enforcement;

import com.zenreza.license.LicenseAllocationException;
import com.zenreza.license.LicenseException;
import com.zenreza.license.LicenseResult;
import com.zenreza.license.VerificationMode;
import com.zenreza.license.audit.AuditEvent;
import com.zenreza.license.audit.SignedAuditService;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.hardware.MacAddress;
import com.zenreza.license.jwt.Edition;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantMode;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.MeteringType;
import com.zenreza.license.security.SecurityConfig;
import com.zenreza.license.security.SecurityGuard;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Enforcer for POOL mode grants.
 * 
 * Pool mode allows multiple instances (pods) to share license capacity.
 * Each instance allocates a certain number of logical cores from the pool.
 * The allocation is held until released.
 * 
 * A JVM shutdown hook releases the allocation if release() is never called.
 */
public final class PoolEnforcer implements LicenseEnforcer, AutoCloseable {
    
    // =========================================================================
    // FIELDS
    // =========================================================================
    
    private final GrantRepository grantRepository;
    private final GrantType grantType;
    private final MeteringType meteringType;
    private final Edition edition;
    private final Integer requestedCores;
    private final AllocationRepository allocationRepository;
    private final PoolServerClient serverClient;
    private final SignedAuditService auditService;
    private final HardwareInfo hardwareInfo;
    private final String instanceId;
    private final String effectiveInstanceId;
    private final String allocationMac;
    private final String user;
    private final PoolConfig poolConfig;
    private final SecurityConfig securityConfig;
    
    private volatile LicenseResult cachedResult;
    private volatile String allocatedGrantId;
    private volatile int allocatedCores;
    private volatile HeartbeatService heartbeat;
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Created once per class load, so every enforcer in this JVM shares the same suffix: "-proc-"
     * plus the first 8 hex characters of a random UUID with its dashes removed. Two enforcers here
     * with the same instanceId therefore map to the same allocation record.
     */
    private static final String JVM_PROC_SUFFIX = "-proc-" +
            java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    
    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================
    
    /**
     * Create a pool enforcer with explicit configuration (RUNTIME grant).
     * Automatically registers a shutdown hook for JVM-level cleanup.
     * 
     * @param grantRepository The grant repository
     * @param poolConfig Pool configuration (data source, server URL, TTL, etc.)
     * @param instanceId Identifier for this instance (pod name, etc.)
     * @param securityConfig Security guard config for integrity verification
     */
    public PoolEnforcer(
            GrantRepository grantRepository,
            PoolConfig poolConfig,
            String instanceId,
            SecurityConfig securityConfig) throws LicenseException {
        this(grantRepository, GrantType.RUNTIME, poolConfig, instanceId, securityConfig, null, null);
    }

    /**
     * Create a pool enforcer with explicit configuration and audit service (RUNTIME grant).
     * Automatically registers a shutdown hook for JVM-level cleanup.
     */
    public PoolEnforcer(
            GrantRepository grantRepository,
            PoolConfig poolConfig,
            String instanceId,
            SecurityConfig securityConfig,
            SignedAuditService auditService) throws LicenseException {
        this(grantRepository, GrantType.RUNTIME, poolConfig, instanceId, securityConfig, auditService, null);
    }

    /**
     * Create a pool enforcer with explicit configuration and audit service.
     * Automatically registers a shutdown hook for JVM-level cleanup.
     * 
     * @param grantRepository The grant repository
     * @param grantType The grant sub-type
     * @param poolConfig Pool configuration (data source, server URL, TTL, etc.)
     * @param instanceId Identifier for this instance (pod name, etc.)
     * @param securityConfig Security guard config for integrity verification
     * @param auditService Optional audit service
     */
    public PoolEnforcer(
            GrantRepository grantRepository,
            GrantType grantType,
            PoolConfig poolConfig,
            String instanceId,
            SecurityConfig securityConfig,
            SignedAuditService auditService) throws LicenseException {
        this(grantRepository, grantType, poolConfig, instanceId, securityConfig, auditService, null);
    }

    /**
     * Create a pool enforcer with explicit configuration, audit, and requested cores.
     * 
     * @param grantRepository The grant repository
     * @param grantType The grant sub-type
     * @param poolConfig Pool configuration (data source, server URL, TTL, etc.)
     * @param instanceId Identifier for this instance (pod name, etc.)
     * @param securityConfig Security guard config for integrity verification
     * @param auditService Optional audit service
     * @param requestedCores Number of cores to request (may be null)
     */
    public PoolEnforcer(
            GrantRepository grantRepository,
            GrantType grantType,
            PoolConfig poolConfig,
            String instanceId,
            SecurityConfig securityConfig,
            SignedAuditService auditService,
            Integer requestedCores) throws LicenseException {
        this(grantRepository, grantType, poolConfig, instanceId, null, securityConfig, auditService, requestedCores, null);
    }

    /**
     * Create a pool enforcer with explicit configuration, hardware info, audit, and requested cores.
     * 
     * @param grantRepository The grant repository
     * @param grantType The grant sub-type
     * @param poolConfig Pool configuration (data source, server URL, TTL, etc.)
     * @param instanceId Identifier for this instance (pod name, etc.)
     * @param hardwareInfoOverride Optional HardwareInfo implementation; null uses the default
     * @param securityConfig Security guard config for integrity verification
     * @param auditService Optional audit service
     * @param requestedCores Number of cores to request (may be null)
     */
    public PoolEnforcer(
            GrantRepository grantRepository,
            GrantType grantType,
            PoolConfig poolConfig,
            String instanceId,
            HardwareInfo hardwareInfoOverride,
            SecurityConfig securityConfig,
            SignedAuditService auditService,
            Integer requestedCores,
            String user) throws LicenseException {
        this(grantRepository, grantType, MeteringType.CORE, poolConfig, instanceId, hardwareInfoOverride, securityConfig, auditService, requestedCores, user);
    }

    /**
     * Create a pool enforcer with explicit metering type (CORE or TRANSACTIONS).
     */
    public PoolEnforcer(
            GrantRepository grantRepository,
            GrantType grantType,
            MeteringType meteringType,
            PoolConfig poolConfig,
            String instanceId,
            HardwareInfo hardwareInfoOverride,
            SecurityConfig securityConfig,
            SignedAuditService auditService,
            Integer requestedCores,
            String user) throws LicenseException {
        this(grantRepository, grantType, meteringType, null, poolConfig, instanceId, hardwareInfoOverride, securityConfig, auditService, requestedCores, user);
    }

    /**
     * Create a pool enforcer with explicit metering type and optional edition
     */
    public PoolEnforcer(
            GrantRepository grantRepository,
            GrantType grantType,
            MeteringType meteringType,
            Edition edition,
            PoolConfig poolConfig,
            String instanceId,
            HardwareInfo hardwareInfoOverride,
            SecurityConfig securityConfig,
            SignedAuditService auditService,
            Integer requestedCores,
            String user) throws LicenseException {
        this.grantRepository = grantRepository;
        this.grantType = grantType;
        this.meteringType = meteringType;
        this.edition = edition;
        this.requestedCores = requestedCores;
        this.poolConfig = poolConfig;
        this.instanceId = instanceId;
        this.securityConfig = securityConfig;
        this.auditService = auditService;
        this.user = user;
        
        // A caller-supplied HardwareInfo replaces the default; it supplies both the MAC and the
        // physical core count used in check().
        this.hardwareInfo = hardwareInfoOverride != null ? hardwareInfoOverride : new HardwareInfo();
        
        // Append a short unique suffix to the instance ID so multiple JVM
        // processes on the same host don't collide on the same DB record.
        this.effectiveInstanceId = instanceId + JVM_PROC_SUFFIX;
        
        // Failing to read the MAC must not stop construction. Any exception, or no MAC at all,
        // leaves allocationMac null, and that null is passed on to the repository.
        MacAddress mac = null;
        try {
            mac = hardwareInfo.getPrimaryMac();
        } catch (Exception ignored) {}
        this.allocationMac = mac != null ? mac.getAddress() : null;

        // Determine local vs server mode
        String serverUrl = poolConfig.getServerUrl();
        // A non-blank server URL wins over any database settings and leaves allocationRepository
        // null, so check() chooses ONLINE. Through public constructors the two backends are never
        // both set, so OFFLINE_FIRST is reachable only via the package-private constructor.
        if (serverUrl != null && !serverUrl.isBlank()) {
            this.serverClient = new PoolServerClient(serverUrl, poolConfig.getServerUsername(), poolConfig.getServerPassword());
            this.allocationRepository = null;
        } else {
            this.serverClient = null;
            
            // Fallback to allocationRepository
            if (poolConfig.getDataSource() != null) {
                // A configured DataSource takes precedence over the JDBC URL and credentials.
                this.allocationRepository = new AllocationRepository(
                        poolConfig.getDataSource(),
                        poolConfig.getLeaseTtlSeconds()
                );
            } else {
                this.allocationRepository = new AllocationRepository(
                        poolConfig.getJdbcUrl(),
                        poolConfig.getUsername(),
                        poolConfig.getPassword(),
                        poolConfig.getLeaseTtlSeconds()
                );
            }
        }
        
        // Verify class integrity
        SecurityGuard.verifyClassIntegrity(PoolEnforcer.class, securityConfig);
        
        // Register JVM shutdown hook so release() happens automatically
        Runtime.getRuntime().addShutdownHook(
                new Thread(this::releaseQuietly, "pool-release-hook"));
    }
    
    /**
     * Constructor with injectable allocation repository and server client.
     * Package-private.
     */
    PoolEnforcer(
            GrantRepository grantRepository,
            PoolConfig poolConfig,
            String instanceId,
            SecurityConfig securityConfig,
            AllocationRepository allocationRepository,
            PoolServerClient serverClient) throws LicenseException {
        // Unlike the public path, the instance ID is used as given, with no per-JVM suffix. The
        // MAC, user and audit service are all absent, so no audit events are written.
        this.grantRepository = grantRepository;
        this.grantType = GrantType.RUNTIME;
        this.meteringType = MeteringType.CORE;
        this.edition = null;
        this.requestedCores = null;
        this.poolConfig = poolConfig;
        this.instanceId = instanceId;
        this.effectiveInstanceId = instanceId;
        this.allocationMac = null;
        this.user = null;
        this.securityConfig = securityConfig;
        this.hardwareInfo = new HardwareInfo();
        this.auditService = null;
        
        this.allocationRepository = allocationRepository;
        this.serverClient = serverClient;
        
        // Verify class integrity
        SecurityGuard.verifyClassIntegrity(PoolEnforcer.class, securityConfig);
        
        // Register JVM shutdown hook so release() happens automatically
        Runtime.getRuntime().addShutdownHook(
                new Thread(this::releaseQuietly, "pool-release-hook"));
    }
    
    // =========================================================================
    // LICENSE ENFORCER IMPLEMENTATION
    // =========================================================================
    
    @Override
    public LicenseResult check() throws LicenseException {
        // Both backends: local first; server only: online; otherwise local only
        VerificationMode mode = (serverClient != null && allocationRepository != null) ? VerificationMode.OFFLINE_FIRST : 
                               (serverClient != null ? VerificationMode.ONLINE : VerificationMode.OFFLINE);
        return check(mode);
    }
    
    /**
     * Check the pool license and allocate cores for this instance.
     * 
     * @param mode Verification mode
     * @return LicenseResult indicating VALID, DEGRADED, or REJECTED
     * @throws LicenseException If an unexpected error occurs
     */
    LicenseResult check(VerificationMode mode) throws LicenseException {
        // Validate call stack
        SecurityGuard.validateCallStack(securityConfig);
        
        // Check if heartbeat thread detected a critical failure
        HeartbeatService hb = this.heartbeat;
        // A heartbeat failure is raised once. Clearing allocatedGrantId means a later release()
        // neither audits nor deletes that allocation, and the next successful check() starts a new
        // heartbeat.
        if (hb != null) {
            LicenseAllocationException hbError = hb.getHeartbeatError();
            if (hbError != null) {
                // Drop the failed heartbeat so a fresh one can start later
                this.heartbeat = null;
                this.allocatedGrantId = null;
                throw hbError;
            }
        }
        
        // Get the grant
        Grant grant = grantRepository.findByType(grantType, meteringType, edition)
                .orElseThrow(() -> new LicenseException(
                        LicenseException.ErrorCode.MISSING_GRANT,
                        "No license grant of type " + grantType + " found"));
        
        // Verify grant is pool mode
        if (grant.getMode() != GrantMode.POOL) {
            throw new LicenseException(
                    LicenseException.ErrorCode.CONFIGURATION_ERROR,
                    "Grant is not pool mode, use BoundEnforcer instead");
        }

        // Transaction-metered grants only have their expiry checked. No cores are allocated and no
        // heartbeat starts, and the result carries zero cores.
        if (meteringType == MeteringType.TRANSACTIONS) {
            LicenseResult result = validateGrantOnly(grant);
            this.cachedResult = result;
            return result;
        }
        
        // A missing, zero or negative "cores" quota is a configuration error rather than a
        // rejection.
        Integer coreLimit = grant.getQuotas() != null ? grant.getQuotas().get("cores") : null;
        if (coreLimit == null || coreLimit <= 0) {
            throw new LicenseException(
                    LicenseException.ErrorCode.CONFIGURATION_ERROR,
                    "Pool grant has no cores quota defined");
        }
        
        int physicalCores = hardwareInfo.getPhysicalCoreCount();
        // The count allocated from the pool and the count reported in the result can differ. Both
        // come from PoolAllocationPolicy using the grant type and the physical cores.
        int coresToAllocate = PoolAllocationPolicy.coresToAllocate(grantType, requestedCores, coreLimit, physicalCores);

        int reportedCores = PoolAllocationPolicy.reportedCores(grantType, coresToAllocate, physicalCores);
        
        // Only a rejected expiry verdict stops here. A valid or degraded one is discarded,
        // allocation still happens, and the returned result comes from buildResult.
        if (grant.isExpired()) {
            LicenseResult result = handleExpiredGrant(grant, reportedCores, coreLimit);
            if (result.isRejected()) {
                this.cachedResult = result;
                return result;
            }
        }
        
        // This throws LicenseAllocationException when the database fails and no server fallback
        // applies. In that case cachedResult keeps its previous value.
        AllocationRepository.AllocationResult allocResult = allocate(grant, coresToAllocate, coreLimit, mode);
        AllocationRepository.AllocationOutcome outcome = allocResult.outcome();

        // Audit expired allocations that were reclaimed during this allocation attempt
        if (auditService != null) {
            // This list is always empty when the server handled the allocation.
            for (AllocationRepository.ExpiredAllocation expired : allocResult.expired()) {
                auditService.log(AuditEvent.poolReleased(grant.getId(), expired.instanceId(), expired.cores()));
            }
        }

        LicenseResult result = buildResult(grant, outcome, reportedCores, coreLimit);
        this.cachedResult = result;
        
        // Log the allocation outcome
        if (auditService != null) {
            // allocatedCores is set only on this audit path. Its only reader is the release audit
            // event, which also needs auditService. RENEWED keeps the value from the earlier
            // allocation.
            switch (outcome) {
                case ALLOCATED -> {
                    allocatedCores = coresToAllocate;
                    auditService.log(AuditEvent.poolAllocated(grant.getId(), effectiveInstanceId, coresToAllocate));
                }
                case RENEWED -> {
                    auditService.log(AuditEvent.poolAllocated(grant.getId(), effectiveInstanceId, coresToAllocate));
                }
                // Remaining is clamped at zero. With a limit of 16 and 12 in use it is 4; with 20
                // in use it is 0. Server outcomes report usage as the limit, so remaining is
                // always 0 there.
                case QUOTA_EXCEEDED -> {
                    int used = allocResult.usedAtDecision();
                    int remaining = Math.max(0, coreLimit - used);
                    auditService.log(AuditEvent.poolQuotaExceeded(grant.getId(), grantType, coresToAllocate, remaining));
                }
                case ALLOCATED_OVER_QUOTA -> {
                    allocatedCores = coresToAllocate;
                    auditService.log(AuditEvent.poolAllocated(grant.getId(), effectiveInstanceId, coresToAllocate));
                    int used = allocResult.usedAtDecision();
                    int remaining = Math.max(0, coreLimit - used);
                    auditService.log(AuditEvent.poolQuotaExceeded(grant.getId(), grantType, coresToAllocate, remaining));
                }
                default -> { /* other outcomes: no audit event */ }
            }
            // Flush pool allocation events immediately
            auditService.flushNow();
        }
        
        // Start heartbeat if allocation succeeded and we don't already have one running
        if (result.canProceed() && (outcome == AllocationRepository.AllocationOutcome.ALLOCATED
                || outcome == AllocationRepository.AllocationOutcome.RENEWED
                || outcome == AllocationRepository.AllocationOutcome.ALLOCATED_OVER_QUOTA)) {
            this.allocatedGrantId = grant.getId();
            startHeartbeatIfNeeded(grant.getId());
        }
        
        return result;
    }
    
    @Override
    public LicenseResult getCachedResult() {
        return cachedResult;
    }
    
    @Override
    public void release() throws LicenseAllocationException {
        // Double-release protection
        if (!released.compareAndSet(false, true)) {
            return; // Already released
        }
        
        // Stop heartbeat
        HeartbeatService hb = this.heartbeat;
        if (hb != null) {
            hb.close();
            this.heartbeat = null;
        }
        
        // Return allocated cores to the pool
        String grantId = allocatedGrantId;
        // The release is audited and flushed before the database row is removed, so the event is
        // recorded even when removal then fails.
        if (auditService != null && grantId != null) {
            auditService.log(AuditEvent.poolReleased(grantId, effectiveInstanceId, allocatedCores));
            auditService.flushNow();
        }
        
        // Only the database backend is released here; in server mode nothing beyond closing the
        // heartbeat happens. A SQLException is swallowed and the row lapses after the lease TTL.
        if (allocationRepository != null && grantId != null) {
            try {
                allocationRepository.release(grantId, effectiveInstanceId);
            } catch (SQLException ignored) {
                // Release failed, allocation will expire naturally
            }
        }
    }
    
    @Override
    public List<AllocationRepository.ExpiredAllocation> cleanExpiredAllocations() throws LicenseException {
        // In server mode nothing is looked up or reclaimed, and no exception is thrown for a
        // missing grant.
        if (allocationRepository == null) {
            // Server mode - nothing to clean locally.
            return List.of();
        }
        
        Grant grant = grantRepository.findByType(grantType, meteringType, edition)
                .orElseThrow(() -> new LicenseException(
                        LicenseException.ErrorCode.MISSING_GRANT,
                        "No license grant of type " + grantType + " found"));
        
        try {
            List<AllocationRepository.ExpiredAllocation> reclaimed = allocationRepository.reclaimExpired(grant.getId());
            
            // The audit log is flushed only when something was reclaimed.
            if (auditService != null && !reclaimed.isEmpty()) {
                for (AllocationRepository.ExpiredAllocation expired : reclaimed) {
                    auditService.log(AuditEvent.poolReleased(grant.getId(), expired.instanceId(), expired.cores()));
                }
                auditService.flushNow();
            }
            
            return reclaimed;
        } catch (SQLException e) {
            throw new LicenseAllocationException(
                    LicenseException.ErrorCode.POOL_ALLOCATION_FAILED,
                    "Failed to clean expired allocations: " + e.getMessage(),
                    e);
        }
    }

    @Override
    public List<AllocationRepository.ExpiredAllocation> releaseByProcessId(long processId) throws LicenseException {
        // In server mode an empty list is returned without looking up the grant.
        if (allocationRepository == null) {
            // Server mode - no local allocations to release.
            return List.of();
        }

        Grant grant = grantRepository.findByType(grantType, meteringType, edition)
                .orElseThrow(() -> new LicenseException(
                        LicenseException.ErrorCode.MISSING_GRANT,
                        "No license grant of type " + grantType + " found"));

        try {
            List<AllocationRepository.ExpiredAllocation> released =
                    allocationRepository.releaseByProcessId(grant.getId(), processId);

            if (auditService != null && !released.isEmpty()) {
                for (AllocationRepository.ExpiredAllocation r : released) {
                    auditService.log(AuditEvent.poolReleased(grant.getId(), r.instanceId(), r.cores()));
                }
                auditService.flushNow();
            }

            return released;
        } catch (SQLException e) {
            throw new LicenseAllocationException(
                    LicenseException.ErrorCode.POOL_ALLOCATION_FAILED,
                    "Failed to release allocations for process " + processId + ": " + e.getMessage(),
                    e);
        }
    }
    
    // =========================================================================
    // AUTOCLOSEABLE
    // =========================================================================
    
    /**
     * Clean up allocation on close. Errors are swallowed — close() should not throw.
     * Use {@link #release()} directly if you need to handle release failures.
     */
    @Override
    public void close() {
        releaseQuietly();
    }
    
    // =========================================================================
    // INTERNAL HELPERS
    // =========================================================================
    
    private AllocationRepository.AllocationResult allocate(Grant grant, int cores, int limit, VerificationMode mode) throws LicenseAllocationException {
        // ONLINE is chosen only when serverClient is set. The server returns only an outcome, so
        // on QUOTA_EXCEEDED usage is recorded as the full limit and no reclaimed allocations are
        // reported.
        if (mode == VerificationMode.ONLINE) {
            PoolAllocateRequest request = new PoolAllocateRequest(
                    grant.getId(),
                    effectiveInstanceId,
                    cores,
                    poolConfig.getLeaseTtlSeconds(),
                    user
            );
            AllocationRepository.AllocationOutcome outcome = serverClient.allocate(request);
            return new AllocationRepository.AllocationResult(outcome, java.util.List.of(),
                    outcome == AllocationRepository.AllocationOutcome.QUOTA_EXCEEDED ? limit : 0);
        } else {
            try {
                // The repository receives the limit and the production-edition flag, so the quota
                // decision, including ALLOCATED_OVER_QUOTA, is made there rather than here.
                return allocationRepository.allocate(
                        grant.getId(),
                        effectiveInstanceId,
                        allocationMac,
                        user,
                        cores,
                        limit,
                        grant.isProductionEdition()
                );
            } catch (SQLException e) {
                // Only a database exception falls back to the server. A quota outcome returned by
                // the database is final even in OFFLINE_FIRST.
                if (mode == VerificationMode.OFFLINE_FIRST && serverClient != null) {
                    PoolAllocateRequest request = new PoolAllocateRequest(
                            grant.getId(),
                            effectiveInstanceId,
                            cores,
                            poolConfig.getLeaseTtlSeconds(),
                            user
                    );
                    AllocationRepository.AllocationOutcome outcome = serverClient.allocate(request);
                    return new AllocationRepository.AllocationResult(outcome, java.util.List.of(),
                            outcome == AllocationRepository.AllocationOutcome.QUOTA_EXCEEDED ? limit : 0);
                }
                throw new LicenseAllocationException(
                        LicenseException.ErrorCode.POOL_ALLOCATION_FAILED,
                        "Pool allocation failed — database unreachable: " + e.getMessage(),
                        e);
            }
        }
    }
    
    /**
     * logicalCores is the reported count, not the allocated one, so the result reflects what the
     * policy reports.
     */
    private LicenseResult buildResult(Grant grant, AllocationRepository.AllocationOutcome outcome, int logicalCores, int coreLimit) {
        PoolAllocationPolicy.Decision decision = PoolAllocationPolicy.evaluateOutcome(grant, outcome, logicalCores, coreLimit);
        return switch (decision.verdict()) {
            case VALID -> LicenseResult.valid(
                    coreLimit,
                    logicalCores,
                    grant,
                    SecurityGuard.getViolations().getViolations());
            case DEGRADED -> LicenseResult.degraded(coreLimit, logicalCores, decision.reason(), grant);
            case REJECTED -> LicenseResult.rejected(decision.reason(), logicalCores, grant);
        };
    }
    
    private LicenseResult handleExpiredGrant(Grant grant, int logicalCores, int coreLimit) {
        // This is reached only for expired grants; check() uses the verdict only to decide whether
        // to stop early.
        PoolAllocationPolicy.Decision decision = PoolAllocationPolicy.evaluateExpiry(grant);
        return switch (decision.verdict()) {
            case VALID -> LicenseResult.valid(
                    coreLimit,
                    logicalCores,
                    grant,
                    SecurityGuard.getViolations().getViolations());
            case DEGRADED -> LicenseResult.degraded(coreLimit, logicalCores, decision.reason(), grant);
            case REJECTED -> LicenseResult.rejected(decision.reason(), logicalCores, grant);
        };
    }
    
    private LicenseResult validateGrantOnly(Grant grant) {
        PoolAllocationPolicy.Decision decision = PoolAllocationPolicy.evaluateExpiry(grant);
        return switch (decision.verdict()) {
            case VALID -> LicenseResult.valid(0, 0, grant, SecurityGuard.getViolations().getViolations());
            case DEGRADED -> LicenseResult.degraded(0, 0, decision.reason(), grant);
            case REJECTED -> LicenseResult.rejected(decision.reason(), 0, grant);
        };
    }
    
    /**
     * Synchronized so that concurrent check() calls cannot each start a heartbeat. When both
     * backends exist, the server client is used.
     */
    private synchronized void startHeartbeatIfNeeded(String grantId) {
        if (heartbeat == null) {
            this.heartbeat = (serverClient != null) ?
                    new HeartbeatService(serverClient, grantId, effectiveInstanceId, poolConfig.getHeartbeatIntervalSeconds()) :
                    new HeartbeatService(allocationRepository, grantId, effectiveInstanceId, poolConfig.getHeartbeatIntervalSeconds());
        }
    }

    /**
     * This is shared by the shutdown hook and close(), neither of which may throw. Only
     * LicenseAllocationException is caught here.
     */
    private void releaseQuietly() {
        try {
            release();
        } catch (LicenseAllocationException ignored) {
            // Best-effort release; failures are ignored
        }
    }
}
