/*
 * Turns stored compliance records into display strings for the report template. The row builders
 * map each event or anomaly into a flat row of strings, put a dash or "not available" in place of
 * missing values, and format every time with formatInstant. renderTransactionChartSvg builds a 920
 * by 300 SVG bar chart of monthly counts, scaling bars, grid lines and the limit line against one
 * shared maximum. No method keeps state, so each result depends only on its arguments.
 */
package com.zenreza.license.server.compliance;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Pure-function helpers for the compliance report: text formatting, the
 * derived view-model rows, and the inline SVG transaction chart.
 */
final class ComplianceReportSupport {

    private ComplianceReportSupport() {}

    // ── view-model rows ──────────────────────────────────────────────────

    /** A quota-exceeded table row. */
    record QuotaRow(String time, String mac, String licenseType, String grantId, String exceededBy) {}

    /** A force-released table row. */
    record ForceRow(String time, String mac, String licenseType, String grantId, String cores,
                    String remaining) {}

    /** An anomaly table row. */
    record AnomalyRow(String chainId, String type, String seq, String time, String eventType,
                      String mac, String grantId, String description) {}

    // ── anomaly type labels ──────────────────────────────────────────────

    private static final String[] ANOMALY_LABELS_KEYS =
            {"GAP", "BROKEN_LINK", "TAMPERED", "UNPARSEABLE"};
    /**
     * The two arrays are matched by index, and the keys are the anomalyType strings carried by
     * AnomalyDetail.
     */
    private static final String[] ANOMALY_LABELS_VALS =
            {"Sequence Gap", "Broken Link", "Tampered", "Unparseable"};

    static String anomalyTypeLabel(String type) {
        for (int i = 0; i < ANOMALY_LABELS_KEYS.length; i++) {
            if (ANOMALY_LABELS_KEYS[i].equals(type)) return ANOMALY_LABELS_VALS[i];
        }
        // An unknown or null type is returned unchanged.
        return type;
    }

    // ── row builders ─────────────────────────────────────────────────────

    static List<QuotaRow> quotaRows(List<ComplianceAnalysis.QuotaExceededEvent> events) {
        // For example, exceededBy 5 with resourceType R shows "+5 R", and without a resourceType
        // it shows "+5". A null exceededBy shows a dash.
        return events.stream().map(e -> new QuotaRow(
                formatInstant(e.occurredAt()),
                e.macAddress(),
                e.licenseType(),
                e.grantId(),
                e.exceededBy() != null
                        ? "+" + e.exceededBy() + (e.resourceType() != null ? " " + e.resourceType() : "")
                        : "—"
        )).toList();
    }

    static List<ForceRow> forceRows(List<ComplianceAnalysis.ForceReleasedEvent> events) {
        // Null cores show a dash, and a null remaining value shows "not available".
        return events.stream().map(e -> new ForceRow(
                formatInstant(e.occurredAt()),
                e.macAddress(),
                e.licenseType(),
                e.grantId(),
                e.cores() != null ? String.valueOf(e.cores()) : "—",
                e.remainingAtRelease() != null ? e.remainingAtRelease() : "not available"
        )).toList();
    }

    static List<AnomalyRow> anomalyRows(List<ComplianceAnalysis.AnomalyDetail> anomalies) {
        // A negative sequence number means none applies and shows a dash, while zero is shown as
        // 0.
        return anomalies.stream().map(a -> new AnomalyRow(
                a.chainId(),
                anomalyTypeLabel(a.anomalyType()),
                a.sequenceNum() >= 0 ? String.valueOf(a.sequenceNum()) : "—",
                formatInstant(a.occurredAt()),
                a.eventType(),
                a.macAddress(),
                a.grantId(),
                a.description()
        )).toList();
    }

    // ── display formatting ───────────────────────────────────────────────

    private static final String[] MONTHS =
            {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    static String monthLabel(String ym) {
        // Splits on "-" and treats the second part as a 1-based month number. For example, year Y
        // with month part "03" gives "Mar Y". Input without a dash, or with a month outside 1 to
        // 12, throws.
        String[] parts = ym.split("-");
        int m = Integer.parseInt(parts[1]);
        return MONTHS[m - 1] + " " + parts[0];
    }

    static String formatInstant(Instant instant) {
        // Null passes through as null instead of throwing.
        if (instant == null) return null;
        // The fixed UTC zone makes the same instant read the same whatever the server's time zone.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneOffset.UTC)
                .format(instant);
    }

    // ── SVG transaction chart ────────────────────────────────────────────

    static String renderTransactionChartSvg(List<ComplianceAnalysis.MonthlyStat> stats, long limit) {
        if (stats == null || stats.isEmpty()) {
            // Empty input returns a paragraph instead of an SVG, which also keeps the later
            // division by stats.size() away from zero.
            return "<p style=\"color:#94a3b8;text-align:center;padding:2rem\">No transaction data</p>";
        }

        final double padL = 64, padB = 50, padT = 20;
        final double barGap = 14;
        final double chartW = 920;
        final double chartH = 300;
        // The plot area is 920 − 64 − 24 = 832 wide and 300 − 20 − 50 = 230 tall.
        double plotW = chartW - padL - 24;
        double plotH = chartH - padT - padB;

        double slot = plotW / stats.size();
        // With 12 months, each slot is 832 / 12 ≈ 69.3 and each bar ≈ 55.3 wide. Bars never get
        // narrower than 8, even if that makes them overflow their slots.
        double barW = Math.max(slot - barGap, 8);

        // Starting at 1 keeps maxVal above zero when the limit and every count are zero.
        long maxCount = 1;
        for (var s : stats) maxCount = Math.max(maxCount, s.transactionCount());
        // The axis top sits 8% above the larger of the limit and the tallest month, so both stay
        // inside the plot. For example, a limit of 100,000 with a maximum of 120,000 gives
        // 129,600.
        double maxVal = Math.max(limit, maxCount) * 1.08;

        StringBuilder svg = new StringBuilder();
        // Locale.ROOT keeps decimal points in coordinates and comma grouping in %,d regardless of
        // the server locale.
        svg.append(String.format(Locale.ROOT,
                "<svg viewBox=\"0 0 %.0f %.0f\" width=\"100%%\" style=\"display:block;font-family:inherit\">",
                chartW, chartH));

        // Grid + y-axis labels
        for (double frac : new double[]{0, 0.5, 1.0}) {
            // SVG y grows downward, so frac 0 lands at the bottom (y 250) and frac 1 at the top (y
            // 20).
            double y = padT + plotH * (1 - frac);
            long val = Math.round(maxVal * frac);
            svg.append(String.format(Locale.ROOT,
                    "<line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"#e2e8f0\" stroke-width=\"1\"/>",
                    padL, y, chartW - 24, y));
            svg.append(String.format(Locale.ROOT,
                    "<text x=\"%.1f\" y=\"%.1f\" text-anchor=\"end\" font-size=\"12\" fill=\"#94a3b8\">%,d</text>",
                    padL - 10, y + 4, val));
        }

        // Bars + month labels + counts
        for (int i = 0; i < stats.size(); i++) {
            var s = stats.get(i);
            double x = padL + i * slot + (slot - barW) / 2;
            // With maxVal 129,600, a count of 64,800 leaves half of the 230 height above the bar.
            // The result is a 115-high bar starting at y 135.
            double spaceAboveBar = plotH * (1 - s.transactionCount() / maxVal);
            double barTop = padT + spaceAboveBar;
            // A limit of zero or below turns off both the red bars and the limit line.
            boolean over = limit > 0 && s.transactionCount() > limit;
            String color = over ? "#e11d48" : "#2563eb";
            svg.append(String.format(Locale.ROOT,
                    "<rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" rx=\"3\" fill=\"%s\"/>",
                    x, barTop, barW, Math.max(plotH - spaceAboveBar, 0), color));
            // Bottom month label
            svg.append(String.format(Locale.ROOT,
                    "<text x=\"%.1f\" y=\"%.1f\" text-anchor=\"middle\" font-size=\"11.5\" fill=\"#475569\">%s</text>",
                    x + barW / 2, chartH - padB + 18, monthLabel(s.month())));
            // Bold count label below the month label
            svg.append(String.format(Locale.ROOT,
                    "<text x=\"%.1f\" y=\"%.1f\" text-anchor=\"middle\" font-size=\"12\" font-weight=\"700\" fill=\"%s\">%,d</text>",
                    x + barW / 2, chartH - padB + 33, over ? "#e11d48" : "#1e293b", s.transactionCount()));
        }

        // Dashed red limit line + label
        if (limit > 0) {
            // Uses the same scale as the bars. With a limit of 100,000 and maxVal 129,600, the
            // line sits at about y 72.5.
            double ly = padT + plotH * (1 - limit / maxVal);
            svg.append(String.format(Locale.ROOT,
                    "<line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"#e11d48\" stroke-width=\"1.5\" stroke-dasharray=\"7,5\"/>",
                    padL, ly, chartW - 24, ly));
            svg.append(String.format(Locale.ROOT,
                    "<text x=\"%.1f\" y=\"%.1f\" text-anchor=\"end\" font-size=\"12\" font-weight=\"700\" fill=\"#e11d48\">Standard limit: %,d/mo</text>",
                    chartW - 26, ly - 7, limit));
        }

        svg.append("</svg>");
        return svg.toString();
    }
}
