package com.zenreza.license.db;

import com.zenreza.license.LicenseDatabaseException;
import com.zenreza.license.LicenseException;
import com.zenreza.license.LicenseNotFoundException;
import com.zenreza.license.hardware.MacAddress;
import com.zenreza.license.jwt.BoundAllocation;
import com.zenreza.license.jwt.Edition;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantLoader;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.jwt.MeteringType;
import com.zenreza.license.security.SecurityConfig;
import com.zenreza.license.security.SecurityGuard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.JdbiException;
import org.jdbi.v3.core.statement.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database repository for managing license grants.
 *
 * <p>Responsible for:
 * <ul>
 *   <li>Storing grants together with a hash of their raw JWT
 *   <li>Querying grants by type, edition, metering type, and MAC address
 *   <li>Managing check-in timestamps for online grants
 *   <li>Preventing concurrent check-in attempts via lease-based claims
 * </ul>
 *
 * @see GrantLoader#load(String, boolean)
 */
public class GrantRepository {
    private static final Logger log = LoggerFactory.getLogger(GrantRepository.class);

    private final Jdbi jdbi;
    private final GrantLoader grantLoader;
    private final SecurityConfig securityConfig;
    private final SqlDialect dialect;

    /** metadata key holding the ISO-8601 checkout expiry */
    public static final String CHECKOUT_EXPIRES_KEY = "checkout_expires_at";

    /**
     * Creates a new grant repository backed by the given data source.
     *
     * <p>Uses the datasource as a supplier so JDBI acquires (and releases) a
     * connection per operation.
     *
     * @param dataSource the dialect-aware data source
     * @param keyStore the key store for verifying grant signatures
     * @param securityConfig security configuration for tamper detection
     * @throws LicenseException if the class integrity check fails
     */
    public GrantRepository(LicenseDataSource dataSource,
                            KeyStore keyStore, SecurityConfig securityConfig) throws LicenseException {
        this.dialect = dataSource.getDialect();
        this.grantLoader = new GrantLoader(keyStore);
        this.securityConfig = securityConfig;
        // Each operation borrows a fresh connection from the data source.
        this.jdbi = Jdbi.create(() -> {
            try {
                return dataSource.getConnection();
            } catch (com.zenreza.license.LicenseDatabaseException e) {
                Throwable cause = e.getCause();
                // A JDBI connection supplier may throw only SQLException. The driver's own
                // SQLException is passed on where there is one; anything else is wrapped.
                throw cause instanceof SQLException sq ? sq : new SQLException(e.getMessage(), e);
            }
        });
        // Runs after every field is set. A failure escapes the constructor, so no repository
        // instance is returned.
        SecurityGuard.verifyClassIntegrity(GrantRepository.class, securityConfig);
        SecurityGuard.verifyClassIntegrity(GrantLoader.class, securityConfig);
    }

    /**
     * Stores a grant in the database.
     *
     * <p>If a grant with the same ID already exists, it is updated.
     *
     * @param grant the grant to store
     * @throws LicenseDatabaseException if database access fails
     */
    public void store(Grant grant) throws LicenseDatabaseException {
        try {
            jdbi.useHandle(h -> storeInHandle(h, grant));
        } catch (JdbiException e) {
            throw dbException("Failed to store grant", e);
        }
    }

    /**
     * Atomically stores a grant and records its check-in timestamp in one
     * transaction, so {@code last_checkin} either advances together with the
     * stored grant or neither value moves.
     *
     * @param grant the freshly-fetched grant
     * @param checkinTime the wall-clock time of the check-in
     * @throws LicenseDatabaseException if database access fails
     */
    public void storeCheckInResult(Grant grant, java.time.Instant checkinTime)
            throws LicenseDatabaseException {
        try {
            // Both statements share one transaction. If the upsert fails, last_checkin is not
            // touched; if the update fails, the upsert is rolled back.
            jdbi.useTransaction(h -> {
                storeInHandle(h, grant);
                // Runs after the upsert so the row exists even for a grant stored for the first
                // time.
                h.createUpdate("UPDATE grants SET last_checkin = :ts WHERE id = :id")
                        .bind("ts", java.sql.Timestamp.from(checkinTime))
                        .bind("id", grant.getId())
                        .execute();
            });
        } catch (JdbiException e) {
            throw dbException("Failed to store check-in result", e);
        }
    }

    /**
     * Shared by store and storeCheckInResult so both write the same columns. It works on the
     * caller's handle so it can join a transaction.
     */
    private void storeInHandle(Handle h, Grant grant) {
        h.createUpdate(dialect.upsertGrant())
                .bind("id", grant.getId())
                .bind("tenant", grant.getTenant())
                .bind("product", grant.getProduct())
                .bind("edition", grant.getEdition())
                .bind("mode", grant.getMode().name())
                .bind("instanceBinding", grant.getInstanceBinding())
                .bind("licensedCores", licensedCores(grant))
                .bind("boundMacs", boundMacs(grant))
                .bind("rawJwt", grant.getRawJwt())
                .bind("jwtHash", sha256Hex(grant.getRawJwt()))
                .bind("expiresAt", java.sql.Timestamp.from(grant.getExpiresAt()))
                .bind("type", grant.getType().name())
                .bind("meteringType", grant.getMeteringType().name())
                .execute();
    }

    /**
     * Finds a grant by type (standalone compatibility).
     *
     * <p>Returns the most recently imported grant of the specified type.
     * Use {@link #findByType(GrantType, MeteringType)} for explicit metering selection.
     *
     * @param type the grant type to search for
     * @return the grant if found
     * @throws LicenseException if the grant cannot be loaded or verified
     */
    public Optional<Grant> findByType(GrantType type) throws LicenseException {
        // appendLimit1 lets each dialect express its own single-row limit. With imported_at DESC,
        // that row is the newest import.
        String sql = dialect.appendLimit1("SELECT raw_jwt, jwt_hash FROM grants WHERE type = :type ORDER BY imported_at DESC");
        Optional<Grant> grant = findGrant(sql, Map.of("type", type.name()));
        // The type claimed by the signed JWT must agree with the row's type column.
        if (grant.isPresent() && grant.get().getType() != type) {
            throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                    "Grant type mismatch: JWT claims type=" + grant.get().getType()
                            + " but database row has type=" + type);
        }
        return grant;
    }

    /**
     * Finds a grant by type and metering type (standalone compatibility).
     *
     * @param type the grant type
     * @param meteringType the expected metering type
     * @return the grant if found
     * @throws LicenseException if the grant cannot be loaded or verified
     */
    public Optional<Grant> findByType(GrantType type, MeteringType meteringType) throws LicenseException {
        return findByType(type, meteringType, null);
    }

    /**
     * Finds a grant by type, metering type, and optional edition (standalone compatibility).
     *
     * @param type the grant type
     * @param meteringType the expected metering type
     * @param edition optional edition filter
     * @return the grant if found
     * @throws LicenseException if the grant cannot be loaded or verified
     */
    public Optional<Grant> findByType(GrantType type, MeteringType meteringType, Edition edition) throws LicenseException {
        // The edition clause and its binding hang on the same null check. Adding one without the
        // other leaves an unbound or unused parameter.
        String sql = dialect.appendLimit1("SELECT raw_jwt, jwt_hash FROM grants "
                + "WHERE type = :type AND metering_type = :meteringType"
                + (edition != null ? " AND edition = :edition" : "")
                + " ORDER BY imported_at DESC");
        Map<String, Object> params = new HashMap<>();
        params.put("type", type.name());
        params.put("meteringType", meteringType.name());
        if (edition != null) {
            // Editions are matched by wire value, while type and metering type are matched by enum
            // name.
            params.put("edition", edition.toWireValue());
        }
        Optional<Grant> grant = findGrant(sql, params);
        // Same type guard as findByType(GrantType).
        if (grant.isPresent() && grant.get().getType() != type) {
            throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                    "Grant type mismatch: JWT claims type=" + grant.get().getType()
                            + " but database row has type=" + type);
        }
        return grant;
    }

    /**
     * Finds the most recently imported grant in the database.
     *
     * @return the grant if found
     * @throws LicenseException if the grant cannot be loaded or verified
     */
    public Optional<Grant> find() throws LicenseException {
        String sql = dialect.appendLimit1("SELECT raw_jwt, jwt_hash FROM grants ORDER BY imported_at DESC");
        return findGrant(sql, Map.of());
    }

    /**
     * Finds a grant by its unique ID.
     *
     * @param grantId the grant ID
     * @return the grant if found
     * @throws LicenseException if the grant cannot be loaded or verified
     */
    public Optional<Grant> findById(String grantId) throws LicenseException {
        // No row limit here. If several rows matched, all would be loaded and any failure raised,
        // though only the first is returned.
        return findGrant("SELECT raw_jwt, jwt_hash FROM grants WHERE id = :id",
                Map.of("id", grantId));
    }

    /**
     * Returns all stored grants (empty if none), newest first. Rows that fail
     * to load are skipped.
     *
     * @return all stored grants
     * @throws LicenseException if grants cannot be loaded
     */
    public List<Grant> findAll() throws LicenseException {
        // Skipping means one bad row does not hide the others. A caller cannot tell a skipped row
        // from an absent one.
        return findGrants("SELECT raw_jwt, jwt_hash FROM grants ORDER BY imported_at DESC", Map.of(), true);
    }

    /**
     * Returns all stored grants of a given type (e.g. TERM or MEL).
     *
     * @param type the grant type (TERM, MEL, …)
     * @return all grants of that type, newest first
     * @throws LicenseException if grants cannot be loaded
     */
    public List<Grant> findAllByType(GrantType type) throws LicenseException {
        String sql = "SELECT raw_jwt, jwt_hash FROM grants WHERE type = :type ORDER BY imported_at DESC";
        // The type guard sees only rows that loaded. A loaded grant of the wrong type fails the
        // whole call, even though unloadable rows were skipped.
        List<Grant> grants = findGrants(sql, Map.of("type", type.name()), true);
        // The type claimed by each signed JWT must agree with the row's type column.
        for (Grant g : grants) {
            if (g.getType() != type) {
                throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                        "Grant type mismatch: JWT claims type=" + g.getType()
                                + " but database row has type=" + type);
            }
        }
        return grants;
    }

    /**
     * Returns all grants of a given type and metering type.
     *
     * @param type the grant type (TERM, MEL, …)
     * @param meteringType the metering model (USERS, INSTANCES, …)
     * @return all matching grants, newest first
     * @throws LicenseException if grants cannot be loaded
     */
    public List<Grant> findAllByType(GrantType type, MeteringType meteringType) throws LicenseException {
        return findAllByType(type, meteringType, null);
    }

    /**
     * Returns all grants of a given type, metering type, and optional edition.
     *
     * @param type the grant type (TERM, MEL, …)
     * @param meteringType the metering model (USERS, INSTANCES, …)
     * @param edition optional edition filter
     * @return all matching grants (empty if none)
     * @throws LicenseException if grants cannot be loaded
     */
    public List<Grant> findAllByType(GrantType type, MeteringType meteringType, Edition edition) throws LicenseException {
        String sql = "SELECT raw_jwt, jwt_hash FROM grants "
                + "WHERE type = :type AND metering_type = :meteringType"
                + (edition != null ? " AND edition = :edition" : "")
                + " ORDER BY imported_at DESC";
        Map<String, Object> params = new HashMap<>();
        params.put("type", type.name());
        params.put("meteringType", meteringType.name());
        if (edition != null) {
            params.put("edition", edition.toWireValue());
        }
        List<Grant> grants = findGrants(sql, params, true);
        // Same type guard as findAllByType(GrantType).
        for (Grant g : grants) {
            if (g.getType() != type) {
                throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                        "Grant type mismatch: JWT claims type=" + g.getType()
                                + " but database row has type=" + type);
            }
        }
        return grants;
    }

    /**
     * Finds the grant that applies to <em>this</em> instance, selecting by the
     * instance's MAC addresses rather than by row order alone.
     *
     * <p>A BOUND grant that allocates one of the given MACs is preferred. When
     * several grants bind this instance, a grant that is not expired wins, then
     * the one with the latest {@code expiresAt}. When none binds this instance,
     * the newest imported candidate is returned.
     *
     * @param type grant type
     * @param macs this instance's MAC addresses (used to match MAC-bound grants)
     * @return the best-matching grant, or empty if none exists
     * @throws LicenseException if grants cannot be loaded
     */
    public Optional<Grant> findForMac(GrantType type, List<MacAddress> macs)
            throws LicenseException {
        return resolveForMac(findAllByType(type), macs);
    }

    /**
     * Metering-typed variant of {@link #findForMac(GrantType, List)}.
     */
    public Optional<Grant> findForMac(GrantType type, MeteringType meteringType, List<MacAddress> macs)
            throws LicenseException {
        return resolveForMac(findAllByType(type, meteringType), macs);
    }

    /**
     * Edition-filtered variant of {@link #findForMac(GrantType, List)}: the
     * candidate set is limited to the given edition before MAC matching.
     * Callers with no edition constraint should use
     * {@link #findForMac(GrantType, MeteringType, List)}.
     */
    public Optional<Grant> findForMac(GrantType type, MeteringType meteringType, Edition edition, List<MacAddress> macs)
            throws LicenseException {
        return resolveForMac(findAllByType(type, meteringType, edition), macs);
    }

    /**
     * Picks among candidate grants: a BOUND grant allocating one of this instance's
     * MACs wins, else the first candidate. Empty when there are no candidates.
     */
    private Optional<Grant> resolveForMac(List<Grant> candidates, List<MacAddress> macs) {
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        // Candidates that actually bind this instance.
        List<Grant> boundMatches = candidates.stream()
                .filter(g -> g.getMode() == com.zenreza.license.jwt.GrantMode.BOUND)
                .filter(g -> macs.stream().anyMatch(m -> g.getAllocationForMac(m.getAddress()) != null))
                .toList();
        // With no bound match, expiry is not considered; the newest import is returned even if
        // expired.
        if (boundMatches.isEmpty()) {
            // No grant binds this instance: candidates are ordered by imported_at DESC,
            // so the first is the newest imported.
            return Optional.of(candidates.get(0));
        }
        // Boolean orders false before true, so max prefers a grant that is not expired. For
        // example, B (not expired, earlier expiry) beats A (expired, later expiry). Between two
        // live grants the later expiresAt wins. On a full tie, max keeps the earlier candidate,
        // which is the newer import.
        return boundMatches.stream()
                // A non-expired grant beats an expired one; ties fall through to the
                // latest expiry timestamp.
                .max(Comparator.comparing((Grant g) -> !g.isExpired())
                        .thenComparing(Grant::getExpiresAt));
    }

    /** Runs a query and returns the first grant, hash-verified. */
    private Optional<Grant> findGrant(String sql, Map<String, Object> params)
            throws LicenseException {
        // Every matching row is loaded and verified even though only the first is returned, so a
        // failing row anywhere in the result fails the call.
        return findGrants(sql, params).stream().findFirst();
    }

    /**
     * Returns true when the stored {@code checkout_expires_at} lies in the past.
     * Returns false when it is missing, unparseable, or cannot be read.
     */
    private boolean isCheckoutExpired() {
        try {
            return jdbi.withHandle(h -> h
                    .createQuery("SELECT metadata_value FROM metadata WHERE metadata_key = :key")
                    .bind("key", CHECKOUT_EXPIRES_KEY)
                    .mapTo(String.class)
                    .findFirst()
                    .map(ts -> {
                        try {
                            return Instant.parse(ts).isBefore(Instant.now());
                        } catch (Exception e) {
                            return false;
                        }
                    })
                    .orElse(false));
        } catch (JdbiException e) {
            return false;
        }
    }

    /** Runs a query and hash-verifies every matching row; any unloadable row is raised. */
    private List<Grant> findGrants(String sql, Map<String, Object> params)
            throws LicenseException {
        return findGrants(sql, params, false);
    }

    private record RawGrantRow(String rawJwt, String storedHash) {}

    /**
     * Runs a query and hash-verifies and loads every matching row. Returns an
     * empty list when the checkout has expired.
     *
     * <p>The rows are materialized out of the handle first and only then hash-verified
     * and deserialised, so the connection goes back to the pool before that work starts.
     *
     * @param skipUnloadable when true, a row that fails to load or verify is skipped
     *       with a warning; when false the failure is raised to the caller
     */
    private List<Grant> findGrants(String sql, Map<String, Object> params, boolean skipUnloadable)
            throws LicenseException {
        // Checked before querying, so once the checkout lapses every finder returns empty, as if
        // no grants were stored.
        if (isCheckoutExpired()) {
            return List.of();
        }
        final List<RawGrantRow> rows;
        try {
            // Only the two strings are read inside the handle. Hashing and JWT loading run after
            // withHandle has returned the connection.
            rows = jdbi.withHandle(h -> {
                Query q = h.createQuery(sql);
                // Every key in params must name a parameter in sql. Binding a name the statement
                // lacks, or omitting one it uses, fails the query.
                params.forEach(q::bind);
                return q
                        .map((rs, ctx) -> new RawGrantRow(
                                rs.getString("raw_jwt"),
                                rs.getString("jwt_hash")))
                        .list();
            });
        } catch (JdbiException e) {
            throw dbException("Failed to load grant", e);
        }

        // Sized to the row count; skipped rows leave the result shorter than rows.
        List<Grant> result = new ArrayList<>(rows.size());
        for (RawGrantRow row : rows) {
            try {
                result.add(loadAndVerify(row.rawJwt(), row.storedHash()));
            } catch (LicenseException e) {
                // When false, the first failing row aborts the call even if earlier rows loaded.
                if (!skipUnloadable) {
                    throw e;
                }
                log.warn("Skipping unloadable grant row: {}", e.getMessage());
            }
        }
        return result;
    }

    private Grant loadAndVerify(String rawJwt, String storedHash) throws LicenseException {
        // The stored hash is compared before the JWT is parsed, so an altered raw_jwt is rejected
        // as a hash mismatch before signature verification runs.
        if (storedHash != null && !storedHash.equals(sha256Hex(rawJwt))) {
            throw new LicenseException(LicenseException.ErrorCode.INVALID_SIGNATURE,
                    "Grant record hash mismatch — database may have been tampered with");
        }
        return grantLoader.load(rawJwt, false);
    }

    /**
     * Checks if a grant of the specified type exists in the database.
     *
     * @param type the grant type to check
     * @return true if at least one grant of this type exists
     */
    public boolean existsByType(GrantType type) throws LicenseDatabaseException {
        if (isCheckoutExpired()) {
            return false;
        }
        // Only presence matters here. No grant is loaded or hash-verified, so a row that would
        // fail to load still counts as existing.
        String sql = dialect.appendLimit1("SELECT 1 FROM grants WHERE type = :type");
        try {
            return jdbi.withHandle(h -> h.createQuery(sql)
                    .bind("type", type.name())
                    .mapTo(Integer.class)
                    .findFirst()
                    .isPresent());
        } catch (JdbiException e) {
            throw dbException("Failed to check grant existence", e);
        }
    }

    /**
     * Checks if a grant of the specified type and metering type exists in the database.
     *
     * @param type the grant type to check
     * @param meteringType the expected metering type
     * @return true if at least one matching grant exists
     */
    public boolean existsByType(GrantType type, MeteringType meteringType) throws LicenseDatabaseException {
        return existsByType(type, meteringType, null);
    }

    /**
     * Checks if a grant of the specified type, metering type, and optional edition exists in the database.
     *
     * @param type the grant type to check
     * @param meteringType the expected metering type
     * @param edition optional edition filter
     * @return true if at least one matching grant exists
     */
    public boolean existsByType(GrantType type, MeteringType meteringType, Edition edition) throws LicenseDatabaseException {
        if (isCheckoutExpired()) {
            return false;
        }
        String sql = dialect.appendLimit1("SELECT 1 FROM grants WHERE type = :type AND metering_type = :meteringType"
                + (edition != null ? " AND edition = :edition" : ""));
        try {
            return jdbi.withHandle(h -> {
                var q = h.createQuery(sql).bind("type", type.name()).bind("meteringType", meteringType.name());
                if (edition != null) {
                    q.bind("edition", edition.toWireValue());
                }
                return q.mapTo(Integer.class).findFirst().isPresent();
            });
        } catch (JdbiException e) {
            throw dbException("Failed to check grant existence", e);
        }
    }

    /**
     * Deletes a grant from the database.
     *
     * @param grantId the grant ID to delete
     * @return true if a grant was deleted
     */
    public boolean deleteById(String grantId) throws LicenseDatabaseException {
        try {
            return jdbi.withHandle(h -> h.createUpdate("DELETE FROM grants WHERE id = :id")
                    .bind("id", grantId)
                    .execute() > 0);
        } catch (JdbiException e) {
            throw dbException("Failed to delete grant", e);
        }
    }

    /**
     * Updates the last check-in timestamp for an online grant.
     *
     * @param grantId the grant ID
     * @param timestamp the check-in timestamp
     * @throws LicenseNotFoundException if the grant doesn't exist
     * @throws LicenseDatabaseException if database access fails
     */
    public void updateLastCheckin(String grantId, Instant timestamp) throws LicenseNotFoundException, LicenseDatabaseException {
        try {
            // A count of 0 means no grant has that id. The not-found exception is not a
            // JdbiException, so it passes the catch unwrapped.
            int updated = jdbi.withHandle(h -> h.createUpdate(
                        "UPDATE grants SET last_checkin = :ts WHERE id = :id")
                    .bind("ts", java.sql.Timestamp.from(timestamp))
                    .bind("id", grantId)
                    .execute());

            if (updated == 0) {
                throw new LicenseNotFoundException("Grant not found: " + grantId);
            }
        } catch (JdbiException e) {
            throw dbException("Failed to update check-in timestamp", e);
        }
    }

    /**
     * Gets the last check-in timestamp for a grant.
     *
     * @param grantId the grant ID
     * @return the last check-in timestamp, or empty if grant not found
     * @throws LicenseDatabaseException if database access fails
     */
    public Optional<Instant> getLastCheckin(String grantId) throws LicenseDatabaseException {
        try {
            return jdbi.withHandle(h -> h.createQuery("SELECT last_checkin FROM grants WHERE id = :id")
                    .bind("id", grantId)
                    .map((rs, ctx) -> {
                        java.sql.Timestamp ts = rs.getTimestamp("last_checkin");
                        return ts != null ? ts.toInstant() : null;
                    })
                    .findFirst());
        } catch (JdbiException e) {
            throw dbException("Failed to get check-in timestamp", e);
        }
    }

    /**
     * Gets the unique instance ID for this installation.
     *
     * <p>Generates one if it doesn't exist.
     *
     * @return the instance ID
     * @throws LicenseDatabaseException if database access fails
     */
    public String getInstanceId() throws LicenseDatabaseException {
        return InstanceId.getOrCreate(jdbi, dialect);
    }

    // ─── Check-in Lock Persistence ───
    // Stored in the checkin_locks table.
    // Rows are lazily created on first access.

    private final java.util.Set<String> knownCheckinLockRows = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Atomically claims a grant for a check-in operation.
     *
     * <p>Uses a single CAS UPDATE that succeeds only if the row is unclaimed or the existing
     * lease has expired. Multi-instance safe: racing instances see zero rows affected.
     *
     * @param grantId the grant ID to claim
     * @param instanceId the instance claiming the grant
     * @param leaseSeconds how long the claim holds good
     * @return true if the claim was acquired
     * @throws LicenseDatabaseException if database access fails
     */
    public boolean tryClaimCheckin(String grantId, String instanceId, long leaseSeconds) throws LicenseDatabaseException {
        // The claim is an UPDATE, which changes nothing if the row is absent, so the row must be
        // created first.
        ensureCheckinLockRowExists(grantId);
        Instant now = Instant.now();
        // Example: a leaseSeconds of 300 stores claimed_until as now plus 300 s. Another instance
        // can take over only once its own clock passes that.
        Instant until = now.plusSeconds(leaseSeconds);

        try {
            int updated = jdbi.withHandle(h -> h.createUpdate("""
                        UPDATE checkin_locks
                        SET holder = :holder, claimed_until = :until
                        WHERE grant_id = :grantId
                        AND (claimed_until IS NULL OR claimed_until < :now)
                        """)
                    .bind("holder", instanceId)
                    .bind("until", java.sql.Timestamp.from(until))
                    .bind("grantId", grantId)
                    .bind("now", java.sql.Timestamp.from(now))
                    .execute());
            // One lock row per grant_id is assumed. A result of 0 means a live lease exists, held
            // by any instance including this one.
            return updated == 1;
        } catch (JdbiException e) {
            throw dbException("Failed to claim check-in lock", e);
        }
    }

    /**
     * Releases a previously-claimed check-in lease held by the given instance.
     */
    public void releaseCheckinClaim(String grantId, String instanceId) throws LicenseDatabaseException {
        try {
            // The epoch satisfies the claim condition claimed_until < :now, so the next claimer
            // succeeds at once. The holder filter means an instance whose lease was already taken
            // over releases nothing.
            jdbi.useHandle(h -> h.createUpdate("""
                    UPDATE checkin_locks
                    SET claimed_until = :past
                    WHERE grant_id = :grantId AND holder = :holder
                    """)
                    .bind("past", java.sql.Timestamp.from(Instant.EPOCH))
                    .bind("grantId", grantId)
                    .bind("holder", instanceId)
                    .execute());
        } catch (JdbiException e) {
            throw dbException("Failed to release check-in lock", e);
        }
    }

    /**
     * Ensures a check-in lock row exists for the given grant. When two inserts race,
     * the losing one fails with an integrity constraint violation (SQLState 23xxx),
     * which is the expected outcome and treated as success.
     */
    private void ensureCheckinLockRowExists(String grantId) throws LicenseDatabaseException {
        if (knownCheckinLockRows.contains(grantId)) return;
        try {
            jdbi.useHandle(h -> h.execute(
                    "INSERT INTO checkin_locks (grant_id) VALUES (?)",
                    grantId));
            // The id is cached only after the insert succeeds or a constraint error shows the row
            // exists. Any other failure leaves it uncached, so the next call tries again.
            knownCheckinLockRows.add(grantId);
        } catch (JdbiException e) {
            Throwable cause = e.getCause();
            // SQLState class 23 is an integrity constraint violation. The cause is inspected
            // because JDBI wraps the driver's SQLException.
            if (cause instanceof SQLException sq
                    && sq.getSQLState() != null && sq.getSQLState().startsWith("23")) {
                // Concurrent insert won the race — row exists now
                knownCheckinLockRows.add(grantId);
                return;
            }
            throw dbException("Failed to ensure check-in lock row", e);
        }
    }

    /**
     * Records the renewal time in the grant's check-in lock row. This is separate from
     * grants.last_checkin.
     */
    public void recordRenewal(String grantId, Instant when) throws LicenseDatabaseException {
        // The lock row is created first; otherwise the UPDATE would match nothing and the renewal
        // would be lost silently.
        ensureCheckinLockRowExists(grantId);
        try {
            jdbi.useHandle(h -> h.createUpdate(
                            "UPDATE checkin_locks SET last_renewed_at = :when WHERE grant_id = :grantId")
                    .bind("when", java.sql.Timestamp.from(when))
                    .bind("grantId", grantId)
                    .execute());
        } catch (JdbiException e) {
            throw dbException("Failed to record renewal", e);
        }
    }

    /**
     * Empty both when no lock row exists and when the row has no renewal recorded.
     */
    public Optional<Instant> getLastRenewedAt(String grantId) throws LicenseDatabaseException {
        try {
            return jdbi.withHandle(h -> h.createQuery(
                            "SELECT last_renewed_at FROM checkin_locks WHERE grant_id = :grantId")
                    .bind("grantId", grantId)
                    .map((rs, ctx) -> {
                        java.sql.Timestamp ts = rs.getTimestamp("last_renewed_at");
                        return ts != null ? ts.toInstant() : null;
                    })
                    .findFirst()
                    .flatMap(Optional::ofNullable));
        } catch (JdbiException e) {
            throw dbException("Failed to read last renewal timestamp", e);
        }
    }

    // ─── Audit Chain Check Throttling ───
    //
    // Audit chain checks are throttled per grant: at most one claim per cooldown
    // window. The most recent check's status is cached in the checkin_locks row
    // so callers can read it between checks.

    /** Atomically claim a per-grant "may run audit check" slot. */
    public boolean tryClaimAuditCheck(String grantId, Duration cooldown) throws LicenseDatabaseException {
        // The lock row must exist or the conditional UPDATE can never succeed.
        ensureCheckinLockRowExists(grantId);
        Instant now = Instant.now();
        // Example: with a cooldown of 1 h, a last check 30 min ago is newer than the cutoff, no
        // row changes, and the result is false. A last check 61 min ago passes, and the timestamp
        // moves to now. Among callers racing in the same window, only one gets true.
        Instant cutoff = now.minus(cooldown);
        try {
            int updated = jdbi.withHandle(h -> h.createUpdate("""
                            UPDATE checkin_locks
                            SET last_audit_check_at = :now
                            WHERE grant_id = :grantId
                              AND (last_audit_check_at IS NULL OR last_audit_check_at < :cutoff)
                            """)
                    .bind("now", java.sql.Timestamp.from(now))
                    .bind("grantId", grantId)
                    .bind("cutoff", java.sql.Timestamp.from(cutoff))
                    .execute());
            return updated == 1;
        } catch (JdbiException e) {
            throw dbException("Failed to claim audit check", e);
        }
    }

    /** Cache the most-recent audit check status so callers can read it cheaply. */
    public void recordAuditCheckResult(String grantId,
            com.zenreza.license.audit.AuditChainStatus status) throws LicenseDatabaseException {
        ensureCheckinLockRowExists(grantId);
        try {
            jdbi.useHandle(h -> h.createUpdate("""
                            UPDATE checkin_locks
                            SET last_audit_check_status = :status
                            WHERE grant_id = :grantId
                            """)
                    .bind("status", status.name())
                    .bind("grantId", grantId)
                    .execute());
        } catch (JdbiException e) {
            throw dbException("Failed to record audit check result", e);
        }
    }

    /** Most-recent audit check status for the given grant, or NOT_CHECKED if none cached. */
    public com.zenreza.license.audit.AuditChainStatus getLastAuditCheckStatus(String grantId)
            throws LicenseDatabaseException {
        try {
            return jdbi.withHandle(h -> h.createQuery("""
                            SELECT last_audit_check_status FROM checkin_locks WHERE grant_id = :grantId
                            """)
                    .bind("grantId", grantId)
                    .map((rs, ctx) -> {
                        String s = rs.getString("last_audit_check_status");
                        // The column must hold the name of an AuditChainStatus constant, as
                        // written by recordAuditCheckResult; valueOf throws on anything else.
                        return s != null
                                ? com.zenreza.license.audit.AuditChainStatus.valueOf(s)
                                : com.zenreza.license.audit.AuditChainStatus.NOT_CHECKED;
                    })
                    .findFirst()
                    .orElse(com.zenreza.license.audit.AuditChainStatus.NOT_CHECKED));
        } catch (JdbiException e) {
            throw dbException("Failed to read last audit check status", e);
        }
    }

    /**
     * Returns true if an online grant with a positive check interval needs a check-in,
     * i.e. the interval deadline or the expiry (whichever comes first) is near.
     * Applies a 10% safety buffer, capped at 6 hours. Returns false when no interval is configured.
     */
    public boolean isCheckinNeeded(Grant grant) throws LicenseDatabaseException {
        // Only online grants are ever due for check-in.
        if (!grant.isOnline()) {
            return false;
        }

        Integer intervalSeconds = grant.getCheckIntervalSeconds();
        if (intervalSeconds == null || intervalSeconds <= 0) {
            // No interval configured: no check-in needed
            return false;
        }

        Optional<Instant> lastCheckin = getLastCheckin(grant.getId());
        if (lastCheckin.isEmpty()) {
            // A grant that has never checked in is due at once.
            return true;
        }

        Instant now = Instant.now();

        // Clock-skew: last checkin is in the future (server clock moved backwards between
        // checkins). Return true so a fresh checkin is forced to re-baseline.
        if (lastCheckin.get().isAfter(now)) {
            return true;
        }

        // 10L keeps the arithmetic in long. Example: an interval of 86400 s gives a buffer of 8640
        // s, so the deadline is 21.6 h after the last check-in. An interval of 604800 s gives
        // 60480 s, capped to 21600 s. An interval under 10 s gives a buffer of 0.
        long bufferSeconds = Math.min(intervalSeconds / 10L, 6 * 3600L);  // 10%, capped at 6h

        Instant intervalDeadline = lastCheckin.get().plusSeconds(intervalSeconds).minusSeconds(bufferSeconds);
        // The same buffer is applied to expiry, so a grant close to expiring is due for check-in
        // even when its interval has not run out.
        Instant expiryDeadline = grant.getExpiresAt().minusSeconds(bufferSeconds);

        // Use whichever fires first
        Instant deadline = intervalDeadline.isBefore(expiryDeadline) ? intervalDeadline : expiryDeadline;
        // Strictly after, so exactly at the deadline is not yet due.
        return now.isAfter(deadline);
    }

    private static LicenseDatabaseException dbException(String msg, Throwable cause) {
        // Unwraps one level so the message carries the underlying text rather than JDBI's wrapper.
        // Deeper causes are not unwrapped.
        Throwable root = cause.getCause() != null ? cause.getCause() : cause;
        return new LicenseDatabaseException(
                com.zenreza.license.LicenseException.ErrorCode.INTERNAL_ERROR,
                msg + ": " + root.getMessage(), root);
    }

    /**
     * The {@code grants.licensed_cores} column: the core quota a grant authorizes.
     * Taken from {@code quotas.cores} when the grant has quotas, otherwise the sum of
     * the {@code boundInstances} core allocations; {@code null} when neither is present.
     */
    private static Integer licensedCores(Grant grant) {
        if (grant.getQuotas() != null) {
            // Quotas take precedence even without a cores entry, in which case the column is null
            // rather than the bound-instance sum.
            return grant.getQuotas().get("cores");
        }
        if (grant.getBoundInstances() != null) {
            // Example: allocations of 4 and 8 cores store 12. An empty map stores 0, not null.
            return grant.getBoundInstances().values().stream()
                    .mapToInt(BoundAllocation::cores)
                    .sum();
        }
        return null;
    }

    /**
     * The {@code grants.bound_macs} column: the MACs a MAC-bound grant authorizes, sorted
     * and comma-separated. {@code null} for a grant with no MAC binding.
     */
    private static String boundMacs(Grant grant) {
        if (grant.getBoundInstances() == null) {
            return null;
        }
        // Sorting makes the same set of MACs always produce the same column text, whatever the map
        // order. The separator is a comma followed by a space.
        return grant.getBoundInstances().keySet().stream()
                .sorted()
                .collect(java.util.stream.Collectors.joining(", "));
    }


    // =========================================================================
    // Integrity helpers
    // =========================================================================

    private static String sha256Hex(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
