/*
 * Shared helpers for the monitor tests: plain HTTP calls against the thin server at baseUrl(),
 * JSON parsing, and setup of the data the monitor pages display. Pool allocations go through the
 * server's own POST /allocate. Audit events skip the server: a separate signed audit service
 * writes them straight into the database behind the injected DataSource. That service is flushed
 * and closed before audit() returns, so a page fetched afterwards can already read the events.
 */
package com.zenreza.license.server.client.monitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenreza.license.TestGrants;
import com.zenreza.license.audit.AuditConfig;
import com.zenreza.license.audit.AuditEvent;
import com.zenreza.license.audit.RuntimeAuditEvent;
import com.zenreza.license.audit.SignedAuditService;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.server.client.ThinServerTestBase;
import com.zenreza.license.util.Json;
import org.springframework.beans.factory.annotation.Autowired;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Data through the thin server's endpoints and the library's audit service, and plain HTTP calls. */
abstract class MonitorTestSupport extends ThinServerTestBase {

    /**
     * The context's DataSource. audit() builds its own service on it, so events land in the same
     * audit log the pages read.
     */
    @Autowired
    DataSource dataSource;

    /**
     * Used only by json() to parse response bodies into trees.
     */
    final ObjectMapper mapper = new ObjectMapper();
    /**
     * One client serves every send call; a client built this way does not follow redirects, so
     * callers see 302 responses themselves.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    HttpResponse<String> send(String method, String path, String json) throws Exception {
        // A null json means an empty body, as for GET and for the release form post.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path)).method(method,
                json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // The JSON content type is set only when there is a body to describe.
        if (json != null) request.header("Content-Type", "application/json");
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    String get(String path) throws Exception {
        HttpResponse<String> response = send("GET", path, null);
        // A status other than 200 fails the test, with the response body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    JsonNode json(String body) throws Exception {
        return mapper.readTree(body);
    }

    /** The element of a JSON array whose field has the value, or null. */
    static JsonNode find(JsonNode array, String field, String value) {
        // path() returns a missing node rather than null for an absent field, so elements without
        // the field do not throw. The first element that matches is returned.
        for (JsonNode n : array) if (value.equals(n.path(field).asText())) return n;
        return null;
    }

    /** Stores an 8-core pool grant and takes cores of it through {@code POST /allocate}. */
    void poolGrantWithAllocation(String grantId, String tenant, String instanceId, int cores) throws Exception {
        // The 8-core quota here matches the limit of 8 sent in the allocate request.
        store(TestGrants.newGrant().id(grantId).tenant(tenant).product("etl").edition("PRODUCTION")
                .type(GrantType.SDK).quota("cores", 8).sign());
        // Strings are wrapped with Json.str, while the numbers and booleans are passed as raw
        // text.
        String body = send("POST", "/allocate", Json.object("grantType", Json.str("SDK"), "grantId", Json.str(grantId),
                "instanceId", Json.str(instanceId), "macAddress", Json.str("00:16:3E:00:00:06"),
                "userId", Json.str("mon6-user"), "cores", String.valueOf(cores), "limit", "8",
                "productionEdition", "false")).body();
        // Any outcome other than ALLOCATED means the setup failed, and the body is shown.
        assertEquals("ALLOCATED", Json.getString(body, "outcome"), body);
    }

    /** Writes the events to the audit log at once through a signed audit service of its own instance. */
    void audit(String instanceId, AuditEvent... events) {
        // Try-with-resources closes the service once its events are flushed.
        try (SignedAuditService service = SignedAuditService.create(
                AuditConfig.builder().dataSource(dataSource).build(), instanceId)) {
            for (AuditEvent e : events) service.log(e);
            // Writes the buffered events now instead of waiting for a periodic flush.
            service.flushNow();
        }
    }

    static AuditEvent transaction(String grantId, String program) {
        // The grant id is set after creation so pages filtering by grant can find the event.
        RuntimeAuditEvent event = RuntimeAuditEvent.programStarted(program, "transaction", "mon6-user");
        event.setGrantId(grantId);
        return event;
    }
}
