package com.zenreza.license.enforcement;

import com.zenreza.license.LicenseException;
import com.zenreza.license.LicenseResult;

import java.util.List;

/**
 * Common interface for license enforcement.
 */
public interface LicenseEnforcer {

    /**
     * Performs license validation and returns the result.
     *
     * @return the license validation result
     * @throws LicenseException if validation fails unexpectedly
     */
    LicenseResult check() throws LicenseException;

    /**
     * Returns the cached license result from the most recent {@link #check()} call,
     * or {@code null} if {@code check()} has not been called yet.
     *
     * <p>This allows callers to re-inspect the same result without re-validating.</p>
     */
    LicenseResult getCachedResult();

    /**
     * Releases the allocation held by this enforcer. Default no-op.
     */
    default void release() throws LicenseException {}

    /**
     * Reclaims expired pool allocation leases. Default no-op.
     *
     * @return the expired allocations that were reclaimed (empty if none)
     */
    default List<AllocationRepository.ExpiredAllocation> cleanExpiredAllocations() throws LicenseException {
        // Returns an immutable empty list; callers must not add to it.
        return List.of();
    }

    /**
     * Immediately reclaims allocations for a specific process ID.
     *
     * <p>Default no-op.</p>
     *
     * @param processId the process ID whose allocations to reclaim
     * @return the allocations that were reclaimed
     * @throws LicenseException if the reclaim operation fails
     */
    default List<AllocationRepository.ExpiredAllocation> releaseByProcessId(long processId) throws LicenseException {
        // The default reclaims nothing and returns an immutable empty list, whatever processId is
        // given.
        return List.of();
    }
}
