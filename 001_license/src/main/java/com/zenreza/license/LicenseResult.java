/*
 * Holds the immutable outcome of a license check: a status, licensed and physical core counts, an
 * optional reason and grant, and any security violations. The constructor is private, so the
 * status is fixed by whichever factory is called (valid, degraded or rejected), and every rejected
 * result records zero licensed cores. The constructor snapshots the violation list and computes an
 * integrity seal from status, cores and reason. The query methods read these fields to decide
 * whether the caller may go on.
 */
package com.zenreza.license;

import com.zenreza.license.jwt.Grant;
import com.zenreza.license.security.SecurityGuard;
import com.zenreza.license.security.SecurityViolation;

import java.util.List;
import java.util.Optional;

/**
 * Result of license verification/enforcement.
 *
 * <ul>
 *   <li>{@link #valid} — everything proceeds.</li>
 *   <li>{@link #degraded} — the caller may still proceed, with a reason attached.</li>
 *   <li>{@link #rejected} — the caller must not proceed; licensed cores are zero.</li>
 * </ul>
 */
public class LicenseResult {

    private final Status status;
    private final int licensedCores;
    private final int physicalCores;
    private final String reason;
    private final Grant grant;
    private final String integritySeal;
    private final List<SecurityViolation> securityViolations;

    public enum Status {
        VALID,
        DEGRADED,
        REJECTED
    }

    private LicenseResult(Status status, int licensedCores, int physicalCores, String reason, Grant grant,
                          List<SecurityViolation> securityViolations) {
        this.status = status;
        this.licensedCores = licensedCores;
        this.physicalCores = physicalCores;
        this.reason = reason;
        this.grant = grant;
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list don't
        // reach this result; null becomes an empty list so hasSecurityViolations never sees null,
        // but a list holding a null element makes List.copyOf throw NullPointerException.
        this.securityViolations = securityViolations != null ? List.copyOf(securityViolations) : List.of();
        // The seal covers status, both core counts and reason but not the grant or violations; a
        // null reason is concatenated as the text null, e.g. VALID|8|4|null.
        this.integritySeal = SecurityGuard.computeSeal(
            status + "|" + licensedCores + "|" + physicalCores + "|" + reason);
    }

    /**
     * No reason, grant or violations are stored, so getReason and getGrant return empty Optionals.
     */
    public static LicenseResult valid(int licensedCores, int physicalCores) {
        return new LicenseResult(Status.VALID, licensedCores, physicalCores, null, null, null);
    }

    public static LicenseResult valid(int licensedCores, int physicalCores, Grant grant) {
        return new LicenseResult(Status.VALID, licensedCores, physicalCores, null, grant, null);
    }

    public static LicenseResult valid(int licensedCores, int physicalCores, Grant grant,
                                      List<SecurityViolation> violations) {
        return new LicenseResult(Status.VALID, licensedCores, physicalCores, null, grant, violations);
    }

    public static LicenseResult degraded(int licensedCores, int physicalCores, String reason) {
        return new LicenseResult(Status.DEGRADED, licensedCores, physicalCores, reason, null, null);
    }

    public static LicenseResult degraded(int licensedCores, int physicalCores, String reason, Grant grant) {
        return new LicenseResult(Status.DEGRADED, licensedCores, physicalCores, reason, grant, null);
    }

    public static LicenseResult degraded(int licensedCores, int physicalCores, String reason, Grant grant,
                                         List<SecurityViolation> violations) {
        return new LicenseResult(Status.DEGRADED, licensedCores, physicalCores, reason, grant, violations);
    }

    /**
     * Both core counts are zero, so isCoreCountExceeded is false and toString shows only the
     * reason.
     */
    public static LicenseResult rejected(String reason) {
        return new LicenseResult(Status.REJECTED, 0, 0, reason, null, null);
    }

    /**
     * Licensed cores are forced to zero even though the physical count and grant are kept.
     */
    public static LicenseResult rejected(String reason, int physicalCores, Grant grant) {
        return new LicenseResult(Status.REJECTED, 0, physicalCores, reason, grant, null);
    }

    public Status getStatus() { return status; }
    public boolean isValid() { return status == Status.VALID; }
    public boolean isDegraded() { return status == Status.DEGRADED; }
    public boolean isRejected() { return status == Status.REJECTED; }

    /**
     * Returns true if the caller can proceed with their operation.
     * <p>True for both VALID and DEGRADED.</p>
     */
    public boolean canProceed() {
        return status == Status.VALID || status == Status.DEGRADED;
    }

    /**
     * Returns this for chaining when VALID or DEGRADED; when REJECTED it throws the checked
     * LicenseRejectedException carrying the reason, or "License rejected" if none was given.
     */
    public LicenseResult requireCanProceed() throws LicenseRejectedException {
        if (isRejected()) {
            throw new LicenseRejectedException(getReason().orElse("License rejected"));
        }
        return this;
    }

    public int getLicensedCores() { return licensedCores; }
    public int getPhysicalCores() { return physicalCores; }
    public Optional<String> getReason() { return Optional.ofNullable(reason); }
    public Optional<Grant> getGrant() { return Optional.ofNullable(grant); }

    /** True when physical cores exceed a positive licensed core count. */
    public boolean isCoreCountExceeded() {
        // The licensedCores > 0 guard keeps zero-core results, such as rejections, from counting
        // as exceeded: physical 8 with licensed 4 gives true, physical 8 with licensed 0 gives
        // false.
        return physicalCores > licensedCores && licensedCores > 0;
    }

    public List<SecurityViolation> getSecurityViolations() { return securityViolations; }
    public boolean hasSecurityViolations() { return !securityViolations.isEmpty(); }

    @Override
    public String toString() {
        // The switch expression covers every Status, so a new constant won't compile until a case
        // is added; DEGRADED omits physical cores, and a null reason prints as unknown.
        return switch (status) {
            case VALID -> String.format("License[VALID licensed=%d physical=%d]",
                licensedCores, physicalCores);
            case DEGRADED -> String.format("License[DEGRADED licensed=%d — %s]",
                licensedCores, reason != null ? reason : "unknown");
            case REJECTED -> String.format("License[REJECTED — %s]",
                reason != null ? reason : "unknown");
        };
    }
}
