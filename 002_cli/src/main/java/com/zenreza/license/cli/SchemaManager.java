package com.zenreza.license.cli;

import com.zenreza.license.db.SqlDialect;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates the license tables in a target database. The DDL is the H2 script on the classpath
 * ({@code /sql/schema-h2.sql}); its column types are rewritten for the dialect detected from the
 * JDBC URL. Tables that already exist are left as they are, so running it again keeps all rows.
 */
final class SchemaManager {

    private static final String H2_SCHEMA_RESOURCE = "/sql/schema-h2.sql";
    private static final Pattern TABLE_NAME = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)");
    private static final String TS = "TIMESTAMP WITH TIME ZONE";

    private SchemaManager() {}

    static void createSchema(String url, String user, String password) throws SQLException, IOException {
        SqlDialect dialect = SqlDialect.detect(url);
        String script = loadH2Script().replaceAll("--[^\n]*", "");
        try (Connection c = DriverManager.getConnection(url, user, password)) {
            for (String stmt : script.split(";")) {
                stmt = stmt.strip();
                if (stmt.isEmpty()) continue;
                Matcher m = TABLE_NAME.matcher(stmt);
                String table = m.find() ? m.group(1) : null;
                if (table != null && tableExists(c, table)) {
                    System.out.println("  " + table + " (exists)");
                    continue;
                }
                try (Statement s = c.createStatement()) {
                    s.execute(forDialect(stmt, dialect));
                }
                System.out.println("  " + table + " (created)");
            }
        }
    }

    /** Rewrites one H2 statement's types for {@code dialect}. */
    private static String forDialect(String h2Sql, SqlDialect dialect) {
        String sql = h2Sql.replace("CREATE TABLE IF NOT EXISTS", "CREATE TABLE");
        return switch (dialect) {
            case H2 -> sql;
            case POSTGRESQL -> sql.replace(TS, "TIMESTAMPTZ").replace("CLOB", "TEXT");
            case MYSQL -> sql.replace(TS, "DATETIME(6)").replace("CLOB", "LONGTEXT")
                    .replace("CURRENT_TIMESTAMP", "CURRENT_TIMESTAMP(6)");
            case MSSQL -> sql.replace(TS, "DATETIME2").replace("CLOB", "NVARCHAR(MAX)");
            case ORACLE -> sql.replace("BIGINT", "NUMBER(19)");
            case DB2 -> sql.replace(TS, "TIMESTAMP");
        };
    }

    /** Looks in the connection's own catalog and schema, as the name is stored lower or upper case. */
    private static boolean tableExists(Connection c, String table) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        for (String name : List.of(table, table.toUpperCase(Locale.ROOT))) {
            try (ResultSet rs = md.getTables(c.getCatalog(), c.getSchema(), name, null)) {
                if (rs.next()) return true;
            }
        }
        return false;
    }

    private static String loadH2Script() throws IOException {
        try (InputStream in = SchemaManager.class.getResourceAsStream(H2_SCHEMA_RESOURCE)) {
            if (in == null) {
                throw new IOException("Schema script not found on classpath: " + H2_SCHEMA_RESOURCE);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
