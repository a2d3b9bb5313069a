/*
 * Runs the library's LicenseClient, configured with the thin server's URL, against the running
 * server. It checks that the client obtains its grant and allocations from there and hands them
 * back. thinClient stores an 8-core RUNTIME grant and builds the client, and allocations counts a
 * grant's rows over JDBC. renewalThreads snapshots live threads by name, so a test can isolate the
 * renewal thread that a program start creates. The first test also checks that closing the client
 * releases its allocation.
 */
package com.zenreza.license.server.client.thin;

import com.zenreza.license.LicenseClient;
import com.zenreza.license.LicenseResult;
import com.zenreza.license.TestGrants;
import com.zenreza.license.jwt.Edition;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.server.client.ThinServerTestBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LicenseClient in thin mode against the running thin server. */
class ThinClientTest extends ThinServerTestBase {

    /**
     * The edition string is stored on the grant and also upper-cased into the Edition enum, so
     * "developer" becomes DEVELOPER. The key directory lets the client verify the grant's
     * signature.
     */
    private LicenseClient thinClient(String grantId, String edition) throws Exception {
        store(TestGrants.newGrant().id(grantId).tenant("thin-client").product("etl")
                .edition(edition).type(GrantType.RUNTIME).quota("cores", 8).sign());
        return LicenseClient.builder().grantType(GrantType.RUNTIME)
                .edition(Edition.valueOf(edition.toUpperCase()))
                .thinPoolServerUrl(baseUrl()).verifyingKeyDir(TestGrants.keyDir()).build();
    }

    /**
     * Counts a grant's allocation rows over a direct JDBC connection, closing the result set as
     * well.
     */
    private int allocations(String grantId) throws Exception {
        try (Connection c = DriverManager.getConnection(jdbcUrl, "sa", "");
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM allocations WHERE grant_id = ?")) {
            ps.setString(1, grantId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Copies the live-thread key set into a new set before filtering, keeping only threads named
     * thin-pool-renewal.
     */
    private static Set<Thread> renewalThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !t.getName().equals("thin-pool-renewal"));
        return threads;
    }

    @Test
    void checkTakesTheGrantAndAnAllocationFromTheThinServer() throws Exception {
        try (LicenseClient client = thinClient("thin-client-check", "developer")) {
            // check() must fetch the stored grant from the thin server and take one allocation for
            // it.
            LicenseResult result = client.check();
            assertTrue(result.isValid());
            assertEquals("thin-client-check", result.getGrant().orElseThrow().getId());
            assertEquals(1, allocations("thin-client-check"));
        }
        // Closing the client at the end of the try block must release its allocation.
        assertEquals(0, allocations("thin-client-check"));
    }

    @Test
    void programCompletedReleasesAndStopsTheRenewalThatWouldAllocateAgain() throws Exception {
        try (LicenseClient client = thinClient("thin-client-program", "trial")) {
            // The snapshot excludes renewal threads of other clients, so the set difference after
            // programStarted holds just the new one.
            Set<Thread> before = renewalThreads();
            client.runtime().programStarted("XTREME");
            assertEquals(1, allocations("thin-client-program"));
            Set<Thread> started = renewalThreads();
            started.removeAll(before);
            assertEquals(1, started.size());

            // Completing the program must both release the allocation and end the renewal thread,
            // which would otherwise allocate again.
            client.runtime().programCompleted("XTREME");
            assertEquals(0, allocations("thin-client-program"));
            Thread renewal = started.iterator().next();
            // Waits up to five seconds for the renewal thread to finish.
            renewal.join(5000);
            assertFalse(renewal.isAlive());
        }
    }

    @Test
    void anExplicitThinUrlBuildsAThinClientBesideAnH2FileInTheHomeDirectory(@TempDir Path home) throws Exception {
        // An empty H2 database file in the home directory must not stop an explicitly given thin
        // URL from producing a working client.
        Files.createFile(home.resolve("license.mv.db"));
        String realHome = System.getProperty("user.home");
        // user.home is redirected to the temporary directory and restored in finally, so later
        // tests see the real home.
        System.setProperty("user.home", home.toString());
        try (LicenseClient client = thinClient("thin-client-h2-beside", "developer")) {
            assertTrue(client.check().isValid());
        } finally {
            System.setProperty("user.home", realHome);
        }
    }
}
