/*
 * Immutable display snapshot of a grant. Every value is passed once to the constructor and exposed
 * through getters, with no computation of its own, so the caller must supply both the raw instants
 * and their preformatted label strings and keep them consistent. BoundEntry pairs a MAC string
 * with its core count for listing bound instances.
 */
package com.zenreza.license.server.monitor;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Read-only display snapshot of a {@link com.zenreza.license.server.grant.ServerGrant}.
 */
public final class GrantView {

    private final String grantId;
    private final String tenant;
    private final String product;
    private final String edition;
    private final String mode;
    private final String type;
    private final String meteringType;
    /**
     * Status text and badge arrive precomputed; this class does not derive them from status,
     * revocationReason or expiresAt.
     */
    private final String displayStatus;
    private final String statusBadge;
    private final Instant issuedAt;
    private final Instant expiresAt;
    private final Instant lastCheckinAt;
    private final String issuedDateLabel;
    private final String expiresDateLabel;
    private final String expiresLabel;
    private final String lastCheckinDateLabel;
    /**
     * Check-in health and label are caller-supplied strings with no link to lastCheckinAt or
     * checkIntervalSeconds inside this class.
     */
    private final String checkinHealth;
    private final String checkinLabel;
    /**
     * Boxed, so null can mark a missing interval instead of a zero interval.
     */
    private final Long checkIntervalSeconds;
    private final String revocationReason;
    private final String rawJwt;
    /**
     * Both collections are assigned as given, not copied, so later changes made by the caller show
     * through this otherwise final object, and the getters hand out the same references.
     */
    private final List<BoundEntry> boundInstances;
    private final Map<String,Integer> quotas;

    /**
     * Takes twenty-three positional arguments with long runs of the same type (nine Strings in a
     * row, then three Instants), so swapping two of them still compiles; check the order against
     * the field list when adding a field.
     */
    public GrantView(String grantId, String tenant, String product, String edition, String mode,
                     String type, String meteringType, String displayStatus, String statusBadge,
                     Instant issuedAt, Instant expiresAt, Instant lastCheckinAt,
                     String issuedDateLabel, String expiresDateLabel, String expiresLabel,
                     String lastCheckinDateLabel, String checkinHealth,
                     String checkinLabel, Long checkIntervalSeconds, String revocationReason,
                     String rawJwt, List<BoundEntry> boundInstances, Map<String, Integer> quotas) {
        this.grantId = grantId;
        this.tenant = tenant;
        this.product = product;
        this.edition = edition;
        this.mode = mode;
        this.type = type;
        this.meteringType = meteringType;
        this.displayStatus = displayStatus;
        this.statusBadge = statusBadge;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.lastCheckinAt = lastCheckinAt;
        this.issuedDateLabel = issuedDateLabel;
        this.expiresDateLabel = expiresDateLabel;
        this.expiresLabel = expiresLabel;
        this.lastCheckinDateLabel = lastCheckinDateLabel;
        this.checkinHealth = checkinHealth;
        this.checkinLabel = checkinLabel;
        this.checkIntervalSeconds = checkIntervalSeconds;
        this.revocationReason = revocationReason;
        this.rawJwt = rawJwt;
        this.boundInstances = boundInstances;
        this.quotas = quotas;
    }

    public String getGrantId() { return grantId; }
    public String getTenant() { return tenant; }
    public String getProduct() { return product; }
    public String getEdition() { return edition; }
    public String getMode() { return mode; }
    public String getType() { return type; }
    public String getMeteringType() { return meteringType; }
    public String getDisplayStatus() { return displayStatus; }
    public String getStatusBadge() { return statusBadge; }
    public Instant getIssuedAt() { return issuedAt; }
    public Instant getExpiresAt() { return expiresAt; }
    public Instant getLastCheckinAt() { return lastCheckinAt; }
    public String getIssuedDateLabel() { return issuedDateLabel; }
    public String getExpiresDateLabel() { return expiresDateLabel; }
    public String getExpiresLabel() { return expiresLabel; }
    public String getLastCheckinDateLabel() { return lastCheckinDateLabel; }
    public String getCheckinHealth() { return checkinHealth; }
    public String getCheckinLabel() { return checkinLabel; }
    public Long getCheckIntervalSeconds() { return checkIntervalSeconds; }
    public String getRevocationReason() { return revocationReason; }
    public String getRawJwt() { return rawJwt; }
    public List<BoundEntry> getBoundInstances() { return boundInstances; }
    public Map<String, Integer> getQuotas() { return quotas; }

    /**
     * One bound instance: a MAC string and the cores assigned to it, both fixed at construction.
     */
    public static final class BoundEntry {
        private final String mac;
        private final int cores;

        public BoundEntry(String mac, int cores) {
            this.mac = mac;
            this.cores = cores;
        }

        public String getMac() {
            return mac;
        }

        public int getCores() {
            return cores;
        }
    }
}
