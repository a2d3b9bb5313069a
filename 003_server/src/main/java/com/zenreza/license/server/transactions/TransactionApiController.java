/*
 * Serves JSON monitoring data under /api/monitor/transactions. The summary, by-grant and
 * by-program endpoints pass their filters to TransactionMonitorService. The events endpoint asks
 * AuditMonitorService for a paged list restricted to TRANSACTION_EXECUTED entries. Every date
 * parameter goes through parseDate first, so a missing, blank or malformed value turns into null,
 * and null means no bound on that side.
 */
package com.zenreza.license.server.transactions;

import com.zenreza.license.server.audit.AuditMonitorService;
import com.zenreza.license.server.audit.PagedResult;

import java.time.LocalDate;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/monitor/transactions")
public class TransactionApiController {

    private final TransactionMonitorService txService;
    private final AuditMonitorService auditService;

    public TransactionApiController(TransactionMonitorService txService,
                                     AuditMonitorService auditService) {
        this.txService = txService;
        this.auditService = auditService;
    }

    @GetMapping("/summary")
    public TransactionMonitorService.TransactionSummary summary(
            @RequestParam(required = false) String grantId,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) {
        return txService.getSummary(grantId, parseDate(from), parseDate(to));
    }

    /**
     * There is no grantId parameter here because getByGrant only accepts a date range and returns
     * one row per grant.
     */
    @GetMapping("/by-grant")
    public List<TransactionMonitorService.GrantSummary> byGrant(
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) {
        return txService.getByGrant(parseDate(from), parseDate(to));
    }

    @GetMapping("/by-program")
    public List<TransactionMonitorService.ProgramSummary> byProgram(
            @RequestParam(required = false) String grantId,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to) {
        return txService.getByProgram(grantId, parseDate(from), parseDate(to));
    }

    @GetMapping("/events")
    public PagedResult events(
            @RequestParam(required = false) String grantId,
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int pageSize) {
        // The event type list is fixed, so this endpoint can only page transaction executions.
        // With no paging parameters it returns page 0 with 50 entries per page.
        return auditService.getPagedByEventTypes(
            List.of("TRANSACTION_EXECUTED"),
            grantId, parseDate(from), parseDate(to),
            page, pageSize);
    }

    /**
     * Expects an ISO-8601 local date after stripping whitespace. Any parse failure returns null
     * instead of an error, so a mistyped date silently widens the query rather than rejecting the
     * request.
     */
    private static LocalDate parseDate(String s) {
        if (s == null || s.isBlank()) return null;
        try { return LocalDate.parse(s.strip()); } catch (Exception e) { return null; }
    }
}
