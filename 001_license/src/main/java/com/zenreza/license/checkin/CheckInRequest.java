/*
 * Holds the data for one check-in call and turns it into the request body. Callers fill the nested
 * Builder, whose setters only store values; build() passes the builder to the private constructor,
 * which checks the required fields and copies the MAC list. toJson renders everything except the
 * check-in username and password. Those two travel only through their getters, which CheckInClient
 * reads to build a per-request Basic auth header. The class has no setters, so a built request
 * never changes.
 */
package com.zenreza.license.checkin;

import com.zenreza.license.audit.AuditChainStatus;
import com.zenreza.license.util.Json;

import java.util.List;
import java.util.Objects;

/**
 * Request to send to the Heirloom Central Grant Server for periodic check-in.
 *
 * Contains instance identification, hardware fingerprint, usage statistics,
 * audit chain status, and the raw JWT for verification.
 */
public class CheckInRequest {

    private final String grantId;
    private final String tenant;
    private final String product;
    private final String edition;
    private final String instanceId;
    private final List<String> macAddresses;
    private final int physicalCores;
    private final int logicalProcessors;
    private final long transactionCount;
    private final long quotaExceededCount;
    private final AuditChainStatus auditChainStatus;
    private final String rawJwt;
    private final String checkinUsername;
    private final String checkinPassword;

    /**
     * Grant ID, tenant, product, edition, instance ID, MAC list and raw JWT must be non-null, or a
     * NullPointerException names the missing field. Core counts, usage counters and credentials
     * may stay unset.
     */
    private CheckInRequest(Builder builder) {
        this.grantId = Objects.requireNonNull(builder.grantId, "Grant ID is required");
        this.tenant = Objects.requireNonNull(builder.tenant, "Tenant is required");
        this.product = Objects.requireNonNull(builder.product, "Product is required");
        this.edition = Objects.requireNonNull(builder.edition, "Edition is required");
        this.instanceId = Objects.requireNonNull(builder.instanceId, "Instance ID is required");
        // List.copyOf rejects null elements as well as a null list. It also detaches the request
        // from the builder's list, so later edits to that list do not reach an already built
        // request.
        this.macAddresses = List.copyOf(Objects.requireNonNull(builder.macAddresses, "MAC addresses are required"));
        // Unset numeric fields stay at the Java default of 0. There is no range check, so negative
        // counts are accepted and serialized as given.
        this.physicalCores = builder.physicalCores;
        this.logicalProcessors = builder.logicalProcessors;
        this.transactionCount = builder.transactionCount;
        this.quotaExceededCount = builder.quotaExceededCount;
        // Never null here, because the builder starts at NOT_CHECKED and its setter replaces null
        // with NOT_CHECKED. toJson depends on this when it calls name().
        this.auditChainStatus = builder.auditChainStatus;
        this.rawJwt = Objects.requireNonNull(builder.rawJwt, "Raw JWT is required");
        // Optional. When the username is null or blank, CheckInClient ignores both values and uses
        // the client-wide header, or sends none.
        this.checkinUsername = builder.checkinUsername;
        this.checkinPassword = builder.checkinPassword;
    }

    public String getGrantId() {
        return grantId;
    }

    public String getTenant() {
        return tenant;
    }

    public String getProduct() {
        return product;
    }

    public String getEdition() {
        return edition;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public List<String> getMacAddresses() {
        return macAddresses;
    }

    public int getPhysicalCores() {
        return physicalCores;
    }

    public int getLogicalProcessors() {
        return logicalProcessors;
    }

    public long getTransactionCount() {
        return transactionCount;
    }

    public long getQuotaExceededCount() {
        return quotaExceededCount;
    }

    public AuditChainStatus getAuditChainStatus() {
        return auditChainStatus;
    }

    public String getRawJwt() {
        return rawJwt;
    }

    public String getCheckinUsername() {
        return checkinUsername;
    }

    public String getCheckinPassword() {
        return checkinPassword;
    }

    /**
     * Serialize this request to JSON for HTTP transmission.
     */
    public String toJson() {
        // Numeric fields go in as bare digit text from String.valueOf, for example 8 physical
        // cores becomes "8", while the text fields and the audit status name go through Json.str.
        // Credentials are not part of the body.
        return Json.object(
                "grantId", Json.str(grantId),
                "tenant", Json.str(tenant),
                "product", Json.str(product),
                "edition", Json.str(edition),
                "instanceId", Json.str(instanceId),
                "macAddresses", Json.array(macAddresses),
                "physicalCores", String.valueOf(physicalCores),
                "logicalProcessors", String.valueOf(logicalProcessors),
                "transactionCount", String.valueOf(transactionCount),
                "quotaExceededCount", String.valueOf(quotaExceededCount),
                "auditChainStatus", Json.str(auditChainStatus.name()),
                "rawJwt", Json.str(rawJwt)
        );
    }

    /**
     * Builder for CheckInRequest.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String grantId;
        private String tenant;
        private String product;
        private String edition;
        private String instanceId;
        private List<String> macAddresses;
        private int physicalCores;
        private int logicalProcessors;
        private long transactionCount;
        private long quotaExceededCount;
        /**
         * Default used when the caller never sets a status, so requests built without audit data
         * still report one.
         */
        private AuditChainStatus auditChainStatus = AuditChainStatus.NOT_CHECKED;
        private String rawJwt;
        private String checkinUsername;
        private String checkinPassword;

        public Builder grantId(String grantId) {
            this.grantId = grantId;
            return this;
        }

        public Builder tenant(String tenant) {
            this.tenant = tenant;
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

        public Builder instanceId(String instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        public Builder macAddresses(List<String> macAddresses) {
            this.macAddresses = macAddresses;
            return this;
        }

        public Builder physicalCores(int physicalCores) {
            this.physicalCores = physicalCores;
            return this;
        }

        public Builder logicalProcessors(int logicalProcessors) {
            this.logicalProcessors = logicalProcessors;
            return this;
        }

        public Builder transactionCount(long transactionCount) {
            this.transactionCount = transactionCount;
            return this;
        }

        public Builder quotaExceededCount(long quotaExceededCount) {
            this.quotaExceededCount = quotaExceededCount;
            return this;
        }

        public Builder auditChainStatus(AuditChainStatus auditChainStatus) {
            // Passing null resets the status to NOT_CHECKED instead of clearing it, which keeps
            // the non-null guarantee the constructor relies on.
            this.auditChainStatus = auditChainStatus != null ? auditChainStatus : AuditChainStatus.NOT_CHECKED;
            return this;
        }

        public Builder rawJwt(String rawJwt) {
            this.rawJwt = rawJwt;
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
         * Each call creates a new request from the builder's current values, so one builder can
         * produce several requests. A missing required field surfaces here as a
         * NullPointerException.
         */
        public CheckInRequest build() {
            return new CheckInRequest(this);
        }
    }

    @Override
    public String toString() {
        // Prints only identity fields, the MAC count and the physical core count. The JWT,
        // credentials, MAC values and usage counters are left out of log output.
        return "CheckInRequest{" +
                "grantId='" + grantId + '\'' +
                ", tenant='" + tenant + '\'' +
                ", product='" + product + '\'' +
                ", edition='" + edition + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", macCount=" + macAddresses.size() +
                ", physicalCores=" + physicalCores +
                '}';
    }
}
