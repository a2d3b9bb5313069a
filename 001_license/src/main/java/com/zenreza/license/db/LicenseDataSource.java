package com.zenreza.license.db;

import com.zenreza.license.LicenseDatabaseException;
import com.zenreza.license.enforcement.PoolConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Connection factory for the Heirloom licensing database.
 *
 * <p>Supports two modes of operation:
 *
 * <ul>
 *   <li><b>Managed pool</b> — supply a {@link DataSource} via
 *       {@link Builder#dataSource(DataSource)}.
 *   <li><b>Standalone JDBC</b> — supply a JDBC URL, username, and password.
 * </ul>
 *
 * <p>On transient connectivity failures, {@link #getConnection()} retries
 * with bounded exponential backoff before throwing
 * {@link LicenseDatabaseException}. Non-retryable errors are thrown
 * immediately.
 *
 * <p>Obtain instances via {@link #builder()}, {@link #fromEnvironment()},
 * or {@link #LicenseDataSource(String, String, String)} /
 * {@link #LicenseDataSource(DataSource)}.
 */
public final class LicenseDataSource {

    // -------------------------------------------------------------------------
    // Default retry configuration constants
    // -------------------------------------------------------------------------

    /** Default number of connection retry attempts before {@link LicenseDatabaseException} is thrown. */
    public static final int DEFAULT_MAX_RETRIES = 5;

    /** Default initial wait between connection retries (milliseconds). */
    public static final long DEFAULT_INITIAL_RETRY_DELAY_MS = 100L;

    /** Default maximum wait ceiling between connection retries (milliseconds). */
    public static final long DEFAULT_MAX_RETRY_DELAY_MS = 5_000L;

    // -------------------------------------------------------------------------
    // Instance fields
    // -------------------------------------------------------------------------

    private final DataSource dataSource;
    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final SqlDialect dialect;
    private final int maxRetries;
    private final long initialRetryDelayMs;
    private final long maxRetryDelayMs;

    /**
     * Builder setters accept null for username and password, so they are mapped back to "" here.
     * fromEnvironment passes null when no user or password is configured.
     */
    private LicenseDataSource(Builder builder) {
        this.dataSource = builder.dataSource;
        this.jdbcUrl = builder.jdbcUrl;
        this.username = builder.username != null ? builder.username : "";
        this.password = builder.password != null ? builder.password : "";
        this.maxRetries = builder.maxRetries;
        this.initialRetryDelayMs = builder.initialRetryDelayMs;
        this.maxRetryDelayMs = builder.maxRetryDelayMs;
        // With a DataSource and no URL, detect(null) gives POSTGRESQL, so a pool for another
        // database needs an explicit dialect.
        this.dialect = builder.dialect != null
                ? builder.dialect
                : SqlDialect.detect(builder.jdbcUrl);
    }

    // -------------------------------------------------------------------------
    // Convenience constructors
    // -------------------------------------------------------------------------

    /**
     * Creates a standalone JDBC connection factory with default retry settings.
     *
     * @param jdbcUrl  JDBC URL (e.g. {@code jdbc:postgresql://host:5432/db}
     *                 or {@code jdbc:oracle:thin:@//host:1521/service})
     * @param username database username
     * @param password database password
     */
    public LicenseDataSource(String jdbcUrl, String username, String password) {
        this(builder().jdbcUrl(jdbcUrl).username(username).password(password));
    }

    /**
     * Creates a managed-pool instance backed by an existing {@link DataSource}.
     * If {@code dialect} is {@code null}, {@link SqlDialect#POSTGRESQL} is used.
     *
     * @param dataSource JDBC pool
     * @param dialect    SQL dialect of the target database
     */
    public LicenseDataSource(DataSource dataSource, SqlDialect dialect) {
        // A null dialect falls through to detection on a null URL, which yields POSTGRESQL.
        this(builder().dataSource(dataSource).dialect(dialect));
    }

    /**
     * Creates a managed-pool instance backed by an existing {@link DataSource}
     * with the PostgreSQL dialect.
     *
     * @param dataSource JDBC pool
     */
    public LicenseDataSource(DataSource dataSource) {
        this(dataSource, SqlDialect.POSTGRESQL);
    }

    // -------------------------------------------------------------------------
    // Connection factory with retry
    // -------------------------------------------------------------------------

    /**
     * Returns a database {@link Connection}. The caller is responsible for
     * closing it.
     *
     * <p>This method retries on transient failures using exponential backoff
     * starting at {@code initialRetryDelayMs} and capped at
     * {@code maxRetryDelayMs}.
     *
     * @return an open database connection
     * @throws LicenseDatabaseException if a non-retryable error occurs or the
     *                                  database is unreachable after all
     *                                  retry attempts are exhausted
     */
    public Connection getConnection() throws LicenseDatabaseException {
        // A supplied DataSource handles its own driver, so only the DriverManager path loads one.
        // This happens once per call, outside the retry loop.
        if (dataSource == null) {
            // Load the JDBC driver class once before any attempt.
            ensureDriverLoaded(jdbcUrl);
        }
        SQLException lastException = null;
        long delayMs = initialRetryDelayMs;

        // Makes maxRetries + 1 attempts. With maxRetries 0 there is one attempt and no sleep.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            if (attempt > 0) {
                try {
                    // The first wait is initialRetryDelayMs even if it exceeds maxRetryDelayMs;
                    // doubling applies only to later waits. With defaults the waits are 100, 200,
                    // 400, 800 and 1600 ms, 3.1 s in total, so the 5 s cap is never reached. An
                    // initial delay of 0 keeps every wait at 0.
                    Thread.sleep(delayMs);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so callers can still see it. lastException is
                    // always set here, since a sleep only follows a retryable failure.
                    Thread.currentThread().interrupt();
                    throw new LicenseDatabaseException(
                            "Interrupted while waiting to retry database connection",
                            lastException);
                }
                // Exponential backoff with cap
                delayMs = Math.min(delayMs * 2, maxRetryDelayMs);
            }

            try {
                return dataSource != null
                        ? dataSource.getConnection()
                        : DriverManager.getConnection(jdbcUrl, username, password);
            } catch (SQLException e) {
                lastException = e;

                // Non-retryable SQL state classes: syntax / auth errors
                if (!isRetryable(e)) {
                    // Non-retryable errors such as bad credentials skip all remaining attempts and
                    // waits.
                    throw new LicenseDatabaseException(
                            "Non-retryable database error: " + e.getMessage(), e);
                }

                // Last attempt exhausted
                if (attempt == maxRetries) {
                    // Leaving here skips the sleep that would otherwise follow the final failure.
                    break;
                }
            }
        }

        // Reached only after every attempt failed with a retryable error; with defaults the
        // message reports 6 attempts.
        throw new LicenseDatabaseException(
                "Failed to connect to license database after " + (maxRetries + 1) + " attempt(s): "
                        + (lastException != null ? lastException.getMessage() : "unknown error"),
                lastException);
    }

    // -------------------------------------------------------------------------
    // Driver loading
    // -------------------------------------------------------------------------

    /**
     * Explicitly loads the JDBC driver class for the given URL (PostgreSQL or
     * H2) on the first classloader that can find it, so that
     * {@link DriverManager#getConnection} can use it.
     */
    private static void ensureDriverLoaded(String url) {
        // Only PostgreSQL and H2 drivers are loaded here, matched by case-sensitive prefix. Other
        // URLs are left to DriverManager's own driver lookup.
        if (url == null) {
            return;
        }
        String driverClass = null;
        if (url.startsWith("jdbc:postgresql")) {
            driverClass = "org.postgresql.Driver";
        } else if (url.startsWith("jdbc:h2")) {
            driverClass = "org.h2.Driver";
        }
        if (driverClass == null) {
            return;
        }
        // Try the thread's context classloader first, then our own loader,
        // then the system loader.
        for (ClassLoader cl : new ClassLoader[]{
                Thread.currentThread().getContextClassLoader(),
                LicenseDataSource.class.getClassLoader(),
                ClassLoader.getSystemClassLoader()}) {
            // The context classloader may be null on threads that never set one.
            if (cl == null) continue;
            try {
                // Initialising the class runs the driver's static block, which is where JDBC
                // drivers register with DriverManager. The context loader is tried first because
                // in containers the driver may be visible only to the application's loader.
                Class.forName(driverClass, true, cl);
                return;
            } catch (ClassNotFoundException ignored) {
                // try the next loader
            }
        }
        // Not found — let DriverManager report the error.
    }

    /**
     * Returns {@code true} if the SQL error is likely transient and worth
     * retrying. Non-retryable errors include authentication failures,
     * malformed SQL, and constraint violations.
     */
    private static boolean isRetryable(SQLException e) {
        // A missing SQLSTATE is treated as transient, so such failures are retried until attempts
        // run out.
        String state = e.getSQLState();
        if (state == null) {
            // No SQL state — driver not loaded, network failure, etc.
            return true;
        }
        // SQLSTATE class codes (first two characters):
        // 08xxx = connection exception → retryable
        // 53xxx = insufficient resources → retryable
        // 57xxx = operator intervention → retryable
        // S1xxx and HYT01 → retryable
        if (state.startsWith("08") || state.startsWith("57")
                || state.startsWith("53") || state.startsWith("S1")
                || state.equals("HYT01")) {
            // Matching is by prefix, so any 08xxx, 53xxx, 57xxx or S1xxx state qualifies; HYT01
            // alone is matched exactly.
            return true;
        }
        // Everything else (42xxx syntax, 28xxx auth, 23xxx constraints) is not retryable.
        return false;
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    /** Returns the SQL dialect for the target database. */
    public SqlDialect getDialect() {
        return dialect;
    }

    /** Returns the JDBC URL; may be {@code null} if a DataSource was supplied. */
    public String getJdbcUrl() { return jdbcUrl; }

    /** Returns the database username, or an empty string if none was set. */
    public String getUsername() { return username; }

    /** Returns the database password, or an empty string if none was set. */
    public String getPassword() { return password; }

    /** Returns the underlying {@link DataSource}, or {@code null} for standalone JDBC. */
    public DataSource getDataSource() { return dataSource; }

    /** Returns the maximum number of connection retry attempts. */
    public int getMaxRetries() { return maxRetries; }

    /** Returns the initial retry delay in milliseconds. */
    public long getInitialRetryDelayMs() { return initialRetryDelayMs; }

    /** Returns the maximum retry delay ceiling in milliseconds. */
    public long getMaxRetryDelayMs() { return maxRetryDelayMs; }

    // -------------------------------------------------------------------------
    // Interop with the enforcement layer
    // -------------------------------------------------------------------------

    /**
     * Converts this factory into a {@link PoolConfig}.
     */
    public PoolConfig toPoolConfig() {
        // Only connection settings are passed on. The dialect and retry settings stay on this
        // object.
        PoolConfig.Builder b = PoolConfig.builder();
        if (dataSource != null) {
            b.dataSource(dataSource);
        } else {
            b.jdbcUrl(jdbcUrl).username(username).password(password);
        }
        return b.build();
    }

    // -------------------------------------------------------------------------
    // Environment-based construction
    // -------------------------------------------------------------------------

    /**
     * Builds a {@code LicenseDataSource} from system properties or
     * environment variables.
     *
     * <p>For each setting, checked in order:
     * <ol>
     *   <li>System properties: {@code heirloom.db.url}, {@code heirloom.db.user},
     *       {@code heirloom.db.password}</li>
     *   <li>Environment variables: {@code HEIRLOOM_DB_URL},
     *       {@code HEIRLOOM_DB_USER}, {@code HEIRLOOM_DB_PASSWORD}</li>
     * </ol>
     *
     * @return configured {@code LicenseDataSource}
     * @throws LicenseDatabaseException if no database URL is found
     */
    public static LicenseDataSource fromEnvironment() throws LicenseDatabaseException {
        // A system property wins over the environment variable, and a blank value at either level
        // counts as unset.
        String url = resolveProperty("heirloom.db.url",      "HEIRLOOM_DB_URL");
        String user = resolveProperty("heirloom.db.user",     "HEIRLOOM_DB_USER");
        String pass = resolveProperty("heirloom.db.password", "HEIRLOOM_DB_PASSWORD");

        // Checked here so a missing URL surfaces as LicenseDatabaseException rather than the
        // IllegalStateException from build().
        if (url == null || url.isBlank()) {
            throw new LicenseDatabaseException(
                    "No license database URL configured. "
                    + "Set the heirloom.db.url system property "
                    + "or HEIRLOOM_DB_URL environment variable.");
        }

        return builder()
                .jdbcUrl(url)
                .username(user)
                .password(pass)
                .build();
    }

    /**
     * Returns null, never a blank string; the URL check in fromEnvironment relies on that.
     */
    private static String resolveProperty(String sysProp, String envVar) {
        String v = System.getProperty(sysProp);
        if (v != null && !v.isBlank()) return v;
        v = System.getenv(envVar);
        return (v != null && !v.isBlank()) ? v : null;
    }

    // -------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------

    /** Creates a new builder for {@code LicenseDataSource}. */
    public static Builder builder() {
        return new Builder();
    }

    /** Builder for {@link LicenseDataSource}. */
    public static final class Builder {

        private DataSource dataSource;
        private String jdbcUrl;
        /**
         * These defaults can be overwritten with null through the setters; the constructor turns
         * null back into "".
         */
        private String username = "";
        private String password = "";
        private SqlDialect dialect;
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private long initialRetryDelayMs = DEFAULT_INITIAL_RETRY_DELAY_MS;
        private long maxRetryDelayMs = DEFAULT_MAX_RETRY_DELAY_MS;

        private Builder() {}

        /** Sets the JDBC URL. A {@link #dataSource(DataSource)}, if set, takes precedence for connections. */
        public Builder jdbcUrl(String url) { this.jdbcUrl = url; return this; }

        /** Sets the database username. */
        public Builder username(String username) { this.username = username; return this; }

        /** Sets the database password. */
        public Builder password(String password) { this.password = password; return this; }

        /** Uses a managed DataSource; takes precedence over {@link #jdbcUrl(String)} for connections. */
        public Builder dataSource(DataSource dataSource) { this.dataSource = dataSource; return this; }

        /** Overrides the auto-detected SQL dialect. */
        public Builder dialect(SqlDialect dialect) { this.dialect = dialect; return this; }

        /** Sets the maximum number of retry attempts after a transient connection failure. */
        public Builder maxRetries(int maxRetries) {
            // Zero is allowed and means a single attempt.
            if (maxRetries < 0) throw new IllegalArgumentException("maxRetries must be >= 0");
            this.maxRetries = maxRetries;
            return this;
        }

        /** Sets the initial retry delay in milliseconds. */
        public Builder initialRetryDelayMs(long ms) {
            // Zero is allowed and makes retries run back to back.
            if (ms < 0) throw new IllegalArgumentException("initialRetryDelayMs must be >= 0");
            this.initialRetryDelayMs = ms;
            return this;
        }

        /** Sets the maximum retry delay ceiling in milliseconds. */
        public Builder maxRetryDelayMs(long ms) {
            // A ceiling below the initial delay limits only the waits after the first.
            if (ms < 0) throw new IllegalArgumentException("maxRetryDelayMs must be >= 0");
            this.maxRetryDelayMs = ms;
            return this;
        }

        /**
         * Builds the {@link LicenseDataSource}.
         *
         * @throws IllegalStateException if neither {@code jdbcUrl} nor {@code dataSource} were set
         */
        public LicenseDataSource build() {
            // A DataSource alone is enough. A blank URL is rejected only when no DataSource is
            // set.
            if (dataSource == null && (jdbcUrl == null || jdbcUrl.isBlank())) {
                throw new IllegalStateException("Either jdbcUrl or dataSource must be provided");
            }
            return new LicenseDataSource(this);
        }
    }
}
