/*
 * Drives the monitor web pages of the running thin server end to end. Each test first puts data in
 * place, then fetches a page with get and searches the HTML for that data. The data comes from the
 * inherited helpers of MonitorTestSupport (signed grants, pool allocations, audit events) or is
 * saved straight through the compliance repository. Identifiers carry a mon6 prefix so the
 * assertions can pick out this test's rows in the shared database. The allocation test also posts
 * to a release action scraped from the page and then reloads the page.
 */
package com.zenreza.license.server.client.monitor;

import com.zenreza.license.TestGrants;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.server.audit.AuditMonitorService;
import com.zenreza.license.server.compliance.ComplianceAnalysis;
import com.zenreza.license.server.compliance.ComplianceRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.LongStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitorPagesTest extends MonitorTestSupport {

    /**
     * Used by analysis() to save compliance results directly, without going through any HTTP
     * endpoint.
     */
    @Autowired
    ComplianceRepository compliance;

    /**
     * Read before and after the page fetch to bound the event total the audit page may show.
     */
    @Autowired
    AuditMonitorService auditService;

    @Test
    void dashboardListsTheGrantsOfTheFilteredTenant() throws Exception {
        store(TestGrants.newGrant().id("mon6-dash-grant").tenant("mon6-dash").product("sort").edition("PRODUCTION")
                .type(GrantType.BATCH).boundInstance("00:16:3E:00:00:61", 4).sign());
        // The grant must pass both filters, its tenant and the active status, to be listed.
        String html = get("/monitor?tenant=mon6-dash&status=active");
        assertTrue(html.contains("mon6-dash-grant") && html.contains("00:16:3E:00:00:61: 4"), html);
    }

    @Test
    void allocationsPageListsAnAllocationWhoseReleaseButtonReleasesIt() throws Exception {
        poolGrantWithAllocation("mon6-alloc-grant", "mon6-alloc", "mon6-alloc-host:1", 2);
        String html = get("/monitor/allocations?grantId=mon6-alloc-grant");
        assertTrue(html.contains("mon6-alloc-host:1"), html);

        // The allocation id inside the release URL is not known to the test, so it is read from
        // the form's action attribute.
        Matcher release = Pattern.compile("action=\"(/monitor/allocations/[^\"]+/release)\"").matcher(html);
        assertTrue(release.find(), html);
        // The client does not follow redirects, so the 302 that answers the form post is seen
        // here.
        assertEquals(302, send("POST", release.group(1), null).statusCode());
        // After the release the reloaded page must no longer list the instance.
        assertFalse(get("/monitor/allocations?grantId=mon6-alloc-grant").contains("mon6-alloc-host:1"));
    }

    @Test
    void auditPageShowsTheEventCounts() throws Exception {
        audit("mon6-audit-page", transaction("mon6-audit-grant", "MON6-AUDIT-PAGE"));
        // Other tests' buffered events may be flushed meanwhile, so the total read on either side.
        long before = auditService.getSummary().total();
        String html = get("/monitor/audit");
        long after = auditService.getSummary().total();
        // If the total was 10 before and 12 after, the page passes when it shows any of "Events
        // <b>10</b>", 11 or 12.
        assertTrue(LongStream.rangeClosed(before, after).anyMatch(t -> html.contains("Events <b>" + t + "</b>")), html);
    }

    @Test
    void transactionsPageListsTheProgramsRun() throws Exception {
        audit("mon6-tx-page", transaction("mon6-tx-grant", "MON6-TX-PAGE"));
        // The program name of the audited start event must appear among the listed transactions.
        assertTrue(get("/monitor/transactions").contains("MON6-TX-PAGE"));
    }

    @Test
    void usagePageShowsTheLiveSlotsOfAPoolGrant() throws Exception {
        // Takes 3 of the grant's 8 cores so the usage page has a live slot to show.
        poolGrantWithAllocation("mon6-usage-grant", "mon6-usage", "mon6-usage-host:7", 3);
        String html = get("/monitor/usage");
        assertTrue(html.contains("mon6-usage-grant") && html.contains("mon6-usage-host:7"), html);
    }

    @Test
    void complianceListLinksEachAnalysisToItsReport() throws Exception {
        // A fresh random id keeps this analysis apart from any saved by other runs.
        String id = analysis("mon6-list-trail.zip");
        String html = get("/monitor/compliance");
        assertTrue(html.contains("mon6-list-trail.zip")
                && html.contains("href=\"/monitor/compliance/" + id + "/report\""), html);
    }

    @Test
    void complianceReportShowsTheAnalysisAndItsChart() throws Exception {
        String id = analysis("mon6-report-trail.zip");
        // The report URL uses the id returned by analysis(), matching the link checked in the list
        // test.
        String html = get("/monitor/compliance/" + id + "/report");
        // The chart's count label, inside SVG that must reach the page unescaped.
        assertTrue(html.contains("mon6-report-trail.zip") && html.contains("<svg") && html.contains("131,500"), html);
    }

    /**
     * Saves a FULL-mode result with one monthly stat of 131,500 and returns its generated id. The
     * report test looks for that count with a thousands separator, "131,500".
     */
    private String analysis(String filename) {
        String id = UUID.randomUUID().toString();
        compliance.save(new ComplianceAnalysis.Result(id, filename, Instant.now(),
                ComplianceAnalysis.VerificationMode.FULL,
                List.of(new ComplianceAnalysis.MonthlyStat("2026-10", 131_500)),
                new ComplianceAnalysis.VerificationSummary(1, 1, 0, 0, 0, 0, List.of()),
                List.of(), List.of()));
        return id;
    }
}
