/*
 * Checks offline checkout against the shared thin server. A RUNTIME pool grant with 8 cores is
 * stored, and license-cli checkout for 2 cores and 3 days must write license-checkout.mv.db into
 * the temp directory. Verify on that file must show the grant as valid. The reservation id is then
 * read from the file's metadata and released over HTTP, and releasing it a second time must get
 * 422 with an error message.
 */
package com.zenreza.license.server.client.checkout;

import com.zenreza.license.TestGrants;
import com.zenreza.license.cli.ImportTool;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.server.client.ThinServerTestBase;
import com.zenreza.license.util.Json;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CheckoutTest extends ThinServerTestBase {

    @TempDir
    Path dir;

    /** Runs license-cli in a child JVM with the test key on its classpath, as the jar runs it. */
    private String cli(String... args) throws Exception {
        // Unlike Cli.run, this helper waits with no time limit and fails the test on any nonzero
        // exit, with the output as the failure message.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path") + File.pathSeparator + TestGrants.classpathDir(),
                ImportTool.class.getName()));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout and reading everything before waitFor means both streams end
        // up in the assertion message.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /**
     * Posts the grant id, the instance id and a fixed user id as JSON, and returns the whole
     * response so callers can check both status and body.
     */
    private HttpResponse<String> release(String grantId, String instanceId) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl() + "/checkout/release"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(Json.object("grantId", Json.str(grantId),
                                "instanceId", Json.str(instanceId), "userId", Json.str("bob")))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void checkoutWritesAnOfflineDatabaseThatVerifiesAndTheReservationIsReleased() throws Exception {
        store(TestGrants.newGrant().id("checkout-dev").tenant("acme").product("etl")
                .edition("developer").type(GrantType.RUNTIME).quota("cores", 8).sign());

        // The checkout file is created in dir because the child process runs with dir as its
        // working directory.
        String out = cli("checkout", "--thin-server", baseUrl(), "--cores", "2", "--days", "3");
        assertTrue(Files.exists(dir.resolve("license-checkout.mv.db")), out);
        String verify = cli("verify", "--url", "jdbc:h2:file:" + dir.resolve("license-checkout")
                + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE", "-u", "sa");
        assertTrue(verify.contains("ID:      checkout-dev") && verify.contains("Status: VALID"), verify);

        // The reservation id is read from the offline file, as the borrower has nothing else.
        String instanceId;
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve("license-checkout")
                     + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE", "sa", "");
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT metadata_value FROM metadata WHERE metadata_key = 'checkout_instance_id'")) {
            assertTrue(rs.next());
            instanceId = rs.getString(1);
        }
        assertEquals("{\"success\":true}", release("checkout-dev", instanceId).body());
        HttpResponse<String> again = release("checkout-dev", instanceId);
        // The first release removed the allocation, so repeating it is refused with 422 rather
        // than succeeding again.
        assertEquals(422, again.statusCode());
        assertEquals("No such checkout allocation for grant checkout-dev", Json.getString(again.body(), "error"));
    }
}
