package com.zenreza.license.server.grant;

import com.zenreza.license.audit.AuditChainStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * Persisted record of each grant check-in.
 */
@Entity
@Table(name = "grant_checkin_history")
public class GrantCheckInReport {

    /**
     * The id is assigned by the caller; with no generated value, it must be set before the entity
     * is saved.
     */
    @Id
    private String id;

    private String grantId;

    private String instanceId;

    /**
     * Time the check-in was recorded, distinct from the grant's own lastCheckinAt on ServerGrant.
     */
    private Instant checkedInAt;

    /** Total transactions recorded by this instance on the grant (may be null). */
    private Long transactionCount;

    /** Transactions rejected because the grant's quota was exceeded (may be null). */
    private Long quotaExceededCount;

    /** Audit chain verdict reported by the agent (may be null). */
    @Enumerated(EnumType.STRING)
    @Column(name = "audit_chain_status")
    private AuditChainStatus auditChainStatus;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getGrantId() { return grantId; }
    public void setGrantId(String grantId) { this.grantId = grantId; }

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    public Instant getCheckedInAt() { return checkedInAt; }
    public void setCheckedInAt(Instant checkedInAt) { this.checkedInAt = checkedInAt; }

    /**
     * Null means the agent sent no count. Callers must check before unboxing, because null is not
     * zero.
     */
    public Long getTransactionCount() { return transactionCount; }
    public void setTransactionCount(Long transactionCount) { this.transactionCount = transactionCount; }

    public Long getQuotaExceededCount() { return quotaExceededCount; }
    public void setQuotaExceededCount(Long quotaExceededCount) { this.quotaExceededCount = quotaExceededCount; }

    /**
     * Stored by constant name, so AuditChainStatus constants can be reordered but not renamed
     * without breaking rows already stored.
     */
    public AuditChainStatus getAuditChainStatus() { return auditChainStatus; }
    public void setAuditChainStatus(AuditChainStatus auditChainStatus) { this.auditChainStatus = auditChainStatus; }

}
