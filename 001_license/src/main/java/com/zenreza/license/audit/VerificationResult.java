/*
 * Holds the outcome of checking one instance's audit chain: the number of rows read, counts for
 * four kinds of anomaly, and up to 20 sample descriptions. A package-private Builder collects
 * these one call per row or anomaly and produces an immutable result. isIntact and describe
 * summarise the counts for callers and logs.
 */
package com.zenreza.license.audit;

import java.util.ArrayList;
import java.util.List;

public final class VerificationResult {

    /**
     * Only the sample list is capped; every counter keeps counting past this limit.
     */
    private static final int MAX_SAMPLE_ANOMALIES = 20;

    private final String instanceId;
    private final long rowsChecked;
    private final long gapCount;
    private final long brokenLinkCount;
    private final long tamperedCount;
    private final long unparseableCount;
    private final List<String> sampleAnomalies;

    private VerificationResult(String instanceId, long rowsChecked, long gapCount,
            long brokenLinkCount, long tamperedCount, long unparseableCount,
            List<String> sampleAnomalies) {
        this.instanceId = instanceId;
        this.rowsChecked = rowsChecked;
        this.gapCount = gapCount;
        this.brokenLinkCount = brokenLinkCount;
        this.tamperedCount = tamperedCount;
        this.unparseableCount = unparseableCount;
        this.sampleAnomalies = sampleAnomalies;
    }

    public String getInstanceId() { return instanceId; }

    public long getRowsChecked() { return rowsChecked; }

    public long getGapCount() { return gapCount; }

    public long getBrokenLinkCount() { return brokenLinkCount; }

    public long getTamperedCount() { return tamperedCount; }

    public long getUnparseableCount() { return unparseableCount; }

    public List<String> getSampleAnomalies() { return sampleAnomalies; }

    /**
     * An empty chain, with rowsChecked 0, counts as intact, because only the anomaly counters are
     * tested.
     */
    public boolean isIntact() {
        return gapCount == 0
                && brokenLinkCount == 0
                && tamperedCount == 0
                && unparseableCount == 0;
    }

    public String describe() {
        // This check comes before isIntact, so an empty chain reads "no audit events" and not
        // "OK".
        if (rowsChecked == 0) {
            return "no audit events";
        }
        if (isIntact()) {
            return "OK — " + rowsChecked + " event(s) verified, chain intact";
        }
        // Example: 10 rows with 1 gap and 2 tampered entries gives "10 event(s) checked — 1
        // sequence gap, 2 tampered entries". Parts with a zero count are left out.
        List<String> parts = new ArrayList<>();
        if (gapCount > 0) {
            parts.add(gapCount + " sequence gap" + (gapCount == 1 ? "" : "s"));
        }
        if (brokenLinkCount > 0) {
            parts.add(brokenLinkCount + " broken link" + (brokenLinkCount == 1 ? "" : "s"));
        }
        if (tamperedCount > 0) {
            parts.add(tamperedCount + " tampered entr" + (tamperedCount == 1 ? "y" : "ies"));
        }
        if (unparseableCount > 0) {
            parts.add(unparseableCount + " unparseable entr" + (unparseableCount == 1 ? "y" : "ies"));
        }
        return rowsChecked + " event(s) checked — " + String.join(", ", parts);
    }

    @Override
    public String toString() {
        return "VerificationResult{" + instanceId + ": " + describe() + "}";
    }

    static Builder builder(String instanceId) {
        return new Builder(instanceId);
    }

    /**
     * Package-private, so only code in this package can assemble results. Each anomaly call
     * increments its counter and adds a sample.
     */
    static final class Builder {
        private final String instanceId;
        private long rowsChecked;
        private long gapCount;
        private long brokenLinkCount;
        private long tamperedCount;
        private long unparseableCount;
        private final List<String> samples = new ArrayList<>();

        private Builder(String instanceId) {
            this.instanceId = instanceId;
        }

        /**
         * Counts rows separately from anomalies, so one row can add to several anomaly counters.
         */
        void row() {
            rowsChecked++;
        }

        void gap(long expectedSequence, long actualSequence) {
            gapCount++;
            sample("sequence gap: expected seq " + expectedSequence
                    + " but found " + actualSequence + " (row(s) missing/deleted)");
        }

        void brokenLink(long atSequence) {
            brokenLinkCount++;
            sample("broken link at seq " + atSequence
                    + " (previous_hash does not match prior entry's hash)");
        }

        void tampered(long atSequence) {
            tamperedCount++;
            sample("tampered entry at seq " + atSequence
                    + " (stored hash does not match recomputed content)");
        }

        void unparseable(long atSequence, String rawEventType) {
            unparseableCount++;
            sample("unrecognized event_type '" + rawEventType + "' at seq " + atSequence
                    + " (couldn't recompute its hash to check for tampering — schema/version drift?)");
        }

        private void sample(String description) {
            // After 20 samples, further descriptions are dropped silently, while the counters stay
            // exact.
            if (samples.size() < MAX_SAMPLE_ANOMALIES) {
                samples.add(description);
            }
        }

        VerificationResult build() {
            // List.copyOf gives the result an unmodifiable list that later Builder calls cannot
            // change.
            return new VerificationResult(instanceId, rowsChecked, gapCount, brokenLinkCount,
                    tamperedCount, unparseableCount, List.copyOf(samples));
        }
    }
}
