/*
 * Runs migrate and install in a child JVM, with a working directory chosen per call, and checks
 * which grant ids land in each target database. An H2 source is given as the full .mv.db file
 * name, as a base name without the suffix, or found alone in the working directory when no command
 * word is given. An SQL script source must keep semicolons and "--" that sit inside string
 * literals, while dropping real comments.
 */
package com.zenreza.license.cli;

import com.zenreza.license.TestGrants;
import com.zenreza.license.jwt.GrantType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code migrate} and {@code install} from H2 files and SQL scripts, given by relative path or found. */
class InstallTest {

    @TempDir
    Path dir;

    @Test
    void migrateAndInstallCopyGrantsFromAnH2File() throws Exception {
        Files.createDirectories(dir.resolve("src"));
        // The source database is built in this JVM with the schema and one signed grant; the child
        // processes only read it.
        Cli.initWithGrant(Cli.h2Url(dir.resolve("src/license")), TestGrants.newGrant().id("grant-src")
                .tenant("acme").product("etl").edition("PRODUCTION").type(GrantType.BATCH)
                .boundInstance("02:00:00:00:00:01", 4).sign());

        String migrated = Cli.h2Url(dir.resolve("migrated"));
        // Cli.run starts the child in dir, so the relative source path resolves there. Here the
        // full file name is given, while install below gets the base name without .mv.db.
        Cli.Result migrate = Cli.run(dir, "migrate", "--source", "src/license.mv.db", "--url", migrated, "-u", "sa");
        assertEquals(0, migrate.exit(), migrate.out());
        assertEquals(List.of("grant-src"), grantIds(migrated));

        String installed = Cli.h2Url(dir.resolve("installed"));
        Cli.Result install = Cli.run(dir, "install", "--source", "src/license", "--url", installed, "-u", "sa");
        assertEquals(0, install.exit(), install.out());
        assertEquals(List.of("grant-src"), grantIds(installed));

        // No command word: install whatever single .mv.db is in the working directory.
        String found = Cli.h2Url(dir.resolve("found"));
        // The working directory is src, whose only database file is license.mv.db.
        Cli.Result auto = Cli.run(dir.resolve("src"), "--url", found, "-u", "sa");
        assertEquals(0, auto.exit(), auto.out());
        assertEquals(List.of("grant-src"), grantIds(found));
    }

    @Test
    void installRunsSqlScriptsWithCommentMarksAndSemicolonsInsideLiterals() throws Exception {
        // Grants are signed again and again until a token contains "--". This puts a comment mark
        // inside the first insert's quoted literal, and a splitter that cut at every "--" would
        // corrupt the token.
        String jwt = Stream.generate(() -> TestGrants.newGrant().id("grant-sql").tenant("acme").product("etl")
                        .edition("developer").type(GrantType.RUNTIME).quota("cores", 2).sign())
                .filter(j -> j.contains("--")).findFirst().orElseThrow();
        Files.createDirectories(dir.resolve("sql"));
        // The second insert has both ';' and '--' inside its quoted value, followed by a real
        // trailing comment after its semicolon.
        Files.writeString(dir.resolve("sql/install.sql"), "-- install script\n"
                + "INSERT INTO grants (id, raw_jwt) VALUES ('grant-sql', '" + jwt + "');\n"
                + "INSERT INTO metadata (metadata_key, metadata_value) VALUES ('note', 'a;b -- c'); -- done\n");

        String given = Cli.h2Url(dir.resolve("given"));
        // The schema is created first because the script only inserts rows.
        SchemaManager.createSchema(given, "sa", "");
        Cli.Result install = Cli.run(dir, "install", "--source", "sql/install.sql", "--url", given, "-u", "sa");
        assertEquals(0, install.exit(), install.out());
        // The leading and trailing comments must not count as statements, so exactly the two
        // inserts are reported.
        assertTrue(install.out().contains("2 statement(s) executed"), install.out());
        try (Connection c = DriverManager.getConnection(given, "sa", "");
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT raw_jwt, (SELECT metadata_value FROM metadata) FROM grants")) {
            assertTrue(rs.next());
            assertEquals(jwt, rs.getString(1));
            assertEquals("a;b -- c", rs.getString(2));
        }

        String found = Cli.h2Url(dir.resolve("found"));
        SchemaManager.createSchema(found, "sa", "");
        // With no --source, install finds install.sql, the only script in the sql directory.
        Cli.Result auto = Cli.run(dir.resolve("sql"), "install", "--url", found, "-u", "sa");
        assertEquals(0, auto.exit(), auto.out());
        assertEquals(List.of("grant-sql"), grantIds(found));
    }

    /**
     * Sorting by id makes the list comparison independent of the database's row order.
     */
    private static List<String> grantIds(String url) throws Exception {
        List<String> ids = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT id FROM grants ORDER BY id")) {
            while (rs.next()) ids.add(rs.getString(1));
        }
        return ids;
    }
}
