/*
 * Builds audit events for program runs. Both factories record TRANSACTION_EXECUTED with amount 1,
 * and only the program name is added to the hash input.
 */
package com.zenreza.license.audit;

public final class RuntimeAuditEvent extends AuditEvent {

    private final String programName;

    private RuntimeAuditEvent(AuditEventType eventType, String programName, String resourceType,
            long resourceAmount, String user) {
        super(eventType, null, resourceType, resourceAmount, user, null);
        this.programName = programName;
    }

    public static RuntimeAuditEvent programStarted(String programName, String resourceType, String user) {
        return new RuntimeAuditEvent(
                AuditEventType.TRANSACTION_EXECUTED, programName, resourceType, 1L, user);
    }

    public static RuntimeAuditEvent programCompleted(String programName, String resourceType, String user) {
        return new RuntimeAuditEvent(
                AuditEventType.TRANSACTION_EXECUTED, programName, resourceType, 1L, user);
    }

    @Override
    public String getJobName() { return programName; }

    @Override
    protected String typeSpecificHashContent() {
        // A null program name hashes as "|", exactly like an empty name.
        return "|" + (programName != null ? programName : "");
    }
}
