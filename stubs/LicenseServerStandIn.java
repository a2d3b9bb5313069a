/*
 * Stand-in for the vendor's licence/admin server, which is not part of this project.
 * It is not that server: it issues, refreshes and accepts nothing. Every request, whatever its
 * path or method, is answered with HTTP 403 and {"error":"..."}, and one line per request is
 * printed so that a run shows what reached it. Listens on 127.0.0.1 only.
 *
 * Run: java stubs/LicenseServerStandIn.java [port]   (default 9090)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"error\":\"refused: this is a stand-in for the licence server\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence server stand-in refusing every request on http://127.0.0.1:" + port);
    }
}
