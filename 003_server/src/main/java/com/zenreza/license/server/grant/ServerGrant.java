/*
 * JPA entity for one server grant keyed by grant ID, holding its tenant, product, edition, mode,
 * lifecycle status and timestamps plus the signed token text. GrantService loads instances through
 * ServerGrantCache with the repository as loader. Its revoke mutates status, revokedAt and
 * revocationReason together, then saves the object and puts that same object back in the cache.
 */
package com.zenreza.license.server.grant;

import com.zenreza.license.jwt.MeteringType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * Persistence entity representing a server grant, stored in the {@code server_grants} table.
 */
@Entity
@Table(name = "server_grants")
public class ServerGrant {

    /**
     * GrantService.revoke moves a grant to REVOKED and treats a grant that is already REVOKED as a
     * no-op, leaving its earlier timestamp and reason in place.
     */
    public enum Status { ACTIVE, REVOKED }

    /**
     * Also the key ServerGrantCache stores the entity under, read at put time, so changing it on a
     * cached instance leaves that cache entry under the old ID.
     */
    @Id
    private String grantId;

    private String tenant;
    private String product;
    private String edition;

    /** BOUND or POOL. */
    private String mode;

    /**
     * Persisted as the constant's name rather than its ordinal, so reordering constants is
     * harmless but renaming one leaves existing rows with a value that no longer matches any
     * constant.
     */
    @Enumerated(EnumType.STRING)
    private Status status;

    /** The signed JWT compact serialization. */
    @Column(columnDefinition = "TEXT")
    private String rawJwt;

    private Instant issuedAt;
    private Instant expiresAt;

    /**
     * Set only together with status REVOKED by GrantService.revoke; the reason may be null even
     * when revokedAt is set.
     */
    private Instant revokedAt;
    private String revocationReason;

    /** Timestamp of the last agent check-in; null if the grant has never checked in. */
    private Instant lastCheckinAt;

    private Integer coreQuota;
    private Integer refreshThresholdDays;

    /** The metering unit of the grant; defaults to {@code CORE}. */
    @Enumerated(EnumType.STRING)
    @Column(name = "metering_type")
    private MeteringType meteringType = MeteringType.CORE;

    public String getGrantId() { return grantId; }
    public void setGrantId(String grantId) { this.grantId = grantId; }

    public String getTenant() { return tenant; }
    public void setTenant(String tenant) { this.tenant = tenant; }

    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }

    public String getEdition() { return edition; }
    public void setEdition(String edition) { this.edition = edition; }

    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public String getRawJwt() { return rawJwt; }
    public void setRawJwt(String rawJwt) { this.rawJwt = rawJwt; }

    public Instant getIssuedAt() { return issuedAt; }
    public void setIssuedAt(Instant issuedAt) { this.issuedAt = issuedAt; }

    public Instant getExpiresAt() { return expiresAt; }
    public void setExpiresAt(Instant expiresAt) { this.expiresAt = expiresAt; }

    public Instant getRevokedAt() { return revokedAt; }
    public void setRevokedAt(Instant revokedAt) { this.revokedAt = revokedAt; }

    public String getRevocationReason() { return revocationReason; }
    public void setRevocationReason(String revocationReason) { this.revocationReason = revocationReason; }

    public Instant getLastCheckinAt() { return lastCheckinAt; }
    public void setLastCheckinAt(Instant lastCheckinAt) { this.lastCheckinAt = lastCheckinAt; }

    public Integer getCoreQuota() { return coreQuota; }
    public void setCoreQuota(Integer coreQuota) { this.coreQuota = coreQuota; }

    public Integer getRefreshThresholdDays() { return refreshThresholdDays; }
    public void setRefreshThresholdDays(Integer refreshThresholdDays) { this.refreshThresholdDays = refreshThresholdDays; }

    public MeteringType getMeteringType() { return meteringType; }
    public void setMeteringType(MeteringType meteringType) { this.meteringType = meteringType; }
}
