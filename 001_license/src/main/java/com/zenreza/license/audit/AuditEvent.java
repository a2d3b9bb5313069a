package com.zenreza.license.audit;

import com.zenreza.license.jwt.GrantType;

import java.time.Duration;
import java.time.Instant;

/**
 * An audit event recording a lifecycle action on an allocation.
 *
 * <p>
 * Factory methods construct events for:
 * <ul>
 * <li>{@link #poolAllocated} — allocation record
 * <li>{@link #poolReleased} — normal checkin release
 * <li>{@link #poolForceReleased} — forced release
 * <li>{@link #poolQuotaExceeded} — demand exceeding entitlement
 * <li>{@link #grantExpired} — grant reached expiry date
 * </ul>
 */
public class AuditEvent {

    private final AuditEventType eventType;
    private final String resourceType;
    private final Long resourceAmount;
    private final String detail;

    /**
     * Package-private and never set by the factories: these stay null or 0 until assigned
     * elsewhere in this package.
     */
    String user;
    private String grantId;
    String instanceId;
    String macAddress;
    GrantType grantType;
    long sequenceNum;
    String previousHash;
    String hash;
    Instant createdAt;

    /**
     * Set once the event has been logged. Once true, grantId and createdAt can
     * no longer be changed.
     */
    private boolean logged;

    /**
     * Factories pass a null grantId here and set it through setGrantId, so the logged-state guard
     * applies to it.
     */
    protected AuditEvent(AuditEventType eventType, String grantId, String resourceType,
            Long resourceAmount, String user, String detail) {
        this.eventType = eventType;
        this.grantId = grantId;
        this.resourceType = resourceType;
        this.resourceAmount = resourceAmount;
        this.user = user;
        this.detail = detail;
    }

    /**
     * Grant has passed its expiry date. The resource amount holds the days past
     * expiry.
     */
    public static AuditEvent grantExpired(long daysPastExpiry) {
        // The grant id and user stay null; the amount is a day count, not cores.
        return new AuditEvent(AuditEventType.EXPIRED, null,
                "days_past_expiry", daysPastExpiry, null, null);
    }

    public static AuditEvent licenseChecked() {
        return new AuditEvent(AuditEventType.LICENSE_CHECKED, null, null, null, null, null);
    }

    /**
     * The license check was denied. The reason is captured in detail.
     */
    public static AuditEvent notLicensed(String reason) {
        return new AuditEvent(AuditEventType.NOT_LICENSED, null, null, null, null, reason);
    }

    /**
     * Pool allocated — allocation record.
     */
    public static AuditEvent poolAllocated(String grantId, String poolInstanceId, long cores) {
        // The pool instance id is stored as the detail text.
        AuditEvent e = new AuditEvent(AuditEventType.ALLOCATED, null,
                "cores", cores, null, poolInstanceId);
        e.setGrantId(grantId);
        return e;
    }

    /**
     * Pool released normally via checkin. User defaults to null.
     */
    public static AuditEvent poolReleased(String grantId, String poolInstanceId, long cores) {
        return poolReleased(grantId, poolInstanceId, cores, null);
    }

    /**
     * Pool released normally via checkin, with user identity.
     */
    public static AuditEvent poolReleased(String grantId, String poolInstanceId, long cores,
            String user) {
        AuditEvent e = new AuditEvent(AuditEventType.RELEASED, null,
                "cores", cores, user, poolInstanceId);
        e.setGrantId(grantId);
        return e;
    }

    /**
     * Pool allocation force-released. Detail includes poolInstanceId and seconds
     * remaining on the lease at the time of release.
     */
    public static AuditEvent poolForceReleased(String grantId, String poolInstanceId,
            long cores, String user, Instant leaseExpires) {
        // Uses the clock at construction, not at logging. getSeconds floors, so a lease that
        // expired 2.5 s ago gives -3 and one 90.5 s ahead gives 90.
        long remainingSeconds = Duration.between(Instant.now(), leaseExpires).getSeconds();
        // For example "pool-7|remainingSeconds=90".
        String detail = poolInstanceId + "|remainingSeconds=" + remainingSeconds;
        AuditEvent e = new AuditEvent(AuditEventType.FORCE_RELEASED, null,
                "cores", cores, user, detail);
        e.setGrantId(grantId);
        return e;
    }

    /**
     * Demand exceeded entitlement. This event records the overage for the audit
     * trail.
     *
     * @param grantId         the grant's identifier; may be null
     * @param type            which quota was exceeded
     * @param requestedCores  cores requested
     * @param availableCores  cores available at time of request
     */
    public static AuditEvent poolQuotaExceeded(String grantId, GrantType type,
            long requestedCores, long availableCores) {
        // For example "Hsort tried to allocate 8 cores but only 4 were available". The amount
        // holds the requested cores, not the shortfall.
        String detail = capitalize(type) + " tried to allocate "
                + requestedCores + " cores but only " + availableCores + " were available";
        AuditEvent e = new AuditEvent(AuditEventType.QUOTA_EXCEEDED, null,
                "cores", requestedCores, null, detail);
        e.setGrantId(grantId);
        return e;
    }

    private static String capitalize(GrantType type) {
        // Turns RUNTIME into "Runtime". A null type throws NullPointerException.
        String name = type.name();
        return name.charAt(0) + name.substring(1).toLowerCase();
    }

    /**
     * Sets the grantId. Ignored once the event has been logged.
     */
    public void setGrantId(String grantId) {
        // A late change is silently dropped, not reported as an error.
        if (logged)
            return;
        this.grantId = grantId;
    }

    /**
     * Overrides the event timestamp. Must be called <em>before</em> the event is
     * logged — ignored once logged.
     */
    public void setCreatedAt(Instant t) {
        if (logged)
            return;
        this.createdAt = t;
    }

    /**
     * Marks this event as logged. Returns {@code false} if the event was already
     * marked.
     */
    boolean markLogged() {
        // A false result lets a caller detect the same event being submitted twice.
        if (logged)
            return false;
        this.logged = true;
        return true;
    }

    public AuditEventType getEventType() {
        return eventType;
    }

    public String getGrantId() {
        return grantId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public Long getResourceAmount() {
        return resourceAmount;
    }

    public String getUser() {
        return user;
    }

    public String getDetail() {
        return detail;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public GrantType getGrantType() {
        return grantType;
    }

    public long getSequenceNum() {
        return sequenceNum;
    }

    public String getPreviousHash() {
        return previousHash;
    }

    public String getHash() {
        return hash;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    /**
     * Subclass hook — returns event-type-specific fields to include in the hash.
     * Default: empty contribution.
     */
    protected String typeSpecificHashContent() {
        // AuditVerifier rebuilds this string from row columns. An override that produces anything
        // else makes verification report every such row as tampered.
        return "";
    }

    /** Job name, if this event carries one. Null by default. */
    public String getJobName() {
        // These defaults are bound as columns by AuditRepository.batchInsert, so base events store
        // NULL job, step, region and transaction fields.
        return null;
    }

    /** Job id, if this event carries one. Null by default. */
    public String getJobId() {
        return null;
    }

    /** Step name, if this event carries one. Null by default. */
    public String getStepName() {
        return null;
    }

    /** Region name, if this event carries one. Null by default. */
    public String getRegionName() {
        return null;
    }

    /** Transaction id, if this event carries one. Null by default. */
    public String getTransactionId() {
        return null;
    }

}
