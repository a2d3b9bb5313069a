package com.zenreza.license;

import com.zenreza.license.jwt.GrantType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * An H2 licence database with the schema of {@code sql/schema-h2.sql}; grants are stored in it as
 * {@code license-cli import} does, and clients are built on it as a caller builds them.
 */
final class TestDb {

    final String url;

    /** A fresh in-memory database. */
    TestDb() throws SQLException {
        this("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
    }

    TestDb(String url) throws SQLException {
        this.url = url;
        update("RUNSCRIPT FROM 'classpath:/sql/schema-h2.sql'");
    }

    String store(String jwt) {
        TestGrants.store(url, jwt);
        return jwt;
    }

    LicenseClient.Builder client(GrantType type) {
        return LicenseClient.builder().grantType(type).licenseJdbc(url, "sa", "")
                .verifyingKeyDir(TestGrants.keyDir());
    }

    int update(String sql, Object... params) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** The first column of the first row, as text. */
    String query(String sql, Object... params) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             PreparedStatement ps = prepare(c, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
