/*
 * Exposes the audit data as JSON under /api/monitor/audit: overview, client list, paged events,
 * summary and a zip export of the whole log. Query endpoints read optional year-month-day text
 * dates through parseDate and pass them, with the other filters, to AuditMonitorService. Export is
 * a three-step flow backed by AuditExportService: POST starts a job and returns its id, the status
 * endpoint is polled until DONE, and one download then streams the zip and discards the job.
 */
package com.zenreza.license.server.audit;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("/api/monitor/audit")
public class AuditApiController {

    /**
     * Event types that make up the "licensing" category; a requested eventType is honoured there
     * only if it is one of these six.
     */
    private static final List<String> LICENSING_TYPES = List.of(
            "LICENSE_CHECKED", "ALLOCATED", "RELEASED",
            "QUOTA_EXCEEDED", "EXPIRED", "NOT_LICENSED");

    private final AuditMonitorService auditService;
    private final AuditExportService exportService;

    @Value("${license.server.admin-mode:false}")
    private boolean adminMode;

    public AuditApiController(AuditMonitorService auditService, AuditExportService exportService) {
        this.auditService = auditService;
        this.exportService = exportService;
    }

    @GetMapping("/overview")
    public AuditMonitorService.OverviewData overview(
            @RequestParam(defaultValue = "day") String period,
            @RequestParam(required = false) String client,
            @RequestParam(required = false) String mac,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) {

        // Unparseable or blank dates become null, so a bad from/to behaves like an absent one
        // instead of failing the request.
        LocalDate fromDate = parseDate(from);
        LocalDate toDate = parseDate(to);
        return auditService.getOverview(period, client, mac, fromDate, toDate);
    }

    @GetMapping("/clients")
    public List<AuditMonitorService.ClientSummary> clients() {
        return auditService.getClients();
    }

    @GetMapping("/events")
    public PagedResult events(
            @RequestParam(defaultValue = "all") String category,
            @RequestParam(required = false) String eventType,
            @RequestParam(required = false) String instanceId,
            @RequestParam(required = false) String grantId,
            @RequestParam(required = false) String client,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to,
            @RequestParam(required = false) String jobName,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int pageSize) {

        LocalDate fromDate = parseDate(from);
        LocalDate toDate = parseDate(to);

        // Category picks the query: "transactions" fixes the type list to TRANSACTION_EXECUTED and
        // adds jobName, "licensing" narrows to LICENSING_TYPES, and any other value, including the
        // default "all", uses the general filters.
        return switch (category) {
            case "transactions" -> auditService.getPagedByEventTypes(
                    List.of("TRANSACTION_EXECUTED"), jobName, client, fromDate, toDate, page, pageSize);
            case "licensing" -> {
                // Normalises the requested type, so " expired " becomes "EXPIRED" and matches a
                // single-type list, while "FOO" or a blank value falls back to all six licensing
                // types.
                String et = (eventType != null && !eventType.isBlank()) ? eventType.strip().toUpperCase() : null;
                List<String> types = (et != null && LICENSING_TYPES.contains(et)) ? List.of(et) : LICENSING_TYPES;
                yield auditService.getPagedByEventTypes(types, client, fromDate, toDate, page, pageSize);
            }
            default -> auditService.getPagedEvents(eventType, instanceId, grantId, client, fromDate, toDate, page, pageSize, List.of());
        };
    }

    @GetMapping("/summary")
    public AuditSummary summary(
            @RequestParam(required = false) String client,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) {
        return auditService.getSummary(client, parseDate(from), parseDate(to));
    }

    @PostMapping("/export")
    public Map<String, String> startExport() {
        return Map.of("jobId", exportService.start());
    }

    @GetMapping("/export/{id}")
    public ResponseEntity<Map<String, Object>> exportStatus(@PathVariable String id) {
        AuditExportService.Job job = exportService.find(id);
        // Unknown or already purged ids, including ones whose file was downloaded, get 404.
        if (job == null) return ResponseEntity.notFound().build();
        return ResponseEntity.ok(Map.of(
                "status", job.status.name(),
                "error", job.error != null ? job.error : "",
                "done", job.done,
                "total", job.total,
                "pct", job.progressPct()));
    }

    @GetMapping("/export/{id}/download")
    public ResponseEntity<StreamingResponseBody> download(@PathVariable String id) {
        AuditExportService.Job job = exportService.find(id);
        // Only finished jobs can be downloaded; a RUNNING or FAILED job reads as not found here.
        if (job == null || job.status != AuditExportService.Status.DONE) {
            return ResponseEntity.notFound().build();
        }
        // The body runs after this method returns, while the response is written; the finally
        // block removes the job and its file even if the copy fails, so each export can be
        // downloaded once and a second request gets 404.
        StreamingResponseBody body = out -> {
            try (InputStream in = Files.newInputStream(job.file)) {
                in.transferTo(out);
            } finally {
                exportService.delete(id);
            }
        };
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"audit-trail.zip\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(body);
    }

    /**
     * Accepts ISO-8601 local dates in year-month-day form after trimming; any parse error yields
     * null.
     */
    private static LocalDate parseDate(String s) {
        if (s == null || s.isBlank()) return null;
        try { return LocalDate.parse(s.strip()); } catch (Exception e) { return null; }
    }
}
