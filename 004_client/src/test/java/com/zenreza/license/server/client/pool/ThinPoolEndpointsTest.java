/*
 * Exercises the thin pool server's JSON endpoints directly over HTTP. These are /grant lookup by
 * type, /allocate with its quota outcomes, /release, /clean-expired, /release-by-process, and the
 * transaction endpoints that feed the audit log. Every request goes through post, which insists on
 * HTTP 200, so a refusal shows up only in fields of the response body. Database state is read or
 * changed with plain JDBC against jdbcUrl, for example to backdate a lease or to count rows for
 * one grant. Each test uses its own grant id, so counts filtered by grant_id pick up only that
 * test's rows.
 */
package com.zenreza.license.server.client.pool;

import com.zenreza.license.TestGrants;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.server.client.ThinServerTestBase;
import com.zenreza.license.util.Json;
import com.zenreza.license.audit.AuditVerifier;
import com.zenreza.license.audit.VerificationResult;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThinPoolEndpointsTest extends ThinServerTestBase {

    /**
     * Builds a new client on each call and fails the test on any status other than 200.
     */
    private String post(String path, String json) throws Exception {
        HttpResponse<String> resp = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(baseUrl() + path))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, resp.statusCode(), resp.body());
        return resp.body();
    }

    /**
     * The limit is fixed at 4 and the user at bob. The remaining values are filled in by
     * allocate(), and %b writes true or false unquoted as a JSON boolean.
     */
    private static final String ALLOCATE = "{\"grantType\":\"RUNTIME\",\"grantId\":\"%s\",\"instanceId\":\"%s\","
            + "\"macAddress\":\"%s\",\"userId\":\"bob\",\"cores\":%d,\"limit\":4,\"productionEdition\":%b}";

    private String allocate(String grantId, String instanceId, String mac, int cores, boolean production)
            throws Exception {
        // Returns only the outcome string, such as ALLOCATED, RENEWED or QUOTA_EXCEEDED.
        return Json.getString(post("/allocate", ALLOCATE.formatted(grantId, instanceId, mac, cores, production)), "outcome");
    }

    /**
     * The table name is concatenated because identifiers cannot be bound, while the grant id is
     * bound. Callers pass only fixed table names.
     */
    private int count(String table, String grantId) throws Exception {
        try (Connection c = DriverManager.getConnection(jdbcUrl, "sa", "");
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE grant_id = ?")) {
            ps.setString(1, grantId);
            ResultSet rs = ps.executeQuery();
            // COUNT(*) yields exactly one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void grantReturnsTheStoredJwtForItsTypeAndNamesAMissingType() throws Exception {
        // The SDK grant is the one the first /grant lookup below must return unchanged.
        String jwt = TestGrants.newGrant().id("thin-grant-sdk").tenant("acme").product("etl")
                .edition("production").type(GrantType.SDK).quota("cores", 8).sign();
        store(jwt);

        // The lookup is by grant type, so the response must carry the stored JWT verbatim and no
        // error field.
        String found = post("/grant", Json.object("grantType", Json.str("SDK"), "meteringType", Json.str("CORE")));
        assertEquals(jwt, Json.getString(found, "jwt"));
        assertNull(Json.getString(found, "error"));

        // No HSORT grant was stored, so jwt is null and the error names the requested type.
        String missing = post("/grant", Json.object("grantType", Json.str("HSORT"), "meteringType", Json.str("CORE")));
        assertNull(Json.getString(missing, "jwt"));
        assertEquals("No license grant of type HSORT found", Json.getString(missing, "error"));
    }

    @Test
    void allocateDeniesOnceUsageIsOverTheLimitUntilReleaseAndProductionGoesOverIt() throws Exception {
        // Trace against the limit of 4: a-1 takes 3 cores, for a usage of 3. a-2 is still allowed
        // because 3 is under the limit, raising usage to 6. a-3 is then refused, even for one
        // core, because 6 is over 4.
        assertEquals("ALLOCATED", allocate("thin-alloc", "a-1", "02:00:00:00:00:a1", 3, false));
        assertEquals("ALLOCATED", allocate("thin-alloc", "a-2", "02:00:00:00:00:a2", 3, false));
        assertEquals("QUOTA_EXCEEDED", allocate("thin-alloc", "a-3", "02:00:00:00:00:a3", 1, false));
        // Asking again for the same instance renews its allocation instead of adding another one.
        assertEquals("RENEWED", allocate("thin-alloc", "a-2", "02:00:00:00:00:a2", 3, false));

        // Releasing a-1 frees its 3 cores, leaving usage at 3, which is under 4, so a-3 now
        // succeeds.
        String released = post("/release", "{\"grantId\":\"thin-alloc\",\"instanceId\":\"a-1\",\"productionEdition\":false}");
        assertTrue(Json.getBoolean(released, "success"));
        assertEquals("ALLOCATED", allocate("thin-alloc", "a-3", "02:00:00:00:00:a3", 1, false));

        // With production set, the second 3-core request is not refused. Because 3 + 3 exceeds the
        // limit of 4, it comes back ALLOCATED_OVER_QUOTA rather than the plain ALLOCATED that
        // non-production gave in the same state.
        assertEquals("ALLOCATED", allocate("thin-prod", "p-1", "02:00:00:00:00:b1", 3, true));
        assertEquals("ALLOCATED_OVER_QUOTA", allocate("thin-prod", "p-2", "02:00:00:00:00:b2", 3, true));
    }

    @Test
    void cleanExpiredAndReleaseByProcessReturnWhatTheyFreed() throws Exception {
        allocate("thin-clean", "c-1", "02:00:00:00:00:c1", 1, false);
        allocate("thin-clean", "c-2", "02:00:00:00:00:c2", 2, false);
        // Moves c-1's lease 60 seconds into the past so that only c-1 counts as expired, while c-2
        // stays live.
        try (Connection c = DriverManager.getConnection(jdbcUrl, "sa", "");
             PreparedStatement ps = c.prepareStatement(
                     "UPDATE allocations SET lease_expires = ? WHERE grant_id = 'thin-clean' AND instance_id = 'c-1'")) {
            ps.setTimestamp(1, Timestamp.from(Instant.now().minusSeconds(60)));
            ps.executeUpdate();
        }

        // The response must list exactly c-1, together with the 1 core it held.
        String cleaned = post("/clean-expired", "{\"grantId\":\"thin-clean\"}");
        List<String> expired = Json.getObjectArray(cleaned, "released");
        assertEquals(1, expired.size(), cleaned);
        assertEquals("c-1", Json.getString(expired.get(0), "instanceId"));
        assertEquals(1, Json.getInt(expired.get(0), "cores"));

        // The thin server records its own pid on every allocation it makes.
        String byProcess = post("/release-by-process",
                "{\"grantId\":\"thin-clean\",\"processId\":" + ProcessHandle.current().pid() + "}");
        // c-2 is the only allocation left, so releasing by this pid frees it and leaves no rows
        // for the grant.
        assertEquals("c-2", Json.getString(Json.getObjectArray(byProcess, "released").get(0), "instanceId"));
        assertEquals(0, count("allocations", "thin-clean"));
    }

    @Test
    void transactionsAreWrittenToTheAuditLog() throws Exception {
        // A single transaction posted on its own.
        assertTrue(Json.getBoolean(post("/transaction",
                "{\"grantId\":\"thin-tx\",\"programName\":\"PAYROLL\",\"userId\":\"bob\"}"), "success"));
        // Two more transactions in one batch, one of them with a null user; together with the
        // single one above they make three rows.
        String batch = post("/transaction-batch", "{\"grantId\":\"thin-tx\",\"transactions\":["
                + "{\"programName\":\"LEDGER\",\"userId\":\"amy\"},{\"programName\":\"AUDIT\",\"userId\":null}]}");
        assertEquals(2, Json.getInt(batch, "count"));

        // The audit service flushes every second in the test context.
        for (int i = 0; i < 100 && count("audit_log", "thin-tx") < 3; i++) {
            // Polls for up to 100 × 100 ms, about ten seconds, until the three rows appear.
            Thread.sleep(100);
        }
        assertEquals(3, count("audit_log", "thin-tx"));
        // Checks the audit records written under the thin-pool-server identity; the failure
        // message joins describe() with the sample anomalies.
        VerificationResult chain = new AuditVerifier(jdbcUrl, "sa", "").verify("thin-pool-server");
        assertTrue(chain.isIntact(), chain.describe() + chain.getSampleAnomalies());
    }
}
