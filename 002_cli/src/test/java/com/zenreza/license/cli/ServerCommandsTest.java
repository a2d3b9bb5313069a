/*
 * Runs sync, renew and update against a local HTTP server that records each request's method and
 * path. The server answers every request with 403 and an error body. Each command's exit code and
 * output are checked, and the recorded list shows the single request each command sends, in the
 * order the commands ran.
 */
package com.zenreza.license.cli;

import com.sun.net.httpserver.HttpServer;
import com.zenreza.license.TestGrants;
import com.zenreza.license.jwt.GrantType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code sync}, {@code renew} and {@code update} against a licence server that refuses every request. */
class ServerCommandsTest {

    @TempDir
    Path dir;

    @Test
    void syncRenewAndUpdateReachTheServerAndReportItsRefusal() throws Exception {
        String url = Cli.h2Url(dir.resolve("license"));
        Cli.initWithGrant(url, TestGrants.newGrant().id("grant-online").tenant("acme").product("etl")
                .edition("PRODUCTION").type(GrantType.HSORT).online(true).quota("cores", 2).sign());

        // A copy-on-write list, because the handler appends from server threads while the test
        // thread reads the list.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free loopback port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            Cli.Result sync = Cli.run(dir, "sync", "--server", base, "--grant-id", "grant-online", "--url", url, "-u", "sa");
            // sync reports the raw HTTP status and exits with 1.
            assertEquals(1, sync.exit(), sync.out());
            assertTrue(sync.out().contains("Error: server returned HTTP 403"), sync.out());

            Cli.Result renew = Cli.run(dir, "renew", "--server", base, "--grant-id", "grant-online", "--url", url, "-u", "sa");
            // renew reads the same 403 as a revoked grant and also exits with 1.
            assertEquals(1, renew.exit(), renew.out());
            assertTrue(renew.out().contains("Error: grant has been revoked"), renew.out());

            // update takes the H2 path "license", relative to dir, instead of a JDBC URL. It exits
            // 0 and counts the refused grant as unchanged rather than failed.
            Cli.Result update = Cli.run(dir, "update", "--server", base, "--path", "license");
            assertEquals(0, update.exit(), update.out());
            assertTrue(update.out().contains("grant-online (acme/etl) -> License revoked: License check-in rejected: HTTP 403")
                    && update.out().contains("Done: 0 updated, 1 unchanged, 0 offline (skipped), 0 failed"), update.out());

            assertEquals(List.of("GET /api/grants/grant-online/jwt", "POST /api/grants/grant-online/refresh",
                    "POST /api/checkin"), requests);
        } finally {
            // Stopping in finally releases the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
