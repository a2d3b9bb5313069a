/*
 * Carries one audit_log row as an immutable object, together with display strings computed before
 * construction, so templates read ready text. The constructor takes every value by position and
 * the getters only return them. Nothing is derived inside the class, so the formatted fields agree
 * with the raw ones only as far as the builder makes them. AuditMonitorService.mapRow builds these
 * objects from query rows.
 */
package com.zenreza.license.server.audit;

import java.time.Instant;

/**
 * Read-only projection of an audit log row for the audit monitor page.
 * Pre-computes display strings.
 */
public class AuditView {
    private final String id;
    private final String instanceId;
    private final String macAddress;
    /**
     * This is a primitive, so a NULL sequence number from the database arrives as 0.
     */
    private final long   sequenceNum;
    private final String grantId;
    private final String eventType;
    private final String resourceType;
    /**
     * This is boxed, so a missing amount stays null instead of becoming 0.
     */
    private final Long   resourceAmount;
    private final String userId;
    private final String detail;
    private final String jobName;
    private final String jobId;
    private final String stepName;
    private final String regionName;
    private final String transactionId;
    private final String previousHash;
    private final String hash;
    /**
     * The formatted time fields below are UTC strings that mapRow builds from this instant.
     */
    private final Instant createdAt;

    // ---- pre-formatted for templates ----
    private final String eventTypeBadge;
    /**
     * mapRow passes the same "yyyy-MM-dd HH:mm:ss" UTC string to both this field and
     * createdAtFull.
     */
    private final String createdAtLabel;
    private final String createdAtFull;
    /**
     * Holds the first eight characters of hash followed by "…", the whole value when shorter, or
     * "—" when null; prevHashShort follows the same rule for previousHash.
     */
    private final String hashShort;
    private final String prevHashShort;
    private final String summaryDetail;   // human-readable "what happened"
    private final String macLabel;        // translated MAC label, or null if not mapped

    /**
     * Takes 25 positional parameters, many of them adjacent Strings, so swapping two still
     * compiles; keep the order in step with the call in mapRow.
     */
    public AuditView(String id, String instanceId, String macAddress, long sequenceNum,
                     String grantId, String eventType, String resourceType,
                     Long resourceAmount, String userId, String detail,
                     String jobName, String jobId, String stepName, String regionName,
                     String transactionId,
                     String previousHash, String hash, Instant createdAt,
                     String eventTypeBadge, String createdAtLabel, String createdAtFull,
                     String hashShort, String prevHashShort,
                     String summaryDetail, String macLabel) {
        this.id               = id;
        this.instanceId       = instanceId;
        this.macAddress       = macAddress;
        this.sequenceNum      = sequenceNum;
        this.grantId          = grantId;
        this.eventType        = eventType;
        this.resourceType     = resourceType;
        this.resourceAmount   = resourceAmount;
        this.userId           = userId;
        this.detail           = detail;
        this.jobName          = jobName;
        this.jobId            = jobId;
        this.stepName         = stepName;
        this.regionName       = regionName;
        this.transactionId    = transactionId;
        this.previousHash     = previousHash;
        this.hash             = hash;
        this.createdAt        = createdAt;
        this.eventTypeBadge   = eventTypeBadge;
        this.createdAtLabel   = createdAtLabel;
        this.createdAtFull    = createdAtFull;
        this.hashShort        = hashShort;
        this.prevHashShort    = prevHashShort;
        this.summaryDetail    = summaryDetail;
        this.macLabel         = macLabel;
    }

    /**
     * The getters follow JavaBean naming, so property-style access such as hashShort or
     * summaryDetail resolves to these methods.
     */
    public String getId()               { return id; }
    public String getInstanceId()       { return instanceId; }
    public String getMacAddress()       { return macAddress; }
    public long   getSequenceNum()      { return sequenceNum; }
    public String getGrantId()          { return grantId; }
    public String getEventType()        { return eventType; }
    public String getResourceType()     { return resourceType; }
    public Long   getResourceAmount()   { return resourceAmount; }
    public String getUserId()           { return userId; }
    public String getDetail()           { return detail; }
    public String getJobName()          { return jobName; }
    public String getJobId()            { return jobId; }
    public String getStepName()         { return stepName; }
    public String getRegionName()       { return regionName; }
    public String getTransactionId()    { return transactionId; }
    public String getPreviousHash()     { return previousHash; }
    public String getHash()             { return hash; }
    public Instant getCreatedAt()       { return createdAt; }

    public String getEventTypeBadge()   { return eventTypeBadge; }
    public String getCreatedAtLabel()   { return createdAtLabel; }
    public String getCreatedAtFull()    { return createdAtFull; }
    public String getHashShort()        { return hashShort; }
    public String getPrevHashShort()    { return prevHashShort; }
    public String getSummaryDetail()    { return summaryDetail; }
    public String getMacLabel()         { return macLabel; }
}
