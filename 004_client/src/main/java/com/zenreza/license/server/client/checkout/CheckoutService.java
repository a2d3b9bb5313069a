/*
 * Lends developer-edition pool grants from the live license database to an offline install.
 * checkout validates the request, loads eligible grants, reserves cores on each one under a single
 * borrow instance id, and renders an H2 script holding the schema, the grants, blocking
 * allocations and checkout metadata. release takes back one grant's reservation by grant id and
 * that instance id, then writes and flushes a signed audit event. The constructor points the grant
 * repository, allocation repository and audit service at the same JDBC settings, so checkout and
 * release work on one shared pool.
 */
package com.zenreza.license.server.client.checkout;

import com.zenreza.license.LicenseException;
import com.zenreza.license.audit.AuditConfig;
import com.zenreza.license.audit.AuditEvent;
import com.zenreza.license.audit.AuditLevel;
import com.zenreza.license.audit.SignedAuditService;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.db.LicenseDataSource;
import com.zenreza.license.enforcement.AllocationRepository;
import com.zenreza.license.enforcement.PoolAllocationPolicy;
import com.zenreza.license.jwt.BoundAllocation;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantMode;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.security.SecurityConfig;
import com.zenreza.license.server.client.config.ThinServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CheckoutService {

    private static final Logger log = LoggerFactory.getLogger(CheckoutService.class);

    /**
     * Both repositories act on the live database; the offline database exists here only as
     * generated SQL text.
     */
    private final GrantRepository liveGrantRepository;
    private final AllocationRepository liveAllocationRepository;
    private final KeyStore keyStore;
    private final SignedAuditService auditService;
    private final ThinServerConfig thinServerConfig;

    /**
     * Classpath resource whose text opens every generated script; if it is missing, checkout
     * returns an error result.
     */
    private static final String H2_SCHEMA_RESOURCE = "/sql/schema-h2.sql";

    public CheckoutService(
            @Value("${license.server.pool.jdbc-url}") String jdbcUrl,
            @Value("${license.server.pool.username}") String username,
            @Value("${license.server.pool.password}") String password,
            @Value("${license.server.pool.lease-ttl-seconds:300}") int leaseTtlSeconds,
            @Value("${license.server.verifying-key-dir:}") String verifyingKeyDir,
            @Value("${license.server.audit.flush-interval-seconds:60}") int auditFlushIntervalSeconds,
            ThinServerConfig thinServerConfig) throws LicenseException {
        LicenseDataSource dataSource = new LicenseDataSource(jdbcUrl, username, password);
        // A missing or blank key directory falls back to the no-argument KeyStore.
        this.keyStore = (verifyingKeyDir != null && !verifyingKeyDir.isBlank())
                ? new KeyStore(Path.of(verifyingKeyDir))
                : new KeyStore();
        this.liveGrantRepository = new GrantRepository(dataSource, keyStore, SecurityConfig.getInstance());
        // Lease TTL defaults to 300 seconds when the property is absent.
        this.liveAllocationRepository = new AllocationRepository(jdbcUrl, username, password, leaseTtlSeconds);
        this.thinServerConfig = thinServerConfig;
        AuditConfig auditConfig = AuditConfig.builder()
                .jdbcUrl(jdbcUrl).username(username).password(password)
                .flushIntervalSeconds(auditFlushIntervalSeconds)
                .level(AuditLevel.ALL).build();
        // Level ALL records every event, and events are flushed every 60 seconds by default.
        this.auditService = SignedAuditService.create(auditConfig, "checkout-service", null, null, null);
    }

    /**
     * Checks run in order and the first failure is returned, so a disabled server reports that
     * error even when the other fields are also invalid.
     */
    public CheckoutResult checkout(int cores, int days, String userId, String macAddress) {
        // Checkout only works when explicitly enabled on this thin server.
        if (!thinServerConfig.isCheckoutEnabled()) {
            return CheckoutResult.error("Checkout is disabled on this thin server");
        }

        if (cores <= 0) {
            return CheckoutResult.error("cores must be positive");
        }
        if (days <= 0) {
            return CheckoutResult.error("days must be positive");
        }
        if (macAddress == null || macAddress.isBlank()) {
            return CheckoutResult.error("macAddress is required");
        }
        // The same duration sets the live reservation length and the expiry written into the
        // script, e.g. days 30 gives 720 hours for both.
        Duration duration = Duration.ofDays(days);

        // Eligible: developer-edition pool grants, cores quota defined.
        // Load first; reserve second. A grant skipped on core-count grounds
        // is logged; a reservation failure (SQL error, etc.) is also logged —
        // either way the grant is simply left out of the bundle.
        List<Grant> eligible;
        try {
            // Sorting by id fixes the order in which grants are tried and the order of their rows
            // in the script.
            eligible = liveGrantRepository.findAll().stream()
                    .filter(g -> g.isDeveloperEdition() && g.getMode() == GrantMode.POOL)
                    .sorted(Comparator.comparing(Grant::getId))
                    .toList();
        } catch (Exception e) {
            // Any exception during loading, not just SQL errors, ends the checkout before anything
            // is reserved.
            log.error("Checkout failed to load local grants: {}", e.getMessage(), e);
            return CheckoutResult.error("Failed to load local grants: " + e.getMessage());
        }

        if (eligible.isEmpty()) {
            return CheckoutResult.error("No developer-edition pool-mode grants available to check out");
        }

        List<ReservedGrant> reserved = new ArrayList<>();
        // One reservation id for the whole checkout. The script records it, so the borrowed cores
        // can be handed back through /checkout/release.
        String instanceId = "license-borrow-" + UUID.randomUUID();
        for (Grant grant : eligible) {
            // A grant with no quotas map, or no cores entry in it, yields null here and is skipped
            // below.
            Integer coreLimit = grant.getQuotas() != null ? (Integer) grant.getQuotas().get("cores") : null;
            if (coreLimit == null || coreLimit <= 0) {
                log.info("Checkout skipping grant {} ({}): no cores quota defined",
                        grant.getId(), grant.getType());
                continue;
            }
            // The policy picks the core count for this grant type; a count above the limit skips
            // the grant entirely instead of lending it in part.
            int grantCores = PoolAllocationPolicy.coresToAllocate(
                    grant.getType(), cores, coreLimit, cores);
            if (grantCores > coreLimit) {
                log.info("Checkout skipping grant {} ({}): requested {} cores exceeds its limit of {}",
                        grant.getId(), grant.getType(), grantCores, coreLimit);
                continue;
            }
            try {
                AllocationRepository.AllocationResult result = liveAllocationRepository.checkout(
                        grant.getId(),
                        instanceId,
                        macAddress, grantCores, coreLimit, duration);
                // Only QUOTA_EXCEEDED is treated as a refusal; any other outcome is recorded as a
                // successful reservation.
                if (result.outcome() == AllocationRepository.AllocationOutcome.QUOTA_EXCEEDED) {
                    log.info("Checkout skipping grant {} ({}): pool already at capacity",
                            grant.getId(), grant.getType());
                    continue;
                }
                reserved.add(new ReservedGrant(grant, coreLimit, grantCores));
            } catch (SQLException e) {
                log.error("Checkout reservation failed for grant {}: {}",
                        grant.getId(), e.getMessage(), e);
            }
        }

        if (reserved.isEmpty()) {
            return CheckoutResult.error("No grant could be checked out — every eligible grant "
                    + "is either already at capacity or has no cores quota to spare");
        }

        try {
            // Reaching here means at least one grant was reserved; only the schema resource load
            // can raise the IOException.
            return buildOfflineSql(reserved, duration, instanceId);
        } catch (IOException e) {
            log.error("Checkout failed to build the offline install script: {}", e.getMessage(), e);
            return CheckoutResult.error("Failed to build the offline install script: " + e.getMessage());
        }
    }

    public CheckoutReleaseResult release(String grantId, String instanceId, String userId) {
        if (grantId == null || grantId.isBlank()) {
            return CheckoutReleaseResult.error("grantId is required");
        }
        if (instanceId == null || instanceId.isBlank()) {
            return CheckoutReleaseResult.error("instanceId is required");
        }
        // checkout always generates ids with this prefix, so ordinary pool allocations with other
        // ids are turned away here.
        if (!instanceId.startsWith("license-borrow-")) {
            // Only checkout reservations are releasable here.
            return CheckoutReleaseResult.error("Not a checkout allocation: " + instanceId);
        }
        try {
            List<AllocationRepository.ExpiredAllocation> released =
                    liveAllocationRepository.release(grantId, instanceId);
            // An empty list means no allocation matched this grant and instance pair.
            if (released.isEmpty()) {
                return CheckoutReleaseResult.error("No such checkout allocation for grant " + grantId);
            }
            // The audited core count comes from the first released row.
            auditService.log(AuditEvent.poolReleased(grantId, instanceId, released.get(0).cores(), userId));
            // Flush immediately rather than waiting for the next flush interval.
            auditService.flushNow();
            return CheckoutReleaseResult.success();
        } catch (SQLException e) {
            log.error("Checkout release failed for grant {} instance {}: {}",
                    grantId, instanceId, e.getMessage(), e);
            return CheckoutReleaseResult.error("Release failed: " + e.getMessage());
        }
    }

    /**
     * Millisecond precision, rendered in UTC so the literals do not depend on the server's time
     * zone.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    /**
     * Assembles the script as schema text, then per grant an insert plus an optional blocking
     * allocation, then two metadata rows.
     */
    private CheckoutResult buildOfflineSql(List<ReservedGrant> reserved, Duration duration,
                                           String instanceId) throws IOException {
        StringBuilder sql = new StringBuilder();
        sql.append(loadSchemaScript()).append('\n');

        // One clock reading is shared by every row, so all blocking allocations and the expiry
        // metadata carry the same times.
        Instant now = Instant.now();
        Instant leaseExpires = now.plus(duration);

        for (ReservedGrant rg : reserved) {
            sql.append(grantInsert(rg.grant())).append('\n');

            // Block the part of the grant's core limit that was not checked out,
            // so the offline database only offers the checked-out cores.
            int phantomCores = rg.coreLimit() - rg.cores();
            if (phantomCores > 0) {
                sql.append(allocationInsert(rg.grant().getId(), phantomCores, now, leaseExpires))
                        .append('\n');
            }
        }

        // The expiry is stored as the Instant's ISO-8601 text, and the instance id is kept so the
        // borrowed cores can be released later.
        sql.append("INSERT INTO metadata (metadata_key, metadata_value) VALUES (")
                .append(sqlLiteral("checkout_expires_at")).append(", ")
                .append(sqlLiteral(leaseExpires.toString())).append(");\n");
        sql.append("INSERT INTO metadata (metadata_key, metadata_value) VALUES (")
                .append(sqlLiteral("checkout_instance_id")).append(", ")
                .append(sqlLiteral(instanceId)).append(");\n");

        return CheckoutResult.success(sql.toString());
    }

    /**
     * Reads the whole resource as UTF-8 and closes the stream even when the read fails.
     */
    private static String loadSchemaScript() throws IOException {
        try (InputStream in = CheckoutService.class.getResourceAsStream(H2_SCHEMA_RESOURCE)) {
            if (in == null) {
                throw new IOException("Schema script not found on classpath: " + H2_SCHEMA_RESOURCE);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Every string value passes through sqlLiteral, and jwt_hash is the SHA-256 hex of the raw
     * JWT. For grants reaching here, quotas holds a positive cores value, so licensed_cores is
     * never NULL.
     */
    private static String grantInsert(Grant grant) {
        return "INSERT INTO grants (id, tenant, product, edition, mode, instance_binding, "
                + "licensed_cores, bound_macs,  raw_jwt, jwt_hash, expires_at, "
                + "type, metering_type) VALUES ("
                + sqlLiteral(grant.getId()) + ", "
                + sqlLiteral(grant.getTenant()) + ", "
                + sqlLiteral(grant.getProduct()) + ", "
                + sqlLiteral(grant.getEdition()) + ", "
                + sqlLiteral(grant.getMode().name()) + ", "
                + sqlLiteral(grant.getInstanceBinding()) + ", "
                + (licensedCores(grant) == null ? "NULL" : licensedCores(grant)) + ", "
                + sqlLiteral(boundMacs(grant)) + ", "
                + sqlLiteral(grant.getRawJwt()) + ", "
                + sqlLiteral(sha256Hex(grant.getRawJwt())) + ", "
                + timestampLiteral(grant.getExpiresAt()) + ", "
                + sqlLiteral(grant.getType().name()) + ", "
                + sqlLiteral(grant.getMeteringType().name()) + ");";
    }

    /**
     * Each row gets a fresh UUID id and the fixed instance id license-borrow-reserved, with
     * first_seen and last_seen both set to the checkout time.
     */
    private static String allocationInsert(String grantId, int phantomCores,
                                           Instant now, Instant leaseExpires) {
        return "INSERT INTO allocations (id, grant_id, instance_id, resource_type, "
                + "resource_amount, first_seen, last_seen, lease_expires) VALUES ("
                + sqlLiteral(UUID.randomUUID().toString()) + ", "
                + sqlLiteral(grantId) + ", "
                + sqlLiteral("license-borrow-reserved") + ", "
                + sqlLiteral("cores") + ", "
                + phantomCores + ", "
                + timestampLiteral(now) + ", "
                + timestampLiteral(now) + ", "
                + timestampLiteral(leaseExpires) + ");";
    }

    // Quotas take precedence; otherwise the cores of all bound instances are summed.
    private static Integer licensedCores(Grant grant) {
        // A quotas map without a cores key returns null here, and null becomes NULL in the insert.
        if (grant.getQuotas() != null) {
            return grant.getQuotas().get("cores");
        }
        if (grant.getBoundInstances() != null) {
            // For example, two bound instances with 4 and 8 cores give 12.
            return grant.getBoundInstances().values().stream()
                    .mapToInt(BoundAllocation::cores).sum();
        }
        return null;
    }

    /**
     * Keys are sorted before joining, so keys b and a always give a, b; no bound instances yields
     * null and thus NULL.
     */
    private static String boundMacs(Grant grant) {
        if (grant.getBoundInstances() == null) {
            return null;
        }
        return grant.getBoundInstances().keySet().stream()
                .sorted()
                .collect(Collectors.joining(", "));
    }

    /**
     * Produces 64 lowercase hex characters from the 32-byte digest; every Java platform must
     * supply SHA-256.
     */
    private static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    /**
     * Wraps the formatted instant in an ANSI TIMESTAMP literal, as the generated inserts need.
     */
    private static String timestampLiteral(Instant instant) {
        return "TIMESTAMP '" + TIMESTAMP_FORMAT.format(instant) + "'";
    }

    /**
     * Doubles embedded single quotes, so O'Brien becomes 'O''Brien', and returns unquoted NULL for
     * null.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /**
     * Keeps both the limit and the lent cores so buildOfflineSql can work out how many cores to
     * block.
     */
    private record ReservedGrant(Grant grant, int coreLimit, int cores) {}
}
