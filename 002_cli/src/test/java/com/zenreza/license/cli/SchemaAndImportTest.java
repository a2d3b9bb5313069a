/*
 * Covers the grant commands on an H2 file through the child JVM. It runs init, import of a bound
 * grant and verify, then import --replace, which removes the earlier grant. Verify is filtered by
 * grant type, given in either letter case. Finally it checks that running createSchema a second
 * time keeps existing rows, because tables that already exist are skipped.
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchemaAndImportTest {

    @TempDir
    Path dir;

    @Test
    void initImportAndVerifyOnAnH2File() throws Exception {
        String url = Cli.h2Url(dir.resolve("license"));
        Path jwt = dir.resolve("grant.jwt");
        // The signed token is written to a file, because import reads the grant from the path
        // given with --grant.
        Files.writeString(jwt, TestGrants.newGrant().id("grant-bound").tenant("acme").product("etl")
                .edition("PRODUCTION").type(GrantType.BATCH).boundInstance("02:00:00:00:00:01", 4).sign());

        Cli.Result init = Cli.run(dir, "init", "--url", url, "-u", "sa");
        assertEquals(0, init.exit(), init.out());
        Cli.Result imported = Cli.run(dir, "import", "--url", url, "-u", "sa", "--grant", jwt.toString());
        assertEquals(0, imported.exit(), imported.out());
        assertTrue(imported.out().contains("Grant imported successfully."), imported.out());

        Cli.Result verify = Cli.run(dir, "verify", "--url", url, "-u", "sa");
        assertEquals(0, verify.exit(), verify.out());
        assertTrue(verify.out().contains("ID:      grant-bound"), verify.out());
        assertTrue(verify.out().contains("Status: VALID"), verify.out());
    }

    @Test
    void importReplaceDropsOtherGrantsAndVerifyPicksAPoolGrantByType() throws Exception {
        String url = Cli.h2Url(dir.resolve("license"));
        // initWithGrant creates the schema and stores the bound BATCH grant in this JVM, so the
        // child process starts with one grant already present.
        Cli.initWithGrant(url, TestGrants.newGrant().id("grant-bound").tenant("acme").product("etl")
                .edition("PRODUCTION").type(GrantType.BATCH).boundInstance("02:00:00:00:00:01", 4).sign());
        Path jwt = dir.resolve("pool.jwt");
        Files.writeString(jwt, TestGrants.newGrant().id("grant-pool").tenant("acme").product("etl")
                .edition("developer").type(GrantType.RUNTIME).quota("cores", 8).sign());

        // --replace deletes the one stored BATCH grant before storing the pool grant, so the
        // output reports one deletion.
        Cli.Result imported = Cli.run(dir, "import", "--url", url, "-u", "sa", "--grant", jwt.toString(), "--replace");
        assertEquals(0, imported.exit(), imported.out());
        assertTrue(imported.out().contains("1 existing grant(s) deleted."), imported.out());

        // The lower-case type "runtime" still finds the RUNTIME grant, which has no bound instance
        // and reports POOL mode with its cores quota of 8.
        Cli.Result pool = Cli.run(dir, "verify", "--url", url, "-u", "sa", "--type", "runtime");
        assertEquals(0, pool.exit(), pool.out());
        assertTrue(pool.out().contains("Found 1 grant(s)") && pool.out().contains("ID:      grant-pool")
                && pool.out().contains("Mode:    POOL") && pool.out().contains("cores quota: 8"), pool.out());

        Cli.Result bound = Cli.run(dir, "verify", "--url", url, "-u", "sa", "--type", "BATCH");
        // After the replace no BATCH grant is left, so verify exits with 2 and says so.
        assertEquals(2, bound.exit(), bound.out());
        assertTrue(bound.out().contains("No grant of type BATCH found in database"), bound.out());
    }

    @Test
    void createSchemaTwiceKeepsRows() throws Exception {
        String url = Cli.h2Url(dir.resolve("twice"));
        SchemaManager.createSchema(url, "sa", "");
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().execute("INSERT INTO metadata (metadata_key, metadata_value) VALUES ('k', 'v')");
        }
        // The second run finds every table already present and executes nothing, so the inserted
        // metadata row survives.
        SchemaManager.createSchema(url, "sa", "");
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT metadata_value FROM metadata")) {
            assertTrue(rs.next());
            assertEquals("v", rs.getString(1));
        }
    }
}
