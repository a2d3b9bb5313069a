package com.zenreza.license.server.compliance;

import java.time.Instant;
import java.util.List;

/**
 * Immutable compliance-analysis result: monthly usage statistics plus a
 * hash-chain verification summary for one uploaded audit export.
 * Serialized as the {@code result_json} column in the
 * {@code compliance_analysis} table.
 */
public final class ComplianceAnalysis {

    /**
     * Not instantiable; this class only groups the nested types. Records are stored as JSON by
     * ComplianceRepository, so component names are the JSON keys. Renaming one leaves it null when
     * older rows are read back, because unknown properties are ignored. VerificationMode names go
     * into a VARCHAR(16) column; STRUCTURAL_ONLY is 15 characters long.
     */
    private ComplianceAnalysis() {}

    /**
     * How much verification the uploaded file supports. {@link #FULL} means
     * the export carried the {@code grant_type} column, so content-tamper
     * checking was possible. {@link #STRUCTURAL_ONLY} means it did not — the
     * report then ran sequence-gap and hash-link checks only, and must not
     * present itself as fully verified.
     */
    public enum VerificationMode { FULL, STRUCTURAL_ONLY }

    /** One month's transaction count. */
    public record MonthlyStat(String month, long transactionCount) {}

    /** A license request that exceeded a quota. */
    public record QuotaExceededEvent(
            Instant occurredAt,
            String macAddress,
            String licenseType,
            String grantId,
            String resourceType,
            Long requestedAmount,
            Long availableAmount,
            Long exceededBy) {}

    /** A forced release, including the remaining capacity at the time if captured. */
    public record ForceReleasedEvent(
            Instant occurredAt,
            String macAddress,
            String licenseType,
            String grantId,
            Long cores,
            /* Remaining capacity at release, or null if not captured. */
            String remainingAtRelease) {}

    /**
     * One anomaly found while verifying a chain. A negative
     * {@code sequenceNum} means no sequence number applies.
     */
    public record AnomalyDetail(
            String chainId,
            /* "GAP", "BROKEN_LINK", "TAMPERED", or "UNPARSEABLE". */
            String anomalyType,
            long sequenceNum,
            String description,
            Instant occurredAt,
            String macAddress,
            String grantId,
            String eventType) {}

    /** Aggregate verification outcome across all chains in the uploaded file. */
    public record VerificationSummary(
            int chainsChecked,
            int chainsIntact,
            long totalGaps,
            long totalBrokenLinks,
            long totalTampered,
            long totalUnparseable,
            /* Sample of anomalies for display; the totals above are the full counts. */
            List<AnomalyDetail> sampleAnomalies) {}

    /** Full result, as displayed on the report page and stored in the database. */
    public record Result(
            String id,
            String filename,
            Instant analyzedAt,
            VerificationMode verificationMode,
            List<MonthlyStat> monthlyStats,
            VerificationSummary verificationSummary,
            List<QuotaExceededEvent> quotaExceededEvents,
            List<ForceReleasedEvent> forceReleasedEvents) {}
}
