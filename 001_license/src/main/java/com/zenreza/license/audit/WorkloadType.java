/*
 * Two workload kinds: SYSTEM and POOL.
 */
package com.zenreza.license.audit;

public enum WorkloadType {
    SYSTEM,
    POOL
}
