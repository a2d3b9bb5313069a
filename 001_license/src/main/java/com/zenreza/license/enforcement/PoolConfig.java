package com.zenreza.license.enforcement;

import javax.sql.DataSource;

/**
 * Builder-configured pool settings. Carries the pool server URL and
 * credentials, the JDBC credentials, or a ready DataSource, plus the
 * lease and heartbeat timings.
 *
 * @see PoolEnforcer
 */
public final class PoolConfig {

    /** Default lease TTL: 30 seconds. */
    public static final int DEFAULT_LEASE_TTL_SECONDS = 30;

    /** Default heartbeat cadence: 15 seconds. */
    public static final int DEFAULT_HEARTBEAT_INTERVAL_SECONDS = 15;

    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final DataSource dataSource;
    private final int leaseTtlSeconds;
    private final int heartbeatIntervalSeconds;

    // -- Server-backed pool allocation --
    private final String serverUrl;
    private final String serverUsername;
    private final String serverPassword;

    /**
     * Copies the builder's fields, so later builder calls do not change a built config.
     */
    private PoolConfig(Builder builder) {
        this.jdbcUrl = builder.jdbcUrl;
        this.username = builder.username;
        this.password = builder.password;
        this.dataSource = builder.dataSource;
        this.leaseTtlSeconds = builder.leaseTtlSeconds;
        this.heartbeatIntervalSeconds = builder.heartbeatIntervalSeconds;
        this.serverUrl = builder.serverUrl;
        this.serverUsername = builder.serverUsername;
        this.serverPassword = builder.serverPassword;
    }

    public String getJdbcUrl() { return jdbcUrl; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public DataSource getDataSource() { return dataSource; }
    public int getLeaseTtlSeconds() { return leaseTtlSeconds; }
    public int getHeartbeatIntervalSeconds() { return heartbeatIntervalSeconds; }

    /** The pool server URL for server-backed pool allocation. */
    public String getServerUrl() { return serverUrl; }
    /** Username for the pool server. */
    public String getServerUsername() { return serverUsername; }
    /** Password for the pool server. */
    public String getServerPassword() { return serverPassword; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link PoolConfig}.
     *
     * <p>One of {@code serverUrl}, {@code jdbcUrl} or {@code dataSource}
     * is required.</p>
     */
    public static final class Builder {
        private String jdbcUrl;
        /**
         * Database credentials default to empty strings, while the server credentials below
         * default to null.
         */
        private String username = "";
        private String password = "";
        private DataSource dataSource;
        /**
         * Defaults run the heartbeat at half the lease TTL, 15 s against 30 s. Neither value is
         * range-checked by the builder.
         */
        private int leaseTtlSeconds = DEFAULT_LEASE_TTL_SECONDS;
        private int heartbeatIntervalSeconds = DEFAULT_HEARTBEAT_INTERVAL_SECONDS;
        private String serverUrl;
        private String serverUsername;
        private String serverPassword;

        public Builder jdbcUrl(String jdbcUrl) {
            this.jdbcUrl = jdbcUrl;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder leaseTtlSeconds(int seconds) {
            this.leaseTtlSeconds = seconds;
            return this;
        }

        public Builder heartbeatIntervalSeconds(int seconds) {
            this.heartbeatIntervalSeconds = seconds;
            return this;
        }

        /** Sets the pool server URL for server-backed pool allocation. */
        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        /** Username for the pool server. */
        public Builder serverUsername(String serverUsername) {
            this.serverUsername = serverUsername;
            return this;
        }

        /** Password for the pool server. */
        public Builder serverPassword(String serverPassword) {
            this.serverPassword = serverPassword;
            return this;
        }

        public PoolConfig build() {
            // Blank URLs count as absent. More than one source may be set, and build does not
            // choose between them.
            boolean hasServer = serverUrl != null && !serverUrl.isBlank();
            boolean hasDb = jdbcUrl != null && !jdbcUrl.isBlank();
            boolean hasDataSource = dataSource != null;

            if (!hasServer && !hasDb && !hasDataSource) {
                throw new IllegalStateException(
                        "One of serverUrl, jdbcUrl, or dataSource is required");
            }
            return new PoolConfig(this);
        }
    }
}
