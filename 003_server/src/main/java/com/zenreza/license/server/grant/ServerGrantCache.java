/*
 * Keeps up to 1000 ServerGrant entities in memory by grant ID in front of the repository. get
 * reads through a caller-supplied loader on a miss, while put and invalidate let writers keep
 * entries in step after saving.
 */
package com.zenreza.license.server.grant;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Optional;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class ServerGrantCache {
    /**
     * Bounded by size only, with no expiry, so an entry stays until evicted, replaced or
     * invalidated.
     */
    private final Cache<String, ServerGrant> cache = Caffeine.newBuilder()
        .maximumSize(1000)
        .build();

    public Optional<ServerGrant> get(String grantId, Function<String, Optional<ServerGrant>> loader) {
        ServerGrant cached = cache.getIfPresent(grantId);
        // Absent results are never cached, so an unknown ID reaches the loader on every call.
        if (cached != null) return Optional.of(cached);
        Optional<ServerGrant> loaded = loader.apply(grantId);
        loaded.ifPresent(g -> cache.put(grantId, g));
        return loaded;
    }

    public void put(ServerGrant grant) {
        cache.put(grant.getGrantId(), grant);
    }

    public void invalidate(String grantId) {
        cache.invalidate(grantId);
    }
}
