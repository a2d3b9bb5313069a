/*
 * Serves the compliance pages. The list view shows the stored analysis summaries. The report view
 * loads one stored Result, derives totals and a verdict from it, and fills the model with rows and
 * chart markup prepared by ComplianceReportSupport. An unknown id ends in a 404 before any model
 * attribute is set.
 */
package com.zenreza.license.server.compliance;

import java.time.Instant;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.server.ResponseStatusException;

/**
 * Server-rendered compliance-report page.
 *
 * <p>The derived text view models are built by {@link ComplianceReportSupport}
 * (which also builds the inline SVG bar chart) and handed to the template
 * {@code monitor/compliance-report}.
 */
@Controller
@RequestMapping("/monitor/compliance")
public class ComplianceController {

    /** Standard monthly transaction limit. */
    private static final long STANDARD_MONTHLY_LIMIT = 100_000L;

    private final ComplianceRepository repository;

    public ComplianceController(ComplianceRepository repository) {
        this.repository = repository;
    }

    @GetMapping
    public String page(Model model) {
        // Summaries arrive newest first because of the repository's ORDER BY.
        model.addAttribute("analyses", repository.listAnalyses());
        return "monitor/compliance";
    }

    @GetMapping("/{id}/report")
    public String report(@PathVariable String id, Model model) {
        ComplianceAnalysis.Result result = repository.find(id);
        if (result == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND,
                    "No such compliance analysis: " + id);
        }

        ComplianceAnalysis.VerificationSummary summary = result.verificationSummary();
        // Sums the four full anomaly counts, not the length of the sample list, so the verdict
        // counts every anomaly even when only some are listed.
        long totalAnomalies = summary.totalGaps() + summary.totalBrokenLinks()
                + summary.totalTampered() + summary.totalUnparseable();
        long totalTransactions = result.monthlyStats().stream()
                .mapToLong(ComplianceAnalysis.MonthlyStat::transactionCount).sum();
        // The comparison is strictly greater than, so a month with exactly 100,000 transactions is
        // not counted as over the limit.
        long monthsOverLimit = result.monthlyStats().stream()
                .filter(s -> s.transactionCount() > STANDARD_MONTHLY_LIMIT).count();
        boolean structuralOnly =
                result.verificationMode() == ComplianceAnalysis.VerificationMode.STRUCTURAL_ONLY;

        String verdictClass;
        String verdictLabel;
        String verdictText;
        // Structural-only mode is checked first, so such a report never shows "Chain Verified",
        // even with zero anomalies.
        if (structuralOnly) {
            verdictClass = "partial";
            verdictLabel = "Partial Verification";
            verdictText = "Content-tamper checking was unavailable for this export "
                    + "(missing the grant_type column) — only sequence and hash-link "
                    + "continuity were verified. Re-export from an up-to-date server for "
                    + "a full cryptographic check.";
        } else if (totalAnomalies == 0) {
            verdictClass = "verified";
            verdictLabel = "Chain Verified";
            verdictText = "Every event in this audit trail was cryptographically verified "
                    + "against its recorded hash chain. No gaps, broken links, or tampered "
                    + "entries were found.";
        } else {
            verdictClass = "anomalies";
            verdictLabel = "Anomalies Found";
            // Picks the singular or plural form. For example, 1 gives "1 anomaly was found" and 3
            // gives "3 anomalies were found".
            verdictText = totalAnomalies + " anomal" + (totalAnomalies == 1 ? "y was" : "ies were")
                    + " found while verifying the audit chain — see the detail table below.";
        }

        model.addAttribute("result", result);
        // generatedAt is when this page renders and analyzedAt is when the upload was analyzed;
        // both are formatted in UTC.
        model.addAttribute("generatedAt", ComplianceReportSupport.formatInstant(Instant.now()));
        model.addAttribute("analyzedAt",
                ComplianceReportSupport.formatInstant(result.analyzedAt()));
        // The same constant drives the chart's red bars and dashed line, the over-limit month
        // count and the displayed standard limit. Changing it therefore moves all of them
        // together.
        model.addAttribute("txChartSvg", ComplianceReportSupport.renderTransactionChartSvg(
                result.monthlyStats(), STANDARD_MONTHLY_LIMIT));
        model.addAttribute("standardLimit", STANDARD_MONTHLY_LIMIT);
        model.addAttribute("totalAnomalies", totalAnomalies);
        model.addAttribute("totalTransactions", totalTransactions);
        model.addAttribute("monthsOverLimit", monthsOverLimit);
        model.addAttribute("structuralOnly", structuralOnly);
        model.addAttribute("verdictClass", verdictClass);
        model.addAttribute("verdictLabel", verdictLabel);
        model.addAttribute("verdictText", verdictText);
        model.addAttribute("quotaRows",
                ComplianceReportSupport.quotaRows(result.quotaExceededEvents()));
        model.addAttribute("forceRows",
                ComplianceReportSupport.forceRows(result.forceReleasedEvents()));
        model.addAttribute("anomalyRows",
                ComplianceReportSupport.anomalyRows(summary.sampleAnomalies()));
        return "monitor/compliance-report";
    }
}
