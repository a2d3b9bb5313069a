package com.zenreza.license.server.monitor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Aggregated live view of a grant's core usage, computed from active allocations.
 */
public class GrantLiveView {
    private final String grantId;
    private int coresInUse = 0;
    /**
     * Insertion order lists users in the order they were first added, each once.
     */
    private final Set<String> usersSet = new LinkedHashSet<>();

    public GrantLiveView(String grantId) {
        this.grantId = grantId;
    }

    /**
     * Adds an allocation slot to this view.
     * Cores are always summed. Non-blank user IDs are collected without duplicates.
     */
    public GrantLiveView add(int cores, String userId) {
        // Cores add up on every call, even for a repeated user: one user with two 4-core slots
        // counts 8.
        this.coresInUse += cores;
        if (userId != null && !userId.isBlank()) {
            this.usersSet.add(userId);
        }
        return this;
    }

    public String getGrantId() {
        return grantId;
    }

    public int getCoresInUse() {
        return coresInUse;
    }

    /** Comma-separated list of distinct user IDs. */
    public String getActiveUsers() {
        // Returns an empty string when no non-blank user was added.
        return String.join(", ", usersSet);
    }
}
