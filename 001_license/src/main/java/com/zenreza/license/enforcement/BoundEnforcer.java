/*
 * Decides whether this machine may run under a bound-mode grant: it reads the machine's MAC
 * addresses, loads a grant from GrantRepository, picks a per-MAC BoundAllocation, and turns expiry
 * and core counts into a LicenseResult. The VerificationMode decides the CheckInService's role: it
 * is skipped (OFFLINE), it can only downgrade a locally acceptable result (OFFLINE_FIRST), or it
 * alone decides (ONLINE). All public constructors chain to the seven-argument one. Each result
 * that check returns is also stored for getCachedResult.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.LicenseException;
import com.zenreza.license.LicenseResult;
import com.zenreza.license.VerificationMode;
import com.zenreza.license.checkin.CheckInResult;
import com.zenreza.license.checkin.CheckInService;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.hardware.CoreAffinityEnforcer;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.hardware.MacAddress;
import com.zenreza.license.jwt.BoundAllocation;
import com.zenreza.license.jwt.Edition;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantMode;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.MeteringType;
import com.zenreza.license.security.SecurityConfig;
import com.zenreza.license.security.SecurityGuard;

import java.util.List;

/**
 * Enforcer for bound mode grants.
 *
 * Each MAC address has its own allocation. License validity is determined by
 * whether the current machine's MAC has a matching allocation.
 *
 * Supports three verification modes:
 * - OFFLINE: Fastest, no server contact. Uses JWT claims only.
 * - OFFLINE_FIRST: Check-in with server, JWT rejection still valid.
 * - ONLINE: Synchronous validation with server (fails if server unreachable).
 */
public class BoundEnforcer implements LicenseEnforcer {

    private final GrantRepository grantRepository;
    private final GrantType grantType;
    private final MeteringType meteringType;
    private final Edition edition;
    private final HardwareInfo hardwareInfo;
    private final SecurityConfig securityConfig;
    private final CheckInService checkInService;
    /**
     * Overwritten on every path of check(mode) that returns a result, and read by getCachedResult
     * without locking; volatile makes the latest write visible to other threads, while a thrown
     * LicenseException leaves the previous value in place.
     */
    private volatile LicenseResult cachedResult;

    public BoundEnforcer(GrantRepository grantRepository, HardwareInfo hardwareInfo,
                         SecurityConfig securityConfig) throws LicenseException {
        // Shorter constructors fill in GrantType.RUNTIME, MeteringType.CORE, a null edition and,
        // here, a null CheckInService, which makes check() fall back to OFFLINE mode.
        this(grantRepository, GrantType.RUNTIME, hardwareInfo, securityConfig, null);
    }

    public BoundEnforcer(GrantRepository grantRepository, HardwareInfo hardwareInfo,
                         SecurityConfig securityConfig, CheckInService checkInService) throws LicenseException {
        this(grantRepository, GrantType.RUNTIME, hardwareInfo, securityConfig, checkInService);
    }

    public BoundEnforcer(GrantRepository grantRepository, GrantType grantType,
                         HardwareInfo hardwareInfo, SecurityConfig securityConfig,
                         CheckInService checkInService) throws LicenseException {
        this(grantRepository, grantType, MeteringType.CORE, hardwareInfo, securityConfig, checkInService);
    }

    public BoundEnforcer(GrantRepository grantRepository, GrantType grantType,
                         MeteringType meteringType, HardwareInfo hardwareInfo,
                         SecurityConfig securityConfig, CheckInService checkInService) throws LicenseException {
        this(grantRepository, grantType, meteringType, null, hardwareInfo, securityConfig, checkInService);
    }

    public BoundEnforcer(GrantRepository grantRepository, GrantType grantType,
                         MeteringType meteringType, Edition edition, HardwareInfo hardwareInfo,
                         SecurityConfig securityConfig, CheckInService checkInService) throws LicenseException {
        this.grantRepository = grantRepository;
        this.grantType = grantType;
        this.meteringType = meteringType;
        this.edition = edition;
        this.hardwareInfo = hardwareInfo;
        this.securityConfig = securityConfig;
        this.checkInService = checkInService;

        // Runs last, after every field is assigned; if it throws, construction fails and no
        // instance is handed out.
        SecurityGuard.verifyClassIntegrity(BoundEnforcer.class, securityConfig);
    }

    @Override
    public LicenseResult check() throws LicenseException {
        // The no-argument check never selects ONLINE; that mode is reachable only through the
        // package-private check(mode).
        VerificationMode mode = checkInService != null ? VerificationMode.OFFLINE_FIRST : VerificationMode.OFFLINE;
        return check(mode);
    }

    /**
     * Performs license validation with the specified verification mode.
     *
     * - OFFLINE: Fastest mode, uses JWT claims only
     * - OFFLINE_FIRST: Verifies against server, but JWT rejection takes precedence
     * - ONLINE: Always verifies against server, fails if server unreachable
     *
     * @param mode the verification mode to use
     * @return the license validation result
     * @throws LicenseException if validation fails
     */
    LicenseResult check(VerificationMode mode) throws LicenseException {
        // Runs before any hardware or repository access, so a failure here stops the check before
        // a grant is even looked up.
        SecurityGuard.validateCallStack(securityConfig);

        List<MacAddress> macs = hardwareInfo.getMacAddresses();

        // The repository is given the full MAC list plus type, metering and edition; no matching
        // grant becomes a MISSING_GRANT exception rather than a rejected result.
        Grant grant = grantRepository.findForMac(grantType, meteringType, edition, macs)
            .orElseThrow(() -> new LicenseException(
                LicenseException.ErrorCode.MISSING_GRANT,
                "No license grant of type " + grantType + " found"
            ));

        // A pool-mode grant is a configuration error and is thrown, not returned as rejected, so
        // it never reaches cachedResult.
        if (grant.getMode() != GrantMode.BOUND) {
            throw new LicenseException(
                LicenseException.ErrorCode.CONFIGURATION_ERROR,
                "Grant is not bound mode, use PoolEnforcer instead"
            );
        }

        // ONLINE returns before the empty-MAC check and before the local expiry and core rules, so
        // its verdict comes from checkOnline alone.
        if (mode == VerificationMode.ONLINE) {
            LicenseResult result = checkOnline(grant, macs);
            cachedResult = result;
            return result;
        }

        // OFFLINE and OFFLINE_FIRST both validate against JWT claims first

        // Find matching allocation for this machine's MACs
        if (macs.isEmpty()) {
            throw new LicenseException(
                LicenseException.ErrorCode.MAC_DETECTION_FAILED,
                "No network interfaces found"
            );
        }

        // The first MAC in list order that has an allocation wins; with MACs [A, B] and an
        // allocation only for B, B's allocation is used.
        BoundAllocation allocation = findMatchingAllocation(macs, grant);

        // An unlicensed machine is reported as a rejected result, not an exception, so callers can
        // inspect it and it is cached like any other outcome.
        if (allocation == null) {
            LicenseResult result = LicenseResult.rejected(
                "This machine's MAC address is not licensed",
                hardwareInfo.getPhysicalCoreCount(),
                grant
            );
            cachedResult = result;
            return result;
        }

        int physicalCores = hardwareInfo.getPhysicalCoreCount();
        LicenseResult result = buildResult(grant, allocation, physicalCores);

        // OFFLINE_FIRST: attempt server verification, but JWT rejection takes precedence
        if (mode == VerificationMode.OFFLINE_FIRST && checkInService != null && result.canProceed()) {
            // Reached only when the local result can proceed, so a locally rejected or
            // expired-and-rejected grant never contacts the server; a successful check-in leaves
            // the local result unchanged.
            CheckInResult checkIn = checkInService.performCheckInForEnforcer(grant);
            if (checkIn.isRejected()) {
                // Server rejection overrides a locally valid or degraded result.
                result = LicenseResult.rejected(checkIn.getMessage(), physicalCores, grant);
            } else if (checkIn.isDegraded()) {
                // Degradation keeps the locally computed licensed core count and takes the
                // server's message as the reason.
                result = LicenseResult.degraded(result.getLicensedCores(), physicalCores,
                    checkIn.getMessage(), grant);
            }
        }

        cachedResult = result;
        return result;
    }

    /**
     * Returns null, not an exception, when no MAC matches, leaving the rejection decision to
     * check.
     */
    private BoundAllocation findMatchingAllocation(List<MacAddress> macs, Grant grant) {
        for (MacAddress mac : macs) {
            BoundAllocation alloc = grant.getAllocationForMac(mac.getAddress());
            if (alloc != null) {
                return alloc;
            }
        }
        return null;
    }

    private LicenseResult buildResult(Grant grant, BoundAllocation allocation, int physicalCores) {
        int licensedCores = allocation.cores();

        // Expiry is tested before core overflow, so an expired grant never triggers CPU affinity.
        if (grant.isExpired()) {
            return handleExpiredGrant(grant, licensedCores, physicalCores);
        }

        // Overflow counts only when the grant enforces cores; with enforcement off, 16 physical
        // cores against an 8-core allocation still yields a plain valid result.
        if (grant.isEnforceCores() && physicalCores > licensedCores) {
            return handleCoreExceeded(grant, licensedCores, physicalCores);
        }

        // Current SecurityGuard violations are attached to every valid result built here,
        // including the core-overflow case.
        return LicenseResult.valid(licensedCores, physicalCores, grant, SecurityGuard.getViolations().getViolations());
    }

    private LicenseResult handleExpiredGrant(Grant grant, int licensedCores, int physicalCores) {
        String reason = "License expired on " + grant.getExpiresAt();

        // Same decision table as PoolAllocationPolicy.evaluateExpiry: production online rejects,
        // production offline degrades with the allocated cores, developer in grace degrades, and
        // everything else rejects.
        if (grant.isProductionEdition()) {
            if (grant.isOnline()) {
                return LicenseResult.rejected(reason + " (online license)", physicalCores, grant);
            }
            return LicenseResult.degraded(licensedCores, physicalCores, reason, grant);
        }

        if (grant.isDeveloperEdition() && grant.isInGracePeriod()) {
            return LicenseResult.degraded(licensedCores, physicalCores,
                reason + " (in grace period)", grant);
        }

        return LicenseResult.rejected(reason, physicalCores, grant);
    }

    private LicenseResult handleCoreExceeded(Grant grant, int licensedCores, int physicalCores) {
        // Apply CPU affinity to restrict the JVM to licensedCores
        CoreAffinityEnforcer.apply(licensedCores);
        // Overflow still yields VALID because the JVM is pinned to the licensed cores instead of
        // being refused; for example, 8 licensed on a 16-core host returns valid with 8 licensed
        // and 16 physical.
        return LicenseResult.valid(licensedCores, physicalCores, grant, SecurityGuard.getViolations().getViolations());
    }

    @Override
    public LicenseResult getCachedResult() {
        return cachedResult;
    }

    /**
     * Performs online license validation via the CheckInService.
     */
    private LicenseResult checkOnline(Grant grant, List<MacAddress> macs) throws LicenseException {
        // ONLINE has no offline fallback, so a missing CheckInService is a configuration error.
        if (checkInService == null) {
            throw new LicenseException(
                LicenseException.ErrorCode.CONFIGURATION_ERROR,
                "ONLINE verification mode requires a CheckInService"
            );
        }

        int physicalCores = hardwareInfo.getPhysicalCoreCount();
        int licensedCores = physicalCores;
        for (MacAddress mac : macs) {
            BoundAllocation alloc = grant.getAllocationForMac(mac.getAddress());
            if (alloc != null) {
                licensedCores = alloc.cores();
                break;
            }
        }

        CheckInResult checkIn = checkInService.performCheckInForEnforcer(grant);

        // Network errors are tested first and thrown, so an unreachable server fails the check
        // instead of producing a rejected or degraded result.
        if (checkIn.isNetworkError()) {
            throw new LicenseException(
                LicenseException.ErrorCode.DB_CONNECTION_FAILED,
                "Online license check failed: " + checkIn.getMessage()
            );
        }

        if (checkIn.isRejected()) {
            return LicenseResult.rejected(checkIn.getMessage(), physicalCores, grant);
        }

        if (checkIn.isDegraded()) {
            return LicenseResult.degraded(licensedCores, physicalCores, checkIn.getMessage(), grant);
        }

        // A skipped check-in counts as success; any other unrecognised non-success state is thrown
        // with the same error code as a network failure.
        if (!checkIn.isSuccess() && !checkIn.isSkipped()) {
            throw new LicenseException(
                LicenseException.ErrorCode.DB_CONNECTION_FAILED,
                "Online license check failed: " + checkIn.getMessage()
            );
        }

        return LicenseResult.valid(licensedCores, physicalCores, grant, SecurityGuard.getViolations().getViolations());
    }
}
