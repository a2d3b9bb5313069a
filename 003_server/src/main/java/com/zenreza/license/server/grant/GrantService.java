package com.zenreza.license.server.grant;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Manages server grant lifecycle: lookup, listing, and revocation.
 */
@Service
public class GrantService {

    protected final ServerGrantRepository grantRepository;
    protected final ServerGrantCache grantCache;

    public GrantService(ServerGrantRepository grantRepository, ServerGrantCache grantCache) {
        this.grantRepository = grantRepository;
        this.grantCache = grantCache;
    }

    /**
     * Finds a grant by its unique identifier, throwing a NOT_FOUND response if absent.
     *
     * @param grantId the grant identifier
     * @return the grant entity
     * @throws ResponseStatusException with {@code HttpStatus.NOT_FOUND} if no grant with the given ID exists
     */
    public ServerGrant findById(String grantId) {
        // Reads through the cache. Only found grants are cached, so an unknown id hits the
        // repository on every call before ending in NOT_FOUND.
        return grantCache.get(grantId, grantRepository::findById)
            .orElseThrow(() -> new ResponseStatusException(
                HttpStatus.NOT_FOUND, "Grant not found: " + grantId));
    }

    /**
     * Returns grants optionally filtered by tenant, product, or both.
     *
     * @param tenant  tenant to filter by, or {@code null} for all tenants
     * @param product product to filter by, or {@code null} for all products
     * @return list of matching grants
     */
    public List<ServerGrant> findAll(String tenant, String product) {
        // Null means no filter on that field. An empty string is a real filter value and matches
        // only grants stored with an empty value.
        if (tenant != null && product != null) {
            return grantRepository.findByTenantAndProduct(tenant, product);
        } else if (tenant != null) {
            return grantRepository.findByTenant(tenant);
        } else if (product != null) {
            return grantRepository.findByProduct(product);
        }
        return grantRepository.findAll();
    }

    /**
     * Revokes the specified grant, marking it REVOKED with a timestamp and reason.
     * Idempotent: a grant that is already revoked is left unchanged.
     *
     * @param grantId the grant identifier to revoke
     * @param reason  the human-readable revocation reason (may be {@code null})
     */
    public void revoke(String grantId, String reason) {
        ServerGrant grant = findById(grantId);
        // Returning early keeps the first revocation time and reason; a repeated call never
        // overwrites them.
        if (grant.getStatus() == ServerGrant.Status.REVOKED) return;
        grant.setStatus(ServerGrant.Status.REVOKED);
        grant.setRevokedAt(Instant.now());
        grant.setRevocationReason(reason);
        // Save first, then refresh the cache, so later findById calls return the REVOKED status
        // without going back to the repository.
        grantRepository.save(grant);
        grantCache.put(grant);
    }

    /**
     * Payload to issue a new server grant.
     *
     * @param tenant               tenant
     * @param product              product
     * @param edition              edition
     * @param type                 grant type
     * @param mode                 operating mode: {@code BOUND} or {@code POOL}
     * @param expiresAt            expiry instant
     * @param online               whether the grant requires periodic check-ins
     * @param checkIntervalSeconds check interval in seconds
     * @param gracePeriodSeconds   grace period in seconds
     * @param gracePeriodDays      grace period in days
     * @param enforceCores         whether core enforcement is enabled
     * @param boundInstances       instance-to-core mappings for BOUND mode
     * @param quotas               resource quota mappings
     */
    public record IssueGrantRequest(
        String tenant,
        String product,
        String edition,
        String type,
        String mode,
        Instant expiresAt,
        boolean online,
        Integer checkIntervalSeconds,
        Integer checkIntervalHours,
        Integer checkIntervalDays,
        Integer gracePeriodSeconds,
        Integer gracePeriodDays,
        Boolean enforceCores,
        Map<String, Integer> boundInstances,
        Map<String, Integer> quotas,
        /** Metering unit, e.g. {@code CORE} or {@code TRANSACTIONS}. */
        String meteringType,
        /** Grant-refresh threshold in days. */
        Integer refreshThresholdDays
    ) {}
}
