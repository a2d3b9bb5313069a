package com.zenreza.license.enforcement;

import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantType;

/**
 * Pure, transport-independent rules for interpreting pool allocation results.
 *
 * <p>This class holds the semantics as pure functions returning generic
 * result enums ({@link Decision} in {@link Verdict}); each caller maps
 * the verdict to its own result type.</p>
 */
public final class PoolAllocationPolicy {

    private PoolAllocationPolicy() {}

    /** Normalized decision produced from an {@link AllocationRepository.AllocationOutcome} + grant state. */
    public enum Verdict { VALID, DEGRADED, REJECTED }

    /**
     * @param verdict  whether the compliance posture is acceptable
     * @param reason   human-readable reason (detail for REJECTED, rationale for
     *                 DEGRADED, {@code null} for VALID)
     */
    public record Decision(Verdict verdict, String reason) {
        /** The universal VALID decision. */
        public static final Decision VALID = new Decision(Verdict.VALID, null);
    }

    /**
     * The cores a grant's allocation consumes from its pool.
     *
     * @param grantType       the pool's grant type
     * @param requestedCores  client-reported cores, or {@code null} if none
     * @param coreLimit       the grant's core limit (fallback for RUNTIME grants)
     * @param physicalCores   the instance's cores (fallback for other grant types)
     */
    public static int coresToAllocate(GrantType grantType, Integer requestedCores,
                                      int coreLimit, int physicalCores) {
        // SDK always consumes exactly 1, ignoring requestedCores. Example: RUNTIME with no request
        // and a limit of 8 takes 8. Another type with no request on a 12-core instance takes 12.
        if (grantType == GrantType.SDK) return 1;
        if (grantType == GrantType.RUNTIME) {
            return requestedCores != null ? requestedCores : coreLimit;
        }
        return requestedCores != null ? requestedCores : physicalCores;
    }

    /**
     * The {@code licensedCores} figure to report for an allocation:
     * SDK reports the allocation quantity; other grant types report the
     * instance's physical cores.
     */
    public static int reportedCores(GrantType grantType, int coresToAllocate, int physicalCores) {
        // Example: SDK allocating 1 reports 1. RUNTIME on a 16-core instance reports 16, whatever
        // was allocated.
        return grantType == GrantType.SDK ? coresToAllocate : physicalCores;
    }

    /**
     * Decides the expiry posture: expired + production + online → REJECTED;
     * expired + production + offline → DEGRADED; expired + development +
     * in-grace → DEGRADED; expired + development + past-grace → REJECTED;
     * not expired → VALID.
     */
    public static Decision evaluateExpiry(Grant grant) {
        // Mirrors BoundEnforcer.handleExpiredGrant, so both enforcers judge expiry alike. An
        // expired edition that is neither production nor developer falls through to REJECTED.
        if (!grant.isExpired()) return Decision.VALID;
        String reason = "License expired on " + grant.getExpiresAt();
        if (grant.isProductionEdition()) {
            if (grant.isOnline()) {
                return new Decision(Verdict.REJECTED, reason + " (online license)");
            }
            return new Decision(Verdict.DEGRADED, reason);
        }
        if (grant.isDeveloperEdition() && grant.isInGracePeriod()) {
            return new Decision(Verdict.DEGRADED, reason + " (in grace period)");
        }
        return new Decision(Verdict.REJECTED, reason);
    }

    /**
     * Decides a pool-mechanism outcome plus the grant's core-limit overflow
     * into a {@link Verdict}. {@code ALLOCATED_OVER_QUOTA} is always VALID.
     *
     * <p>For ALLOCATED/RENEWED: an expired grant is DEGRADED; otherwise
     * overflow when the reported logical cores exceed {@code coreLimit}
     * and the grant enforces cores is DEGRADED for production and REJECTED
     * for non-production. For QUOTA_EXCEEDED: production → VALID,
     * non-production → REJECTED.</p>
     */
    public static Decision evaluateOutcome(Grant grant, AllocationRepository.AllocationOutcome outcome,
                                           int logicalCores, int coreLimit) {
        switch (outcome) {
            case ALLOCATED, RENEWED -> {
                // Here expiry always degrades, whatever the edition or online flag, unlike
                // evaluateExpiry.
                if (grant.isExpired()) {
                    return new Decision(Verdict.DEGRADED,
                            "License expired on " + grant.getExpiresAt());
                }
                // Equal counts are within the limit. Example: 10 logical against a limit of 8 with
                // enforceCores set degrades production and rejects other editions. With
                // enforceCores off it stays VALID.
                boolean overLimit = logicalCores > coreLimit;
                if (overLimit && grant.isEnforceCores()) {
                    String msg = String.format(
                            "Logical processors (%d) exceed licensed cores (%d)",
                            logicalCores, coreLimit);
                    return grant.isProductionEdition()
                            ? new Decision(Verdict.DEGRADED, msg)
                            : new Decision(Verdict.REJECTED, msg);
                }
                return Decision.VALID;
            }
            case QUOTA_EXCEEDED -> {
                String msg = String.format(
                        "Pool quota exceeded: core pool is at capacity (limit %d)", coreLimit);
                // Production keeps running at capacity with no reason attached; other editions are
                // rejected.
                return grant.isProductionEdition()
                        ? Decision.VALID
                        : new Decision(Verdict.REJECTED, msg);
            }
            case ALLOCATED_OVER_QUOTA -> {
                return Decision.VALID;
            }
        }
        // Reached only for an outcome constant with no case above.
        throw new IncompatibleClassChangeError();
    }
}
