package com.zenreza.license;

import java.util.Locale;

/**
 * Resources a workload can be licensed for.
 */
public enum WorkloadResource {

    HSORT,

    JOB,

    TRANSACTION,

    CORE,

    SEAT;

    /**
     * Lower-case resource-type tag for this resource.
     */
    public String resourceType() {
        // For example, HSORT yields "hsort". Locale.ROOT keeps the result the same under every
        // default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Whether this resource is held as an allocation. Only CORE is.
     */
    public boolean usesAllocation() {
        return this == CORE;
    }
}
