package com.zenreza.license.audit;

import com.zenreza.license.db.SqlDialect;
import com.zenreza.license.jwt.GrantType;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Verifies the integrity of the audit_log hash chain.
 *
 * <p>Each audit_log row carries a {@code hash} computed from its own
 * content and a {@code previous_hash} copied from the prior row's hash. An
 * attacker who removes, reorders, or modifies a row invalidates one of these links.
 *
 * <p>Verification walks the chain in {@code sequence_num} order per customer
 * instance and checks:
 * <ul>
 *   <li><strong>Sequence continuity:</strong> numbers go 1,2,3... with no gap or repeat.</li>
 *   <li><strong>Chain linkage:</strong> each row's {@code previous_hash} equals the
 *       prior row's {@code hash} (first row's previous_hash = {@link SignedAuditService#GENESIS_HASH}).</li>
 *   <li><strong>Content integrity:</strong> each row's {@code hash} matches the hash
 *       recomputed from its own fields.</li>
 * </ul>
 *
 * <p>This catches:
 * <ul>
 *   <li>A row deleted from the middle (sequence gap)</li>
 *   <li>A row's content modified (content hash mismatch)</li>
 *   <li>A row's {@code previous_hash} changed (chain linkage break)</li>
 * </ul>
 *
 * <p>Does NOT catch:
 * <ul>
 *   <li>Truncation from the tail — removing the last N rows is undetectable
 *       without an external anchor (e.g., last-known tip saved elsewhere).</li>
 *   <li>Full rewrite by a privileged holder of the signing key —
 *       they can recompute every hash in the chain.</li>
 * </ul>
 *
 * <p>For tail-truncation detection, operators should record the latest
 * {@code hash} value per instance periodically in a location outside the attacker's
 * control (e.g., a ticket, a write-once object store, a monitoring alarm) and
 * verify the chain still contains that hash.
 */
public final class AuditVerifier {

    private final AuditRepository repository;

    public AuditVerifier(String jdbcUrl, String username, String password) {
        this.repository = new AuditRepository(jdbcUrl, username, password);
    }

    public AuditVerifier(DataSource dataSource, SqlDialect dialect) {
        this.repository = new AuditRepository(dataSource, dialect);
    }

    /** Direct repository injection. */
    AuditVerifier(AuditRepository repository) {
        // Package-private, so only this package can supply a repository directly.
        this.repository = repository;
    }

    /** @return all instance IDs present in the audit_log table. */
    public List<String> listInstanceIds() throws SQLException {
        return repository.listInstanceIds();
    }

    /**
     * Verifies the audit chain for a single instance, including content hash recomputation.
     *
     * @param instanceId the customer instance to verify
     * @return a {@link VerificationResult} describing what was checked and any gaps found
     */
    public VerificationResult verify(String instanceId) throws SQLException {
        return verify(instanceId, true);
    }

    /**
     * Verifies the audit chain for a single instance.
     *
     * @param instanceId the customer instance to verify
     * @param checkContentHash if true, recompute and compare content hashes
     *        (more expensive but catches in-place field tampering)
     * @return a {@link VerificationResult}
     */
    public VerificationResult verify(String instanceId, boolean checkContentHash) throws SQLException {
        var result = VerificationResult.builder(instanceId);
        // Running "expected next row" cursor — two scalar values, no row held in memory.
        var state = new Object() {
            long expectedSequence = 1;
            String expectedPreviousHash = SignedAuditService.GENESIS_HASH;
        };

        repository.streamChain(instanceId, row -> {
            // Every streamed row is counted, including rows that fail a check.
            result.row();

            // Check for sequence gaps
            if (row.sequenceNum() != state.expectedSequence) {
                result.gap(state.expectedSequence, row.sequenceNum());
            }

            // Check chain linkage
            if (row.sequenceNum() == state.expectedSequence
                    && !row.previousHash().equals(state.expectedPreviousHash)) {
                result.brokenLink(row.sequenceNum());
            }

            // Optional: check content integrity
            if (checkContentHash) {
                // A row whose event type is not a known constant cannot be rehashed, so it is
                // reported as unparseable rather than tampered.
                AuditEventType eventType = parseEventType(row.eventType());
                if (eventType == null) {
                    result.unparseable(row.sequenceNum(), row.eventType());
                } else {
                    // An unknown or null grant type is hashed as null rather than stopping the
                    // check.
                    GrantType grantType = parseGrantType(row.grantType());
                    String expectedContent = typeSpecificContent(grantType, row.eventType(),
                            row.jobName(), row.jobId(), row.stepName());
                    // Hashes the stored previous_hash, not the expected one. A changed link
                    // therefore shows as a broken link, while the content check stays independent
                    // of it.
                    String computedHash = SignedAuditService.computeHash(
                            row.instanceId(), row.macAddress(), grantType,
                            row.sequenceNum(), eventType, row.grantId(),
                            row.resourceType(), row.resourceAmount(),
                            row.user(), row.detail(), expectedContent,
                            row.previousHash(), row.createdAt());
                    if (!computedHash.equals(row.hash())) {
                        result.tampered(row.sequenceNum());
                    }
                }
            }

            // Advance the expected cursor to this row.
            state.expectedSequence = row.sequenceNum() + 1;
            state.expectedPreviousHash = row.hash();
            // Always true: the whole chain is read.
            return true;
        });

        return result.build();
    }

    /**
     * Verifies the audit chain for every instance in the audit_log table.
     *
     * @return map of instanceId → VerificationResult
     */
    public Map<String, VerificationResult> verifyAll() throws SQLException {
        return verifyAll(true);
    }

    public Map<String, VerificationResult> verifyAll(boolean checkContentHash) throws SQLException {
        Map<String, VerificationResult> results = new LinkedHashMap<>();
        // Instances are verified one after another, each streamed in its own transaction.
        for (String instanceId : listInstanceIds()) {
            results.put(instanceId, verify(instanceId, checkContentHash));
        }
        return results;
    }

    // ── Hash content computation ──────────────────────────────────────
    //
    // Must match the content hashed when events are logged — any drift produces
    // false-positive tampering reports.

    private static GrantType parseGrantType(String s) {
        if (s == null) return null;
        // Unknown names map to null instead of throwing, so one bad row cannot abort the walk.
        try { return GrantType.valueOf(s); } catch (IllegalArgumentException e) { return null; }
    }

    private static AuditEventType parseEventType(String s) {
        if (s == null) return null;
        try { return AuditEventType.valueOf(s); } catch (IllegalArgumentException e) { return null; }
    }

    /** Recompute the type-specific hash contribution from row columns. */
    private static String typeSpecificContent(GrantType grantType, String eventType,
                                               String jobName, String jobId, String stepName) {
        // Only TRANSACTION_EXECUTED rows contribute. HSORT gives "|NIGHTLY|J42|SORT1"; any other or
        // null grant type (a program event, as the thin server logs them) gives "|NIGHTLY".
        if (!"TRANSACTION_EXECUTED".equals(eventType)) return "";
        if (grantType == GrantType.HSORT) {
            return "|" + nullToEmpty(jobName) + "|" + nullToEmpty(jobId) + "|" + nullToEmpty(stepName);
        }
        return "|" + nullToEmpty(jobName);
    }

    /**
     * Null columns are hashed as empty text, so null and "" produce the same hash.
     */
    private static String nullToEmpty(Object o) { return o == null ? "" : o.toString(); }
}
