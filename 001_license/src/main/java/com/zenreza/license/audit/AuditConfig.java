/*
 * Holds the settings for persisting audit events to a database, fixed once built. The Builder
 * collects values and the private constructor copies them into final fields. Auditing is on when a
 * JDBC URL or a DataSource is present. The SQL dialect is either the one given or detected from
 * the JDBC URL at build time. Unset builder fields default to empty credentials, a 60-second flush
 * interval and level ALL.
 */
package com.zenreza.license.audit;

import com.zenreza.license.db.SqlDialect;

import javax.sql.DataSource;

/**
 * Configuration for local audit log persistence.
 *
 * <p>Auditing is enabled when either a JDBC URL or a {@link DataSource} is set.
 *
 * <pre>
 * AuditConfig config = AuditConfig.builder()
 *     .jdbcUrl("jdbc:postgresql://localhost:5432/heirloom")
 *     .username("heirloom_jas").password("secret")
 *     .flushIntervalSeconds(60)
 *     .build();
 * </pre>
 */
public final class AuditConfig {

    public static final int DEFAULT_FLUSH_INTERVAL_SECONDS = 60;

    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final DataSource dataSource;
    private final int flushIntervalSeconds;
    private final SqlDialect dialect;
    private final AuditLevel level;

    private AuditConfig(Builder builder) {
        this.jdbcUrl = builder.jdbcUrl;
        this.username = builder.username;
        this.password = builder.password;
        this.dataSource = builder.dataSource;
        this.flushIntervalSeconds = builder.flushIntervalSeconds;
        // An explicit dialect always wins. Otherwise detection runs on the JDBC URL, which is null
        // when only a DataSource was configured, so set the dialect explicitly in that case rather
        // than rely on how detect treats null.
        this.dialect = builder.dialect != null ? builder.dialect : SqlDialect.detect(builder.jdbcUrl);
        this.level = builder.level;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public int getFlushIntervalSeconds() {
        return flushIntervalSeconds;
    }

    /**
     * Credentials play no part here: a DataSource with no URL, or a URL with empty username and
     * password, both count as enabled.
     */
    public boolean isEnabled() {
        return jdbcUrl != null || dataSource != null;
    }

    public SqlDialect getDialect() {
        return dialect;
    }

    public AuditLevel getLevel() {
        return level;
    }

    public static Builder builder() {
        return new Builder();
    }

    // ── Builder ──────────────────────────────────────────────────────

    public static final class Builder {
        private String jdbcUrl;
        /**
         * Credentials start as empty strings, not null, so the getters return "" unless a caller
         * sets them, possibly to null.
         */
        private String username = "";
        private String password = "";
        private DataSource dataSource;
        /**
         * No range check is applied; zero or negative values are stored exactly as given.
         */
        private int flushIntervalSeconds = DEFAULT_FLUSH_INTERVAL_SECONDS;
        private SqlDialect dialect;
        private AuditLevel level = AuditLevel.ALL;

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

        public Builder flushIntervalSeconds(int seconds) {
            this.flushIntervalSeconds = seconds;
            return this;
        }

        public Builder dialect(SqlDialect dialect) {
            this.dialect = dialect;
            return this;
        }

        public Builder level(AuditLevel level) {
            this.level = level;
            return this;
        }

        /**
         * Performs no validation and reads the builder's current state, so one builder can be
         * changed and built again to produce configs with different values.
         */
        public AuditConfig build() {
            return new AuditConfig(this);
        }
    }
}
