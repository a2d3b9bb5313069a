package com.zenreza.license.jwt;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a parsed and verified JWT grant.
 *
 * <p>A Grant is the core licensing entity in Heirloom. It contains all the
 * information needed to determine what a customer is licensed to use,
 * including the validity period, binding mode (bound vs pool), and
 * installation identifiers.
 */
public class Grant {

    // Standard JWT claims
    private final String id;          // jti
    private final String tenant;      // sub
    private final String issuer;      // iss
    private final Instant issuedAt;   // iat
    private final Instant expiresAt;  // exp

    // Heirloom custom claims
    private final String product;
    private final String edition;
    private final GrantType type;
    private final MeteringType meteringType;
    private final String instanceBinding;
    private final boolean online;
    private final String checkinUsername;
    private final String checkinPassword;
    private final Integer checkIntervalSeconds;
    private final Integer gracePeriodDays;
    private final Integer gracePeriodSeconds;
    private final boolean enforceCores;

    // Bound mode data
    private final Map<String, BoundAllocation> boundInstances;

    // Pool mode data
    private final Map<String, Integer> quotas;

    // Raw JWT string
    private final String rawJwt;

    /**
     * Required claims fail with a NullPointerException naming the claim, and optional ones stay
     * null. The mode check runs last, after both maps are wrapped.
     */
    private Grant(Builder builder) {
        this.id = Objects.requireNonNull(builder.id, "Grant ID (jti) is required");
        this.tenant = Objects.requireNonNull(builder.tenant, "Tenant (sub) is required");
        this.issuer = Objects.requireNonNull(builder.issuer, "Issuer (iss) is required");
        this.issuedAt = Objects.requireNonNull(builder.issuedAt, "Issued at (iat) is required");
        this.expiresAt = Objects.requireNonNull(builder.expiresAt, "Expires at (exp) is required");
        this.product = Objects.requireNonNull(builder.product, "Product is required");
        this.edition = Objects.requireNonNull(builder.edition, "Edition is required");
        this.type = Objects.requireNonNull(builder.type, "Grant type is required");
        // An absent metering type becomes CORE, so getMeteringType never returns null.
        this.meteringType = builder.meteringType != null ? builder.meteringType : MeteringType.CORE;
        this.instanceBinding = builder.instanceBinding;
        this.checkinUsername = builder.checkinUsername;
        this.checkinPassword = builder.checkinPassword;
        this.checkIntervalSeconds = builder.checkIntervalSeconds;
        // With no explicit flag, a positive check-in interval implies online. A null or zero
        // interval means offline, while 3600 gives true.
        this.online = builder.online != null
            ? builder.online
            : (this.checkIntervalSeconds != null && this.checkIntervalSeconds > 0);
        this.gracePeriodDays = builder.gracePeriodDays;
        this.gracePeriodSeconds = builder.gracePeriodSeconds;
        this.enforceCores = builder.enforceCores;
        // The maps are wrapped read-only for callers, and null is kept so getMode can tell the two
        // modes apart.
        this.boundInstances = builder.boundInstances != null
            ? Collections.unmodifiableMap(builder.boundInstances)
            : null;
        this.quotas = builder.quotas != null
            ? Collections.unmodifiableMap(builder.quotas)
            : null;
        this.rawJwt = builder.rawJwt;

        // Validate mode: must have exactly one of boundInstances or quotas
        if (boundInstances == null && quotas == null) {
            throw new IllegalArgumentException("Grant must have either boundInstances or quotas");
        }
        if (boundInstances != null && quotas != null) {
            throw new IllegalArgumentException("Grant cannot have both boundInstances and quotas");
        }
    }

    // ========== Standard Claims Accessors ==========

    /**
     * Unique grant identifier (jti claim).
     */
    public String getId() {
        return id;
    }

    /**
     * Tenant identifier (sub claim).
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * Issuer identifier (iss claim).
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * Issue timestamp (iat claim).
     */
    public Instant getIssuedAt() {
        return issuedAt;
    }

    /**
     * Expiration timestamp (exp claim).
     */
    public Instant getExpiresAt() {
        return expiresAt;
    }

    // ========== Heirloom Custom Claims Accessors ==========

    /**
     * Product identifier.
     */
    public String getProduct() {
        return product;
    }

    /**
     * License edition: "production", "developer", or "trial".
     */
    public String getEdition() {
        return edition;
    }

    /**
     * Grant type: "HSORT", "BATCH", "CICS", "RUNTIME", "SDK".
     */
    public GrantType getType() {
        return type;
    }

    /**
     * Metering mode (defaults to CORE).
     */
    public MeteringType getMeteringType() {
        return meteringType;
    }

    /**
     * Instance binding for grant affinity (optional).
     */
    public String getInstanceBinding() {
        return instanceBinding;
    }

    /**
     * Whether the grant requires online check-in.
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * Username for check-in authentication (optional).
     */
    public String getCheckinUsername() {
        return checkinUsername;
    }

    /**
     * Password for check-in authentication (optional, sensitive).
     */
    public String getCheckinPassword() {
        return checkinPassword;
    }

    /**
     * Check-in interval in seconds (optional).
     */
    public Integer getCheckIntervalSeconds() {
        return checkIntervalSeconds;
    }

    /**
     * Grace period in days after expiration (optional).
     * Null means no grace period.
     */
    public Integer getGracePeriodDays() {
        return gracePeriodDays;
    }

    /**
     * Grace period in seconds after expiration (optional).
     * Takes precedence over gracePeriodDays when set.
     */
    public Integer getGracePeriodSeconds() {
        return gracePeriodSeconds;
    }

    /**
     * CPU core enforcement toggle (default true).
     */
    public boolean isEnforceCores() {
        return enforceCores;
    }

    // ========== Mode-specific Accessors ==========

    /**
     * Get bound instances (null if in pool mode).
     * Maps normalized MAC address to allocation data.
     */
    public Map<String, BoundAllocation> getBoundInstances() {
        return boundInstances;
    }

    /**
     * Get quotas (null if in bound mode).
     * Maps usage type to available quantity.
     */
    public Map<String, Integer> getQuotas() {
        return quotas;
    }

    /**
     * Raw JWT string.
     */
    public String getRawJwt() {
        return rawJwt;
    }

    // ========== Convenience Methods ==========

    /**
     * Determine the operating mode based on grant claims.
     */
    public GrantMode getMode() {
        // This relies on the constructor rule that exactly one map is non-null, so a null bound
        // map means pool mode.
        return boundInstances != null ? GrantMode.BOUND : GrantMode.POOL;
    }

    /**
     * Check if the grant has expired (past exp time).
     */
    public boolean isExpired() {
        // isAfter is strict, so at exactly the exp instant the grant is not yet expired.
        return Instant.now().isAfter(expiresAt);
    }

    /**
     * Check if the grant has expired beyond the grace period.
     * Uses configured grace period (seconds if set, otherwise days) if present.
     */
    public boolean isExpiredWithGrace() {
        // A zero or negative effective grace falls back to plain expiry.
        long graceSecs = effectiveGracePeriodSeconds();
        if (graceSecs <= 0) {
            return isExpired();
        }
        Instant graceEnd = expiresAt.plusSeconds(graceSecs);
        return Instant.now().isAfter(graceEnd);
    }

    /**
     * Effective grace period in seconds.
     * Prefers gracePeriodSeconds when present, then gracePeriodDays.
     */
    private long effectiveGracePeriodSeconds() {
        // Seconds win only when positive, and zero or negative falls through to days. For example,
        // 7 days gives 604,800 seconds. The long multiply keeps large day counts from overflowing
        // int.
        if (gracePeriodSeconds != null && gracePeriodSeconds > 0) {
            return gracePeriodSeconds;
        }
        if (gracePeriodDays != null && gracePeriodDays > 0) {
            return (long) gracePeriodDays * 86400L;
        }
        return 0L;
    }

    /**
     * Check if grant is in grace period (expired but within grace period).
     */
    public boolean isInGracePeriod() {
        // This is true only between exp and exp plus grace. With no grace configured it is always
        // false.
        return isExpired() && !isExpiredWithGrace();
    }

    /**
     * Check if this is a production edition grant.
     */
    public boolean isProductionEdition() {
        // The edition is kept as a free string and compared case-insensitively, so "Production"
        // matches. Any other value makes all three edition checks false.
        return "production".equalsIgnoreCase(edition);
    }

    /**
     * Check if this is a trial edition grant.
     */
    public boolean isTrialEdition() {
        return "trial".equalsIgnoreCase(edition);
    }

    /**
     * Check if this is a developer edition grant.
     */
    public boolean isDeveloperEdition() {
        return "developer".equalsIgnoreCase(edition);
    }

    /**
     * Get allocation data for a specific MAC address.
     *
     * @param mac the normalized MAC address
     * @return allocation data, or null if not a bound instance
     */
    public BoundAllocation getAllocationForMac(String mac) {
        // A null result covers both pool mode and an unknown MAC. Keys were normalized at parse
        // time, so lookups must pass the normalized form.
        if (boundInstances == null) {
            return null;
        }
        return boundInstances.get(mac);
    }

    @Override
    public String toString() {
        // The check-in credentials and the raw JWT are left out of this string. The expired flag
        // is evaluated at call time.
        return "Grant{" +
                "id='" + id + '\'' +
                ", tenant='" + tenant + '\'' +
                ", product='" + product + '\'' +
                ", edition='" + edition + '\'' +
                ", type=" + type +
                ", mode=" + getMode() +
                ", expiresAt=" + expiresAt +
                ", expired=" + isExpired() +
                '}';
    }

    // ========== Builder ==========

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder does no validation of its own. All checks run in the Grant constructor when
     * build is called.
     */
    public static class Builder {
        private String id;
        private String tenant;
        private String issuer;
        private Instant issuedAt;
        private Instant expiresAt;
        private String product;
        private String edition;
        private GrantType type;
        private MeteringType meteringType;
        private String instanceBinding;
        /**
         * A null value means "not set", and the constructor then derives the flag from the check
         * interval.
         */
        private Boolean online;
        private String checkinUsername;
        private String checkinPassword;
        private Integer checkIntervalSeconds;
        private Integer gracePeriodDays;
        private Integer gracePeriodSeconds;
        /**
         * Defaults to true, which matches an absent enforce_cores claim.
         */
        private boolean enforceCores = true;
        private Map<String, BoundAllocation> boundInstances;
        private Map<String, Integer> quotas;
        private String rawJwt;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder tenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder issuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder issuedAt(Instant issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder product(String product) {
            this.product = product;
            return this;
        }

        public Builder edition(String edition) {
            this.edition = edition;
            return this;
        }

        public Builder type(GrantType type) {
            this.type = type;
            return this;
        }

        public Builder meteringType(MeteringType meteringType) {
            this.meteringType = meteringType;
            return this;
        }

        public Builder instanceBinding(String instanceBinding) {
            this.instanceBinding = instanceBinding;
            return this;
        }

        public Builder online(boolean online) {
            this.online = online;
            return this;
        }

        public Builder checkinUsername(String checkinUsername) {
            this.checkinUsername = checkinUsername;
            return this;
        }

        public Builder checkinPassword(String checkinPassword) {
            this.checkinPassword = checkinPassword;
            return this;
        }

        /**
         * The three check-interval setters share one field, so the last call wins. For example, 2
         * days gives 172,800 seconds, and null clears the field.
         */
        public Builder checkIntervalDays(Integer days) {
            this.checkIntervalSeconds = days != null ? (days * 24 * 3600) : null;
            return this;
        }

        public Builder checkIntervalHours(int hours) {
            // For example, 6 hours stores 21,600 seconds.
            this.checkIntervalSeconds = hours * 3600;
            return this;
        }

        public Builder checkIntervalSeconds(int seconds) {
            this.checkIntervalSeconds = seconds;
            return this;
        }

        public Builder gracePeriodDays(Integer gracePeriodDays) {
            this.gracePeriodDays = gracePeriodDays;
            return this;
        }

        public Builder gracePeriodSeconds(Integer gracePeriodSeconds) {
            this.gracePeriodSeconds = gracePeriodSeconds;
            return this;
        }

        public Builder enforceCores(boolean enforceCores) {
            this.enforceCores = enforceCores;
            return this;
        }

        public Builder boundInstances(Map<String, BoundAllocation> boundInstances) {
            this.boundInstances = boundInstances;
            return this;
        }

        public Builder quotas(Map<String, Integer> quotas) {
            this.quotas = quotas;
            return this;
        }

        public Builder rawJwt(String rawJwt) {
            this.rawJwt = rawJwt;
            return this;
        }

        /**
         * This throws NullPointerException for a missing required field, or
         * IllegalArgumentException when the mode maps are both absent or both present.
         */
        public Grant build() {
            return new Grant(this);
        }
    }
}
