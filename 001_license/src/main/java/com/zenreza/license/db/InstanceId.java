package com.zenreza.license.db;

import com.zenreza.license.LicenseDatabaseException;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.JdbiException;

/**
 * Resolves a stable identity for this database server / JVM instance.
 *
 * <p>This class:
 *
 * <ol>
 *   <li>Attempts to read {@code instance_id} from the {@code metadata} table.
 *   <li>If not yet set, generates a new identifier based on the local
 *       hostname (e.g. {@code "prod-server-01"}), falling back to a random
 *       UUID-based value if the hostname cannot be resolved.
 *   <li>Persists the identifier with the dialect's metadata upsert.
 *   <li>Returns the identifier.
 * </ol>
 */
public final class InstanceId {

    private static final String METADATA_KEY = "instance_id";

    private InstanceId() {}

    /**
     * Returns the instance identifier, creating and persisting it if it does
     * not yet exist. If the database access fails, a locally resolved
     * identifier is returned without being persisted.
     *
     * @param jdbi    initialised {@link Jdbi} instance
     * @param dialect SQL dialect for the target database
     * @return non-blank instance identifier string
     */
    public static String getOrCreate(Jdbi jdbi, SqlDialect dialect)
            throws LicenseDatabaseException {
        // Any JdbiException, including a failed connection, yields an identifier that is not
        // persisted. With no usable hostname, that is a fresh random value on every call.
        try {
            return jdbi.withHandle(h -> {
                // 1. Check whether one is already saved.
                String existing = h
                        .createQuery("SELECT metadata_value FROM metadata WHERE metadata_key = :key")
                        .bind("key", METADATA_KEY)
                        .mapTo(String.class)
                        .findFirst()
                        .orElse(null);

                // A stored value wins even if the hostname has since changed, so the identity
                // stays the same across calls.
                if (existing != null) return existing;

                // 2. Resolve and persist a new identifier.
                String id = resolve();
                // The read and this write are separate statements, not one transaction. The upsert
                // lets a row written by another instance in between be overwritten rather than
                // failing on a duplicate key.
                h.createUpdate(dialect.upsertMetadata())
                        .bind("key",       METADATA_KEY)
                        .bind("value",     id)
                        .bind("updatedAt", Timestamp.from(Instant.now()))
                        .execute();
                return id;
            });
        } catch (JdbiException e) {
            // On any database error, fall back to a locally resolved identifier.
            return resolve();
        }
    }

    /**
     * Resolves a best-effort instance identifier from the local host.
     *
     * <p>Tries {@link InetAddress#getLocalHost()} first. Falls back to a
     * random UUID-based value prefixed with {@code "instance-"} so the
     * identifier is always non-blank.
     */
    private static String resolve() {
        try {
            String h = InetAddress.getLocalHost().getHostName();
            // The match is exact, so "localhost" is rejected but other loopback names are
            // returned.
            if (h != null && !h.isBlank() && !h.equals("localhost")) {
                return h;
            }
        } catch (Exception ignored) {
            // Fall through to UUID
        }
        // Keeps 12 of the 32 hex digits, e.g. "instance-" plus "3f2a9c01b7e4", 21 characters in
        // all.
        return "instance-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
