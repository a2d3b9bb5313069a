/*
 * Drives the thin server's monitor REST endpoints using helpers inherited from MonitorTestSupport,
 * with a few direct calls on the autowired services. The tests cover: grant lists and live core
 * use; admin ordering when an issue time is missing; allocation filters and forced release; audit
 * filters, counts and zip export with its hourly purge; transaction counts per grant and program;
 * and saving machine labels. Each test uses its own mon6-prefixed tenant or grant. Totals taken
 * over the whole server are only checked with >=, because other rows can be present.
 */
package com.zenreza.license.server.client.monitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenreza.license.audit.AuditEvent;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.server.audit.AuditExportService;
import com.zenreza.license.server.grant.ServerGrant;
import com.zenreza.license.server.grant.ServerGrantRepository;
import com.zenreza.license.server.monitor.MonitorService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitorApisTest extends MonitorTestSupport {

    @Autowired
    AuditExportService exportService;

    @Autowired
    ServerGrantRepository serverGrants;

    @Autowired
    MonitorService monitorService;

    @Test
    void grantApisListSummariseAndShowLiveUse() throws Exception {
        // A pool grant for tenant mon6-api holds an allocation of 3 cores, and the grant list for
        // that tenant reports its cores quota of 8.
        poolGrantWithAllocation("mon6-api-grant", "mon6-api", "mon6-api-host:1", 3);
        JsonNode grants = json(get("/api/monitor/grants?tenant=mon6-api"));
        assertEquals(1, grants.size());
        assertEquals(8, grants.get(0).get("quotas").get("cores").asInt());
        // Only a lower bound is checked, because the summary counts active grants from every
        // tenant.
        assertTrue(json(get("/api/monitor/summary")).get("active").asInt() >= 1);
        assertEquals(3, find(json(get("/api/monitor/grants/live")), "grantId", "mon6-api-grant")
                .get("coresInUse").asInt());
    }

    @Test
    void adminGrantListKeepsGrantsWithoutAnIssueTimeAfterTheOthers() {
        // Only grant b gets an issue time and a and c keep null, so b must come first even though
        // its id sorts between theirs.
        for (String id : List.of("mon6-admin-a", "mon6-admin-b", "mon6-admin-c")) {
            ServerGrant grant = new ServerGrant();
            grant.setGrantId(id);
            grant.setTenant("mon6-admin");
            grant.setStatus(ServerGrant.Status.ACTIVE);
            grant.setIssuedAt(id.endsWith("b") ? Instant.now() : null);
            serverGrants.save(grant);
        }
        assertEquals("mon6-admin-b", monitorService.getGrants("mon6-admin", null, null).get(0).getGrantId());
    }

    @Test
    void allocationApisListSummariseAndForceRelease() throws Exception {
        poolGrantWithAllocation("mon6-apialloc-grant", "mon6-apialloc", "mon6-apialloc-host:2", 2);
        // The grantId filter is given part of the id in upper case, and the instance filter only
        // part of the instance name, and both still match the one allocation.
        JsonNode list = json(get("/api/monitor/allocations?grantId=MON6-APIALLOC&instance=host:2"));
        assertEquals(1, list.size());
        assertEquals("ACTIVE", list.get(0).get("health").asText());
        assertTrue(json(get("/api/monitor/allocations/summary")).get("totalCores").asInt() >= 2);

        String path = "/api/monitor/allocations/" + list.get(0).get("id").asText();
        // The first DELETE removes the allocation with 204, and repeating it gets 404 because
        // nothing is left to remove.
        assertEquals(204, send("DELETE", path, null).statusCode());
        assertEquals(404, send("DELETE", path, null).statusCode());
        assertEquals(0, json(get("/api/monitor/allocations?grantId=mon6-apialloc-grant")).size());
    }

    @Test
    void auditApisFilterCountAndExportForDownload() throws Exception {
        String grant = "mon6-apiaudit-grant";
        // Three events: a pool allocation, a quota-exceeded event and a transaction, all for the
        // same grant.
        audit("mon6-apiaudit", AuditEvent.poolAllocated(grant, "mon6-host", 2),
                AuditEvent.poolQuotaExceeded(grant, GrantType.SDK, 4, 1), transaction(grant, "MON6-AUDIT"));
        assertEquals(3, json(get("/api/monitor/audit/events?grantId=" + grant)).get("totalCount").asInt());
        assertEquals(1, json(get("/api/monitor/audit/events?category=licensing&eventType=quota_exceeded&client="
                + grant)).get("totalCount").asInt());
        JsonNode summary = json(get("/api/monitor/audit/summary?client=" + grant));
        // Of the three events, the transaction counts once and the allocation and quota-exceeded
        // events make the two licensing events.
        assertEquals(List.of(3, 1, 2), List.of(summary.get("total").asInt(),
                summary.get("transactions").asInt(), summary.get("licensing").asInt()));
        assertEquals(3, json(get("/api/monitor/audit/overview?client=" + grant)).get("byType").size());
        assertEquals(3, find(json(get("/api/monitor/audit/clients")), "grantId", grant).get("count").asInt());

        String job = "/api/monitor/audit/export/"
                + json(send("POST", "/api/monitor/audit/export", null).body()).get("jobId").asText();
        // Polls up to 100 times at 100 ms, about ten seconds, until the job reports DONE. If it
        // never does, the download assertions below fail.
        for (int i = 0; i < 100 && !json(get(job)).get("status").asText().equals("DONE"); i++) Thread.sleep(100);
        HttpResponse<InputStream> zip = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(baseUrl() + job + "/download")).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertEquals(200, zip.statusCode());
        try (ZipInputStream in = new ZipInputStream(zip.body())) {
            assertEquals("audit_log.csv", in.getNextEntry().getName());
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(grant));
        }
        // After one download, the same job's download path returns 404.
        assertEquals(404, send("GET", job + "/download", null).statusCode());

        // An export nobody downloads goes, with its zip, an hour after it ended.
        String id = json(send("POST", "/api/monitor/audit/export", null).body()).get("jobId").asText();
        for (int i = 0; i < 100 && exportService.find(id).status != AuditExportService.Status.DONE; i++) Thread.sleep(100);
        Path file = exportService.find(id).file;
        // Setting the end time back 61 minutes puts the job past the one-hour limit, so purgeEnded
        // removes both the job and its zip file.
        exportService.find(id).ended = Instant.now().minus(Duration.ofMinutes(61));
        exportService.purgeEnded();
        assertEquals(404, send("GET", "/api/monitor/audit/export/" + id, null).statusCode());
        assertFalse(Files.exists(file));
    }

    @Test
    void transactionApisCountPerGrantAndProgram() throws Exception {
        String grant = "mon6-apitx-grant";
        // Two transactions for MON6-A and one for MON6-B give a total of 3, two unique programs,
        // and a count of 2 for MON6-A.
        audit("mon6-apitx", transaction(grant, "MON6-A"), transaction(grant, "MON6-A"), transaction(grant, "MON6-B"));
        JsonNode summary = json(get("/api/monitor/transactions/summary?grantId=" + grant));
        assertEquals(List.of(3, 2), List.of(summary.get("total").asInt(), summary.get("uniquePrograms").asInt()));
        assertEquals(3, find(json(get("/api/monitor/transactions/by-grant")), "grantId", grant).get("count").asInt());
        assertEquals(2, find(json(get("/api/monitor/transactions/by-program?grantId=" + grant)),
                "programName", "MON6-A").get("count").asInt());
        assertEquals(3, json(get("/api/monitor/transactions/events?grantId=" + grant)).get("totalCount").asInt());
    }

    @Test
    void machineLabelsApiReplacesTheLabelsAndRefusesABodyWithoutMachines() throws Exception {
        // Labels saved by others are sent back with ours, since a save replaces them all.
        ObjectNode machines = (ObjectNode) json(get("/api/machine-labels")).get("machines");
        // The MAC is added in lower case and read back below in upper case.
        machines.putObject("00:16:3e:00:00:6f").put("name", "mon6-box");
        ObjectNode body = mapper.createObjectNode();
        body.set("machines", machines);
        assertEquals(200, send("POST", "/api/machine-labels", body.toString()).statusCode());
        assertEquals("mon6-box", json(get("/api/machine-labels")).get("machines")
                .get("00:16:3E:00:00:6F").get("name").asText());
        // A machines value that is an array instead of an object is refused with 400.
        assertEquals(400, send("POST", "/api/machine-labels", "{\"machines\":[]}").statusCode());
    }
}
