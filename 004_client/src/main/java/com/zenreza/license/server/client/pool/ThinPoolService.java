/*
 * Backs the thin pool REST endpoints. It looks up license grants, allocates and releases cores
 * against a grant's limit, frees expired or per-process allocations, and records transaction
 * events. The constructor builds a single DataSource, from JNDI when a name is given and otherwise
 * from a Hikari pool. That DataSource is shared by the grant lookup, the allocation repository and
 * the signed audit service. Every public method catches its exceptions and returns a response body
 * carrying the message instead of throwing. Allocate and release write pool audit events only when
 * productionEdition is true, while transaction calls are always logged.
 */
package com.zenreza.license.server.client.pool;

import com.zenreza.license.LicenseException;
import com.zenreza.license.audit.AuditConfig;
import com.zenreza.license.audit.AuditEvent;
import com.zenreza.license.audit.AuditLevel;
import com.zenreza.license.audit.RuntimeAuditEvent;
import com.zenreza.license.audit.SignedAuditService;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.db.LicenseDataSource;
import com.zenreza.license.enforcement.AllocationRepository;
import com.zenreza.license.hardware.MacAddress;
import com.zenreza.license.jwt.Edition;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.jwt.MeteringType;
import com.zenreza.license.security.SecurityConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.datasource.lookup.JndiDataSourceLookup;
import org.springframework.stereotype.Service;

/**
 * Business logic for the Thin Client Pool REST service.
 *
 * <p>Supports both modes:
 * <ul>
 *   <li><b>Trust mode</b> (productionEdition=false): allocate, renew, release
 *       without pool audit logging.</li>
 *   <li><b>Production mode</b> (productionEdition=true): same DB operations, plus
 *       pool allocated, released and quota-exceeded audit logging.</li>
 * </ul>
 */
@Service
public class ThinPoolService {

    private static final Logger log = LoggerFactory.getLogger(ThinPoolService.class);

    /**
     * All three are set once in the constructor and share the same underlying DataSource.
     */
    private final GrantRepository         grantRepository;
    private final AllocationRepository    allocationRepository;
    private final SignedAuditService      auditService;

    public ThinPoolService(
            @Value("${license.server.pool.jdbc-url}") String jdbcUrl,
            @Value("${license.server.pool.username}") String username,
            @Value("${license.server.pool.password}") String password,
            @Value("${license.server.pool.lease-ttl-seconds:300}") int leaseTtlSeconds,
            @Value("${license.server.verifying-key-dir:}") String verifyingKeyDir,
            @Value("${license.server.audit.flush-interval-seconds:60}") int auditFlushIntervalSeconds,
            @Value("${license.server.pool.max-connections:20}") int maxConnections,
            @Value("${license.server.pool.jndi-name:}") String jndiName)
            throws LicenseException {

        DataSource dataSource;
        // When a JNDI name is given, jdbcUrl, username, password and maxConnections are not used
        // at all.
        if (jndiName != null && !jndiName.isBlank()) {
            dataSource = new JndiDataSourceLookup().getDataSource(jndiName);
            log.info("ThinPoolService using JNDI-provided DataSource '{}' — jdbc-url/max-connections ignored", jndiName);
        } else {
            // Own connection pool, capped at maxConnections (20 by default) and named so it can be
            // told apart in pool logs.
            HikariConfig hikariConfig = new HikariConfig();
            hikariConfig.setJdbcUrl(jdbcUrl);
            hikariConfig.setUsername(username);
            hikariConfig.setPassword(password);
            hikariConfig.setMaximumPoolSize(maxConnections);
            hikariConfig.setPoolName("thin-pool-service");
            dataSource = new HikariDataSource(hikariConfig);
        }
        LicenseDataSource licenseDb = new LicenseDataSource(dataSource);

        // A blank or missing key directory falls back to the no-argument KeyStore constructor.
        KeyStore keyStore = (verifyingKeyDir != null && !verifyingKeyDir.isBlank())
                ? new KeyStore(Path.of(verifyingKeyDir))
                : new KeyStore();

        this.grantRepository = new GrantRepository(licenseDb, keyStore, SecurityConfig.getInstance());
        // Lease length comes from lease-ttl-seconds, which defaults to 300.
        this.allocationRepository = new AllocationRepository(dataSource, leaseTtlSeconds);

        // Audit events go to the same database, buffered and flushed every flush-interval-seconds
        // (60 by default), at level ALL.
        AuditConfig auditConfig = AuditConfig.builder()
                .dataSource(dataSource)
                .flushIntervalSeconds(auditFlushIntervalSeconds)
                .level(AuditLevel.ALL)
                .build();
        this.auditService = SignedAuditService.create(auditConfig, "thin-pool-server", null, null, null);
    }

    // ── Endpoints ────────────────────────────────────────────────────────────

    public ThinGrantResponseBody grant(ThinGrantRequestBody request) {
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name, which becomes
            // "Invalid request: ..." below; a null name throws NullPointerException and falls to
            // the generic catch instead.
            GrantType      grantType    = GrantType.valueOf(request.grantType());
            MeteringType   meteringType = MeteringType.valueOf(request.meteringType());
            Edition        edition      = request.edition() != null ? Edition.valueOf(request.edition()) : null;
            // Without a MAC address an empty list is passed rather than null.
            List<MacAddress> macs       = request.macAddress() != null
                    ? List.of(MacAddress.parse(request.macAddress())) : List.of();

            // An empty Optional is turned into null so the not-found reply below can name the
            // requested type.
            Grant grant = grantRepository.findForMac(grantType, meteringType, edition, macs).orElse(null);
            if (grant == null) {
                return new ThinGrantResponseBody(null,
                        "No license grant of type " + grantType + " found");
            }
            return new ThinGrantResponseBody(grant.getRawJwt(), null);
        } catch (IllegalArgumentException e) {
            return new ThinGrantResponseBody(null, "Invalid request: " + e.getMessage());
        } catch (Exception e) {
            log.error("Thin pool grant lookup failed: {}", e.getMessage(), e);
            return new ThinGrantResponseBody(null, e.getMessage());
        }
    }

    public ThinAllocateResponseBody allocate(ThinAllocateRequestBody request) {
        try {
            AllocationRepository.AllocationResult allocResult = allocationRepository.allocate(
                    request.grantId(), request.instanceId(), request.macAddress(),
                    request.userId(), request.cores(), request.limit(),
                    request.productionEdition());

            // Trust-mode requests still change the database but leave no pool audit trail.
            if (request.productionEdition()) {
                logAllocationOutcome(request, allocResult);
            }

            return new ThinAllocateResponseBody(
                    allocResult.outcome().name(), allocResult.usedAtDecision(), null);
        } catch (SQLException e) {
            log.error("Thin pool allocation DB error for grant {}: {}",
                    request.grantId(), e.getMessage(), e);
            return error("Allocation failed: " + e.getMessage());
        } catch (Exception e) {
            log.error("Thin pool allocate request failed: {}", e.getMessage(), e);
            return error(e.getMessage());
        }
    }

    public ThinReleaseResponseBody release(ThinReleaseRequestBody request) {
        try {
            // The audit event is written only after the release succeeds, so a failed release logs
            // nothing.
            allocationRepository.release(request.grantId(), request.instanceId());

            if (request.productionEdition()) {
                auditService.log(AuditEvent.poolReleased(
                        request.grantId(), request.instanceId(), 0L));
            }

            return new ThinReleaseResponseBody(true, "Released");
        } catch (Exception e) {
            log.warn("Thin pool release failed: {}", e.getMessage(), e);
            return new ThinReleaseResponseBody(false, "Release failed: " + e.getMessage());
        }
    }

    public ThinTransactionResponseBody transaction(ThinTransactionRequestBody request) {
        try {
            // Each call is recorded as a programStarted runtime event with the literal
            // "transaction" and the request's grant id attached.
            RuntimeAuditEvent event = RuntimeAuditEvent.programStarted(
                    request.programName(), "transaction", request.userId());
            event.setGrantId(request.grantId());
            auditService.log(event);
            return new ThinTransactionResponseBody(true, "Logged");
        } catch (Exception e) {
            log.error("Thin pool transaction request failed: {}", e.getMessage(), e);
            return new ThinTransactionResponseBody(false, e.getMessage());
        }
    }

    public ThinTransactionBatchResponseBody transactionBatch(
            ThinTransactionBatchRequestBody request) {
        try {
            // Entries are logged one by one. If one fails partway, the earlier ones stay logged,
            // yet the reply reports false with count 0. An empty list gives success with count 0.
            for (ThinTransactionBatchRequestBody.Entry entry : request.transactions()) {
                RuntimeAuditEvent event = RuntimeAuditEvent.programStarted(
                        entry.programName(), "transaction", entry.userId());
                event.setGrantId(request.grantId());
                auditService.log(event);
            }
            // The count is the list size, which equals the number of events logged because any
            // failure skips this line.
            return new ThinTransactionBatchResponseBody(true, request.transactions().size(), "Logged");
        } catch (Exception e) {
            log.error("Thin pool transaction batch failed: {}", e.getMessage(), e);
            return new ThinTransactionBatchResponseBody(false, 0, e.getMessage());
        }
    }

    public ThinAllocationListResponseBody cleanExpired(ThinCleanExpiredRequestBody request) {
        try {
            // Returns whatever the repository reclaimed; an empty list means nothing had expired.
            List<AllocationRepository.ExpiredAllocation> reclaimed =
                    allocationRepository.reclaimExpired(request.grantId());
            return new ThinAllocationListResponseBody(toBodies(reclaimed), null);
        } catch (Exception e) {
            log.error("Thin pool clean-expired failed: {}", e.getMessage(), e);
            return listError(e.getMessage());
        }
    }

    public ThinAllocationListResponseBody releaseByProcess(
            ThinReleaseByProcessRequestBody request) {
        try {
            List<AllocationRepository.ExpiredAllocation> released =
                    allocationRepository.releaseByProcessId(request.grantId(), request.processId());
            return new ThinAllocationListResponseBody(toBodies(released), null);
        } catch (Exception e) {
            log.error("Thin pool release-by-process failed: {}", e.getMessage(), e);
            return listError(e.getMessage());
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private void logAllocationOutcome(ThinAllocateRequestBody request,
                                       AllocationRepository.AllocationResult allocResult) {
        // ALLOCATED and RENEWED log an allocation, ALLOCATED_OVER_QUOTA logs both an allocation
        // and a quota breach, and QUOTA_EXCEEDED logs only the breach.
        switch (allocResult.outcome()) {
            case ALLOCATED, RENEWED ->
                auditService.log(AuditEvent.poolAllocated(
                        request.grantId(), request.instanceId(), request.cores()));
            case ALLOCATED_OVER_QUOTA -> {
                auditService.log(AuditEvent.poolAllocated(
                        request.grantId(), request.instanceId(), request.cores()));
                // Remaining capacity is clamped at zero: with limit 10 and 8 used it is 2, while
                // with 12 used it is max(0, -2) = 0.
                int available = Math.max(0, request.limit() - allocResult.usedAtDecision());
                auditService.log(AuditEvent.poolQuotaExceeded(
                        request.grantId(), GrantType.valueOf(request.grantType()),
                        request.cores(), available));
            }
            case QUOTA_EXCEEDED -> {
                int available = Math.max(0, request.limit() - allocResult.usedAtDecision());
                auditService.log(AuditEvent.poolQuotaExceeded(
                        request.grantId(), GrantType.valueOf(request.grantType()),
                        request.cores(), available));
            }
            default -> {} // other outcomes — no audit
        }
    }

    private static List<ExpiredAllocationBody> toBodies(
            List<AllocationRepository.ExpiredAllocation> allocations) {
        // Only the instance id and the core count of each repository entry reach the client.
        return allocations.stream()
                .map(a -> new ExpiredAllocationBody(a.instanceId(), a.cores()))
                .toList();
    }

    private static ThinAllocationListResponseBody listError(String message) {
        // An empty list rather than null, so clients can iterate the result without a null check.
        return new ThinAllocationListResponseBody(List.of(), message);
    }

    private static ThinAllocateResponseBody error(String message) {
        // "ERROR" shares the outcome field with the repository's enum names, so clients must treat
        // it as its own value.
        return new ThinAllocateResponseBody("ERROR", 0, message);
    }
}
