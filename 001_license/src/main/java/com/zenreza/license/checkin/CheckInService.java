package com.zenreza.license.checkin;

import com.zenreza.license.LicenseException;
import com.zenreza.license.audit.SignedAuditService;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.hardware.MacAddress;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantLoader;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.security.SecurityConfig;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Service for performing periodic check-in with the Heirloom Central Grant Server.
 *
 * This service:
 * - Determines if check-in is required (ONLINE offline setting)
 * - Checks if the configured interval has elapsed
 * - Collects usage and audit chain status data
 * - Sends the check-in request to the central server
 * - Handles the response (success, revocation, expiration, errors)
 * - Applies grace period logic for offline scenarios
 */
public class CheckInService {

    private final GrantRepository grantRepository;
    private final HardwareInfo hardwareInfo;
    private final CheckInClient checkInClient;
    private final GrantLoader grantLoader;
    private final SignedAuditService auditService;

    /**
     * Create a new CheckInService with default check-in client.
     *
     * @param grantRepository The grant repository for storage
     * @param hardwareInfo The hardware info for fingerprinting
     * @param keyStore The key store for JWT verification
     * @throws LicenseException if the grant loader cannot be initialized
     */
    public CheckInService(GrantRepository grantRepository, HardwareInfo hardwareInfo, KeyStore keyStore)
            throws LicenseException {
        this(grantRepository, hardwareInfo, keyStore,
                new CheckInClient(SecurityConfig.getEffectiveCheckinUrls()), null);
    }

    /**
     * Create a new CheckInService with custom check-in client.
     *
     * @param grantRepository The grant repository for storage
     * @param hardwareInfo The hardware info for fingerprinting
     * @param keyStore The key store for JWT verification
     * @param checkInClient The check-in client to use
     * @throws LicenseException if the grant loader cannot be initialized
     */
    public CheckInService(GrantRepository grantRepository, HardwareInfo hardwareInfo, KeyStore keyStore,
                          CheckInClient checkInClient) throws LicenseException {
        this(grantRepository, hardwareInfo, keyStore, checkInClient, null);
    }

    /**
     * Create a new CheckInService with custom check-in client and audit service.
     *
     * @param grantRepository The grant repository for storage
     * @param hardwareInfo The hardware info for fingerprinting
     * @param keyStore The key store for JWT verification
     * @param checkInClient The check-in client to use
     * @param auditService The audit service for counting real events (may be null)
     * @throws LicenseException if the grant loader cannot be initialized
     */
    public CheckInService(GrantRepository grantRepository, HardwareInfo hardwareInfo, KeyStore keyStore,
                          CheckInClient checkInClient, SignedAuditService auditService)
            throws LicenseException {
        this.grantRepository = grantRepository;
        this.hardwareInfo = hardwareInfo;
        // Used only to load JWTs returned with UPDATED responses. It is built from the keyStore
        // given here.
        this.grantLoader = new GrantLoader(keyStore);
        this.checkInClient = checkInClient;
        // May be null, in which case transaction and quota counts are sent as 0.
        this.auditService = auditService;
    }

    /**
     * Perform check-in if required based on the grant's offline setting and interval.
     *
     * @param grant The grant to check in for
     * @return The check-in result
     * @throws LicenseException if repository access fails
     */
    public CheckInResult performCheckInIfNeeded(Grant grant) throws LicenseException {
        // The online check comes first, so offline grants never reach the repository interval
        // query or claim.
        if (!requiresCheckIn(grant)) {
            return CheckInResult.skipped("Check-in not required");
        }

        if (!grantRepository.isCheckinNeeded(grant)) {
            return CheckInResult.skipped("Interval not elapsed");
        }

        return performClaimedCheckIn(grant);
    }

    /**
     * Forced check-in during renewal — skips the interval check.
     */
    public CheckInResult performCheckInForRenewal(Grant grant) throws LicenseException {
        if (!requiresCheckIn(grant)) {
            return CheckInResult.skipped("Grant is offline");
        }
        return performClaimedCheckIn(grant);
    }

    private CheckInResult performClaimedCheckIn(Grant grant) throws LicenseException {
        String instanceId = grantRepository.getInstanceId();
        // A lease prevents several instances from checking in for the same grant at once. A lost
        // race returns SKIPPED rather than an error.
        if (!grantRepository.tryClaimCheckin(grant.getId(), instanceId, CHECKIN_LEASE_SECONDS)) {
            return CheckInResult.skipped("Check-in already in progress on another instance");
        }
        try {
            return performCheckIn(grant);
        } finally {
            grantRepository.releaseCheckinClaim(grant.getId(), instanceId);
        }
    }

    /** Lease duration for the per-grant check-in claim, seconds. */
    private static final long CHECKIN_LEASE_SECONDS = 120L;

    /**
     * Check if the grant requires online check-in.
     *
     * @param grant The grant to check
     * @return true if check-in is required, false otherwise
     */
    private boolean requiresCheckIn(Grant grant) {
        return grant.isOnline();
    }

    /**
     * Perform a check-in with the central grant server.
     *
     * @param grant The grant to check in for
     * @return The check-in result
     * @throws LicenseException if repository access fails
     */
    public CheckInResult performCheckIn(Grant grant) throws LicenseException {
        // Only network-level failures go through the grace policy. REVOKED and EXPIRED results
        // bypass grace entirely.
        CheckInResult result = callServer(grant);
        if (result.isNetworkError()) {
            return applyGracePolicy(grant, result.getMessage());
        }
        return result;
    }

    /**
     * Perform an on-demand check-in for enforcer use (e.g., periodic background enforcement).
     * On success, stores the result in the repository. Returns the result but does NOT
     * apply grace policy — that is the caller's responsibility.
     *
     * @param grant The grant to check in
     * @return The check-in result (may include NETWORK_ERROR)
     * @throws LicenseException if the operation fails
     */
    public CheckInResult performCheckInForEnforcer(Grant grant) throws LicenseException {
        // Leaves NETWORK_ERROR unchanged, so the caller must decide how to apply grace.
        return callServer(grant);
    }

    /**
     * Build the request, call the server, stores results on success, and returns
     * a mapped result. Does not apply grace period on failure.
     */
    private CheckInResult callServer(Grant grant) throws LicenseException {
        try {
            CheckInRequest request = buildRequest(grant);
            CheckInResponse response = checkInClient.checkIn(request);
            return handleResponse(grant, response);
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            return handleCheckInFailure(grant, "Exception: " + e.getMessage());
        }
    }

    /**
     * Build the check-in request with usage and audit data.
     *
     * @param grant The grant to build the request for
     * @return The check-in request
     * @throws LicenseException if data collection fails
     */
    CheckInRequest buildRequest(Grant grant) throws LicenseException {
        return CheckInRequest.builder()
                .grantId(grant.getId())
                .tenant(grant.getTenant())
                .product(grant.getProduct())
                .edition(grant.getEdition())
                .instanceId(grantRepository.getInstanceId())
                .macAddresses(hardwareInfo.getMacAddresses().stream()
                        .map(MacAddress::getAddress)
                        .collect(Collectors.toList()))
                .physicalCores(hardwareInfo.getPhysicalCoreCount())
                .logicalProcessors(hardwareInfo.getLogicalProcessorCount())
                .transactionCount(auditService != null ? auditService.countTransactionEvents(grant.getId()) : 0)
                .quotaExceededCount(auditService != null ? auditService.countQuotaExceededEvents(grant.getId()) : 0)
                .auditChainStatus(grantRepository.getLastAuditCheckStatus(grant.getId()))
                .rawJwt(grant.getRawJwt())
                .checkinUsername(grant.getCheckinUsername())
                .checkinPassword(grant.getCheckinPassword())
                .build();
    }

    /**
     * Handle the response from the check-in server.
     *
     * @param grant The grant
     * @param response The check-in response
     * @return The check-in result
     * @throws LicenseException if persistence fails
     */
    CheckInResult handleResponse(Grant grant, CheckInResponse response) throws LicenseException {
        // ERROR covers server-sent errors, HTTP 5xx and other codes, parse failures, and
        // unreachable servers. All of them become NETWORK_ERROR here.
        switch (response.getStatus()) {
            case OK:
                updateLastCheckin(grant);
                return CheckInResult.success("Check-in successful");

            case UPDATED:
                // An UPDATED response without a JWT still records the check-in time, like OK.
                if (response.getRefreshedGrantJwt().isPresent()) {
                    Grant refreshedGrant = parseRefreshedGrant(response.getRefreshedGrantJwt().get());
                    // If GrantLoader rejects the JWT, only the timestamp is refreshed, yet the
                    // result is still reported as success.
                    if (refreshedGrant != null) {
                        grantRepository.storeCheckInResult(refreshedGrant, Instant.now());
                    } else {
                        updateLastCheckin(grant);
                    }
                    return CheckInResult.success("Grant updated successfully");
                }
                updateLastCheckin(grant);
                return CheckInResult.success("Check-in successful (no update)");

            case REVOKED:
                return handleRevocation(grant, response.getMessage().orElse("License has been revoked"));

            case EXPIRED:
                return handleExpiration(grant, response.getMessage().orElse("License has expired"));

            case ERROR:
                return handleCheckInFailure(grant, response.getMessage().orElse("Unknown error"));

            // Reached only if Status gains a value not listed above.
            default:
                return handleCheckInFailure(grant, "Unknown response status");
        }
    }

    /**
     * Handle revocation — production gets DEGRADED, non-production gets REJECTED.
     */
    private CheckInResult handleRevocation(Grant grant, String message) {
        // Revocation and expiration do not update the last check-in time, so a later grace
        // calculation still starts from the previous successful check-in.
        if (grant.isProductionEdition()) {
            return CheckInResult.degraded("License revoked: " + message);
        }
        return CheckInResult.rejected("License revoked: " + message);
    }

    /**
     * Handle expiration — production gets DEGRADED, non-production gets REJECTED.
     */
    private CheckInResult handleExpiration(Grant grant, String message) {
        if (grant.isProductionEdition()) {
            return CheckInResult.degraded("License expired: " + message);
        }
        return CheckInResult.rejected("License expired: " + message);
    }

    /**
     * Handle check-in failure by returning a NETWORK_ERROR result.
     */
    CheckInResult handleCheckInFailure(Grant grant, String errorMessage) {
        return CheckInResult.networkError(errorMessage);
    }

    /**
     * Apply the grace period policy after a network error.
     * Returns WARNING if within grace, DEGRADED if past grace+production,
     * REJECTED if past grace+non-production.
     */
    private CheckInResult applyGracePolicy(Grant grant, String errorMessage) throws LicenseException {
        // Seconds take precedence over days. Null, zero or negative values for both mean no grace;
        // for example, 3 days gives 259200 s.
        long graceSecs = 0L;
        if (grant.getGracePeriodSeconds() != null && grant.getGracePeriodSeconds() > 0) {
            graceSecs = grant.getGracePeriodSeconds();
        } else if (grant.getGracePeriodDays() != null && grant.getGracePeriodDays() > 0) {
            graceSecs = grant.getGracePeriodDays() * 86400L;
        }

        // Without grace, the first network error leads straight to DEGRADED or REJECTED.
        if (graceSecs <= 0) {
            if (grant.isProductionEdition()) {
                return CheckInResult.degraded("Check-in failed: " + errorMessage);
            }
            return CheckInResult.rejected("Check-in failed: " + errorMessage);
        }

        Duration gracePeriod = Duration.ofSeconds(graceSecs);
        Optional<Instant> lastCheckin = grantRepository.getLastCheckin(grant.getId());
        // Grace runs from the last successful check-in, or from the issue time if there has never
        // been one. A 7-day grace on a grant issued at T gives warnings until T plus 7 days.
        Instant reference = lastCheckin.orElseGet(grant::getIssuedAt);
        Instant gracePeriodEnd = reference.plus(gracePeriod);

        // isBefore is strict, so reaching exactly gracePeriodEnd already counts as expired.
        if (Instant.now().isBefore(gracePeriodEnd)) {
            return CheckInResult.warning("Check-in failed: " + errorMessage +
                    " (grace period until " + gracePeriodEnd + ")");
        } else {
            if (grant.isProductionEdition()) {
                return CheckInResult.degraded("Check-in failed: " + errorMessage +
                        " (grace period expired, running in degraded mode)");
            }
            return CheckInResult.rejected("Check-in failed: " + errorMessage +
                    " (grace period expired)");
        }
    }

    /**
     * Update the last check-in timestamp.
     */
    private void updateLastCheckin(Grant grant) throws LicenseException {
        // Uses the local wall clock, which is also the clock applyGracePolicy compares against.
        grantRepository.updateLastCheckin(grant.getId(), Instant.now());
    }

    /**
     * Parse a refreshed grant JWT from the server response.
     */
    private Grant parseRefreshedGrant(String jwtString) {
        // Only LicenseException is mapped to null here. Any other exception propagates into
        // callServer and becomes NETWORK_ERROR.
        try {
            return grantLoader.load(jwtString);
        } catch (LicenseException e) {
            // Failed to parse refreshed grant - will keep existing grant
            return null;
        }
    }
}
