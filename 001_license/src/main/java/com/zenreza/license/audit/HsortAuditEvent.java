/*
 * Builds audit events for jobs and their steps. Every factory records TRANSACTION_EXECUTED with
 * resource type "job" and amount 1, and differs only in whether a step name is set. The job name,
 * job id and step name are added to the event's hash input, so changing any of them after logging
 * breaks the stored hash.
 */
package com.zenreza.license.audit;

public final class HsortAuditEvent extends AuditEvent {

    private final String jobName;
    private final String jobId;
    private final String stepName;

    private HsortAuditEvent(AuditEventType eventType, String resourceType, Long resourceAmount,
            String user, String jobName, String jobId, String stepName) {
        super(eventType, null, resourceType, resourceAmount, user, null);
        this.jobName = jobName;
        this.jobId = jobId;
        this.stepName = stepName;
    }

    /**
     * The overloads without a stepName leave it null, and it then hashes as an empty segment.
     */
    public static HsortAuditEvent jobStarted(String jobName, String jobId, String user) {
        return new HsortAuditEvent(AuditEventType.TRANSACTION_EXECUTED, "job", 1L, user, jobName, jobId, null);
    }

    public static HsortAuditEvent jobStarted(String jobName, String jobId, String stepName, String user) {
        return new HsortAuditEvent(AuditEventType.TRANSACTION_EXECUTED, "job", 1L, user, jobName, jobId, stepName);
    }

    public static HsortAuditEvent jobCompleted(String jobName, String jobId, String user) {
        return new HsortAuditEvent(AuditEventType.TRANSACTION_EXECUTED, "job", 1L, user, jobName, jobId, null);
    }

    public static HsortAuditEvent jobCompleted(String jobName, String jobId, String stepName, String user) {
        return new HsortAuditEvent(AuditEventType.TRANSACTION_EXECUTED, "job", 1L, user, jobName, jobId, stepName);
    }

    @Override
    public String getJobName() { return jobName; }

    @Override
    public String getJobId() { return jobId; }

    @Override
    public String getStepName() { return stepName; }

    @Override
    protected String typeSpecificHashContent() {
        // Each field gets its own leading separator, so jobName "J1", jobId null and stepName "S"
        // give "|J1||S". A null value and an empty string hash the same.
        return "|" + nullToEmpty(jobName)
             + "|" + nullToEmpty(jobId)
             + "|" + nullToEmpty(stepName);
    }

    private static String nullToEmpty(Object o) {
        return o == null ? "" : o.toString();
    }
}
