package com.zenreza.license.db;

/**
 * Encapsulates the SQL differences between supported database engines so that
 * callers can generate correct upsert and row-limit statements without
 * embedding database-specific branching.
 *
 * <p>The supported databases are:
 *
 * <ul>
 *   <li>{@link #POSTGRESQL} — PostgreSQL</li>
 *   <li>{@link #ORACLE} — Oracle Database</li>
 *   <li>{@link #DB2} — IBM Db2</li>
 *   <li>{@link #MSSQL} — Microsoft SQL Server</li>
 *   <li>{@link #H2} — H2</li>
 *   <li>{@link #MYSQL} — MySQL / MariaDB</li>
 * </ul>
 *
 * <p>The dialect is detected automatically from the JDBC URL by
 * {@link #detect(String)}, but may be overridden via
 * {@link LicenseDataSource.Builder#dialect(SqlDialect)}.
 */
public enum SqlDialect {

    /**
     * PostgreSQL.
     *
     * <p>Uses {@code INSERT … ON CONFLICT … DO UPDATE} for upserts.
     */
    POSTGRESQL {
        @Override
        public String upsertGrant() {
            // ON CONFLICT (id) needs a unique constraint or primary key on grants.id. id is left
            // out of the SET list so an update never changes the key. EXCLUDED holds the row that
            // failed to insert.
            return """
                    INSERT INTO grants
                        (id, tenant, product, edition, mode, instance_binding,
                         licensed_cores, bound_macs, raw_jwt, jwt_hash, expires_at, type, metering_type)
                    VALUES (:id, :tenant, :product, :edition, :mode, :instanceBinding,
                            :licensedCores, :boundMacs, :rawJwt, :jwtHash, :expiresAt, :type, :meteringType)
                    ON CONFLICT (id) DO UPDATE SET
                        tenant           = EXCLUDED.tenant,
                        product          = EXCLUDED.product,
                        edition          = EXCLUDED.edition,
                        mode             = EXCLUDED.mode,
                        instance_binding = EXCLUDED.instance_binding,
                        licensed_cores   = EXCLUDED.licensed_cores,
                        bound_macs       = EXCLUDED.bound_macs,
                        raw_jwt          = EXCLUDED.raw_jwt,
                        jwt_hash         = EXCLUDED.jwt_hash,
                        expires_at       = EXCLUDED.expires_at,
                        type             = EXCLUDED.type,
                        metering_type    = EXCLUDED.metering_type
                    """;
        }

        @Override
        public String upsertMetadata() {
            // Requires a unique constraint on metadata_key. InstanceId relies on this to keep a
            // single instance_id row.
            return """
                    INSERT INTO metadata (metadata_key, metadata_value, updated_at)
                    VALUES (:key, :value, :updatedAt)
                    ON CONFLICT (metadata_key) DO UPDATE SET
                        metadata_value = EXCLUDED.metadata_value,
                        updated_at     = EXCLUDED.updated_at
                    """;
        }

        @Override
        public String appendLimit1(String baseSql) {
            // stripTrailing drops trailing whitespace and newlines, such as the one ending a text
            // block, so the clause follows the query directly. baseSql must not end with a
            // semicolon, which would leave LIMIT outside the statement.
            return baseSql.stripTrailing() + " LIMIT 1";
        }
    },

    /**
     * Oracle Database.
     *
     * <p>Uses the standard {@code MERGE INTO … USING … ON … WHEN MATCHED /
     * WHEN NOT MATCHED} syntax.
     */
    ORACLE {
        @Override
        public String upsertGrant() {
            // DUAL provides the one-row source. id appears only in ON and INSERT because Oracle
            // rejects updating a column referenced in the ON clause.
            return """
                    MERGE INTO grants g
                    USING (SELECT :id AS id, :tenant AS tenant, :product AS product,
                                  :edition AS edition, :mode AS mode,
                                  :instanceBinding AS instance_binding,
                                  :licensedCores AS licensed_cores, :boundMacs AS bound_macs,
                                  :rawJwt AS raw_jwt, :jwtHash AS jwt_hash,
                                  :expiresAt AS expires_at, :type AS type,
                                  :meteringType AS metering_type FROM DUAL) src
                    ON (g.id = src.id)
                    WHEN MATCHED THEN UPDATE SET
                        g.tenant           = src.tenant,
                        g.product          = src.product,
                        g.edition          = src.edition,
                        g.mode             = src.mode,
                        g.instance_binding = src.instance_binding,
                        g.licensed_cores   = src.licensed_cores,
                        g.bound_macs       = src.bound_macs,
                        g.raw_jwt          = src.raw_jwt,
                        g.jwt_hash         = src.jwt_hash,
                        g.expires_at       = src.expires_at,
                        g.type             = src.type,
                        g.metering_type    = src.metering_type
                    WHEN NOT MATCHED THEN INSERT
                        (g.id, g.tenant, g.product, g.edition, g.mode, g.instance_binding,
                         g.licensed_cores, g.bound_macs, g.raw_jwt, g.jwt_hash, g.expires_at, g.type, g.metering_type)
                    VALUES
                        (src.id, src.tenant, src.product, src.edition, src.mode, src.instance_binding,
                         src.licensed_cores, src.bound_macs, src.raw_jwt, src.jwt_hash, src.expires_at, src.type, src.metering_type)
                    """;
        }

        @Override
        public String upsertMetadata() {
            // Same shape as the grant merge; metadata_key is never updated for the same reason.
            return """
                    MERGE INTO metadata m
                    USING (SELECT :key AS metadata_key, :value AS metadata_value,
                                  :updatedAt AS updated_at FROM DUAL) src
                    ON (m.metadata_key = src.metadata_key)
                    WHEN MATCHED THEN UPDATE SET
                        m.metadata_value = src.metadata_value,
                        m.updated_at     = src.updated_at
                    WHEN NOT MATCHED THEN INSERT (m.metadata_key, m.metadata_value, m.updated_at)
                    VALUES (src.metadata_key, src.metadata_value, src.updated_at)
                    """;
        }

        @Override
        public String appendLimit1(String baseSql) {
            // Same trailing-whitespace rule as the PostgreSQL variant.
            return baseSql.stripTrailing() + " FETCH FIRST 1 ROWS ONLY";
        }
    },

    /**
     * IBM Db2.
     *
     * <p>Uses the standard {@code MERGE INTO … USING (VALUES …) AS src …
     * WHEN MATCHED / WHEN NOT MATCHED} syntax.
     */
    DB2 {
        @Override
        public String upsertGrant() {
            // The VALUES row with a column list takes the place of Oracle's SELECT FROM DUAL. id
            // is again only matched and inserted, never updated.
            return """
                    MERGE INTO grants g
                    USING (VALUES (:id, :tenant, :product, :edition, :mode, :instanceBinding,
                                   :licensedCores, :boundMacs, :rawJwt, :jwtHash, :expiresAt, :type, :meteringType))
                        AS src(id, tenant, product, edition, mode, instance_binding,
                               licensed_cores, bound_macs, raw_jwt, jwt_hash, expires_at, type, metering_type)
                    ON g.id = src.id
                    WHEN MATCHED THEN UPDATE SET
                        g.tenant           = src.tenant,
                        g.product          = src.product,
                        g.edition          = src.edition,
                        g.mode             = src.mode,
                        g.instance_binding = src.instance_binding,
                        g.licensed_cores   = src.licensed_cores,
                        g.bound_macs       = src.bound_macs,
                        g.raw_jwt          = src.raw_jwt,
                        g.jwt_hash         = src.jwt_hash,
                        g.expires_at       = src.expires_at,
                        g.type             = src.type,
                        g.metering_type    = src.metering_type
                    WHEN NOT MATCHED THEN INSERT
                        (g.id, g.tenant, g.product, g.edition, g.mode, g.instance_binding,
                         g.licensed_cores, g.bound_macs, g.raw_jwt, g.jwt_hash, g.expires_at, g.type, g.metering_type)
                    VALUES
                        (src.id, src.tenant, src.product, src.edition, src.mode, src.instance_binding,
                         src.licensed_cores, src.bound_macs, src.raw_jwt, src.jwt_hash, src.expires_at, src.type, src.metering_type)
                    """;
        }

        @Override
        public String upsertMetadata() {
            // The names in AS src(...) line up by position with the three parameters, so
            // reordering one side requires reordering the other.
            return """
                    MERGE INTO metadata m
                    USING (VALUES (:key, :value, :updatedAt)) AS src(metadata_key, metadata_value, updated_at)
                    ON m.metadata_key = src.metadata_key
                    WHEN MATCHED THEN UPDATE SET
                        m.metadata_value = src.metadata_value,
                        m.updated_at     = src.updated_at
                    WHEN NOT MATCHED THEN INSERT (m.metadata_key, m.metadata_value, m.updated_at)
                    VALUES (src.metadata_key, src.metadata_value, src.updated_at)
                    """;
        }

        @Override
        public String appendLimit1(String baseSql) {
            return baseSql.stripTrailing() + " FETCH FIRST 1 ROWS ONLY";
        }
    },

    /**
     * Microsoft SQL Server.
     *
     * <p>Uses {@code MERGE INTO … USING … ON … WHEN MATCHED / WHEN NOT
     * MATCHED} syntax with {@code TOP 1} for the LIMIT 1 equivalent.
     */
    MSSQL {
        @Override
        public String upsertGrant() {
            // HOLDLOCK keeps the key range locked for the whole MERGE, so two concurrent upserts
            // of the same id cannot both take the NOT MATCHED branch and collide. The INSERT
            // column list is unqualified because SQL Server rejects alias-qualified names there.
            // The statement ends with a semicolon because SQL Server requires MERGE to be
            // terminated.
            return """
                    MERGE INTO grants WITH (HOLDLOCK) AS g
                    USING (SELECT :id AS id, :tenant AS tenant, :product AS product,
                                  :edition AS edition, :mode AS mode,
                                  :instanceBinding AS instance_binding,
                                  :licensedCores AS licensed_cores, :boundMacs AS bound_macs,
                                  :rawJwt AS raw_jwt, :jwtHash AS jwt_hash,
                                  :expiresAt AS expires_at, :type AS type,
                                  :meteringType AS metering_type) AS src
                    ON g.id = src.id
                    WHEN MATCHED THEN UPDATE SET
                        g.tenant           = src.tenant,
                        g.product          = src.product,
                        g.edition          = src.edition,
                        g.mode             = src.mode,
                        g.instance_binding = src.instance_binding,
                        g.licensed_cores   = src.licensed_cores,
                        g.bound_macs       = src.bound_macs,
                        g.raw_jwt          = src.raw_jwt,
                        g.jwt_hash         = src.jwt_hash,
                        g.expires_at       = src.expires_at,
                        g.type             = src.type,
                        g.metering_type    = src.metering_type
                    WHEN NOT MATCHED THEN INSERT
                        (id, tenant, product, edition, mode, instance_binding,
                         licensed_cores, bound_macs, raw_jwt, jwt_hash, expires_at, type, metering_type)
                    VALUES
                        (src.id, src.tenant, src.product, src.edition, src.mode, src.instance_binding,
                         src.licensed_cores, src.bound_macs, src.raw_jwt, src.jwt_hash, src.expires_at, src.type, src.metering_type);
                    """;
        }

        @Override
        public String upsertMetadata() {
            // Same locking, column-list and termination rules as the grant merge.
            return """
                    MERGE INTO metadata WITH (HOLDLOCK) AS m
                    USING (SELECT :key AS metadata_key, :value AS metadata_value,
                                  :updatedAt AS updated_at) AS src
                    ON m.metadata_key = src.metadata_key
                    WHEN MATCHED THEN UPDATE SET
                        m.metadata_value = src.metadata_value,
                        m.updated_at     = src.updated_at
                    WHEN NOT MATCHED THEN INSERT (metadata_key, metadata_value, updated_at)
                    VALUES (src.metadata_key, src.metadata_value, src.updated_at);
                    """;
        }

        @Override
        public String appendLimit1(String baseSql) {
            // Insert TOP 1 directly after the leading SELECT keyword.
            return baseSql.stripTrailing()
                    .replaceFirst("(?i)^(\\s*SELECT\\s+)", "$1TOP 1 ");
        }
    },

    /**
     * H2 embedded/server-mode database.
     *
     * <p>Uses the H2 {@code MERGE INTO … KEY … VALUES} syntax for upserts.
     */
    H2 {
        // H2's MERGE ... KEY (id) updates every listed column on a match and inserts otherwise, so
        // there is no separate update list. id is rewritten with the value it already has.
        @Override
        public String upsertGrant() {
            // Parameter names are identical to the PostgreSQL query.
            return """
                    MERGE INTO grants
                        (id, tenant, product, edition, mode, instance_binding,
                         licensed_cores, bound_macs, raw_jwt, jwt_hash, expires_at, type, metering_type)
                    KEY (id)
                    VALUES (:id, :tenant, :product, :edition, :mode, :instanceBinding,
                            :licensedCores, :boundMacs, :rawJwt, :jwtHash, :expiresAt, :type, :meteringType)
                    """;
        }

        @Override
        public String upsertMetadata() {
            // Same KEY semantics, keyed on metadata_key.
            return """
                    MERGE INTO metadata (metadata_key, metadata_value, updated_at)
                    KEY (metadata_key)
                    VALUES (:key, :value, :updatedAt)
                    """;
        }

        @Override
        public String appendLimit1(String base) {
            // Delegates to PostgreSQL, so changing that method changes H2 as well.
            return POSTGRESQL.appendLimit1(base);
        }
    },

    /**
     * MySQL / MariaDB.
     *
     * <p>Uses {@code INSERT … ON DUPLICATE KEY UPDATE} for upserts, with
     * {@code VALUES(col)} references in the UPDATE clause and a trailing
     * {@code LIMIT 1}.
     */
    MYSQL {
        @Override
        public String upsertGrant() {
            // ON DUPLICATE KEY fires on any unique key of grants, not only id. VALUES(col) refers
            // to the value this statement tried to insert.
            return """
                    INSERT INTO grants
                        (id, tenant, product, edition, mode, instance_binding,
                         licensed_cores, bound_macs, raw_jwt, jwt_hash, expires_at, type, metering_type)
                    VALUES (:id, :tenant, :product, :edition, :mode, :instanceBinding,
                            :licensedCores, :boundMacs, :rawJwt, :jwtHash, :expiresAt, :type, :meteringType)
                    ON DUPLICATE KEY UPDATE
                        tenant           = VALUES(tenant),
                        product          = VALUES(product),
                        edition          = VALUES(edition),
                        mode             = VALUES(mode),
                        instance_binding = VALUES(instance_binding),
                        licensed_cores   = VALUES(licensed_cores),
                        bound_macs       = VALUES(bound_macs),
                        raw_jwt          = VALUES(raw_jwt),
                        jwt_hash         = VALUES(jwt_hash),
                        expires_at       = VALUES(expires_at),
                        type             = VALUES(type),
                        metering_type    = VALUES(metering_type)
                    """;
        }

        @Override
        public String upsertMetadata() {
            return """
                    INSERT INTO metadata (metadata_key, metadata_value, updated_at)
                    VALUES (:key, :value, :updatedAt)
                    ON DUPLICATE KEY UPDATE
                        metadata_value = VALUES(metadata_value),
                        updated_at     = VALUES(updated_at)
                    """;
        }

        @Override
        public String appendLimit1(String baseSql) {
            // Same trailing-whitespace and no-semicolon rule as the PostgreSQL variant.
            return baseSql.stripTrailing() + " LIMIT 1";
        }
    };

    // -------------------------------------------------------------------------
    // Abstract methods — each dialect provides its own SQL
    // -------------------------------------------------------------------------

    /**
     * Returns the dialect-specific {@code INSERT … ON CONFLICT / MERGE / etc.}
     * statement for upserting a grant.
     *
     * <p>Named parameters are the same in every dialect: {@code :id, :tenant,
     * :product, :edition, :mode, :instanceBinding, :licensedCores, :boundMacs,
     * :rawJwt, :jwtHash, :expiresAt, :type, :meteringType}.
     */
    public abstract String upsertGrant();

    /**
     * Returns the dialect-specific upsert statement for the {@code metadata}
     * table.
     *
     * <p>Named parameters: {@code :key, :value, :updatedAt}.
     */
    public abstract String upsertMetadata();

    /**
     * Adds the dialect-equivalent of {@code LIMIT 1} to {@code baseSql}.
     * PostgreSQL, H2 and MySQL use a trailing {@code LIMIT 1}; Oracle and Db2
     * use {@code FETCH FIRST 1 ROWS ONLY}; SQL Server uses {@code TOP 1}.
     *
     * @param baseSql the SELECT statement without a row-limit clause
     * @return the SELECT statement with the row-limit clause added
     */
    public abstract String appendLimit1(String baseSql);

    // -------------------------------------------------------------------------
    // Static factory from JDBC URL
    // -------------------------------------------------------------------------

    /**
     * Detects the database dialect from the JDBC URL.
     *
     * <p>Recognised schemes:
     *
     * <ul>
     *   <li>{@code jdbc:postgresql:} and {@code jdbc:pgsql:} → {@link #POSTGRESQL}</li>
     *   <li>{@code jdbc:oracle:} → {@link #ORACLE}</li>
     *   <li>{@code jdbc:db2:} → {@link #DB2}</li>
     *   <li>{@code jdbc:sqlserver:} and {@code jdbc:microsoft:sqlserver:} → {@link #MSSQL}</li>
     *   <li>{@code jdbc:mysql:} and {@code jdbc:mariadb:} → {@link #MYSQL}</li>
     *   <li>{@code jdbc:h2:} → {@link #H2}</li>
     * </ul>
     *
     * <p>Defaults to {@link #POSTGRESQL} for {@code null} or unrecognised URLs.
     *
     * @param jdbcUrl the JDBC URL (may be {@code null})
     * @return the detected dialect; never {@code null}
     */
    public static SqlDialect detect(String jdbcUrl) {
        // A null URL, as with DataSource-only construction, maps to POSTGRESQL.
        if (jdbcUrl == null) return POSTGRESQL;
        // Lowercased so mixed-case schemes such as "JDBC:Oracle:thin" still match.
        String url = jdbcUrl.toLowerCase();
        if (url.startsWith("jdbc:postgresql:") || url.startsWith("jdbc:pgsql:")) {
            return POSTGRESQL;
        }
        if (url.startsWith("jdbc:oracle:")) {
            return ORACLE;
        }
        if (url.startsWith("jdbc:db2:")) {
            return DB2;
        }
        if (url.startsWith("jdbc:sqlserver:") || url.startsWith("jdbc:microsoft:sqlserver:")) {
            return MSSQL;
        }
        if (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:")) {
            return MYSQL;
        }
        if (url.startsWith("jdbc:h2:")) {
            return H2;
        }
        // Unrecognised schemes, e.g. "jdbc:sqlite:", get PostgreSQL SQL rather than an error.
        return POSTGRESQL;
    }
}
