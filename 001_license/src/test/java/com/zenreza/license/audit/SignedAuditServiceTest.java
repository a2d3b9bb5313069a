/*
 * Checks that a signed audit chain still verifies after a batch insert fails and another event is
 * logged while that failed flush is running. A first service writes two events, so instance i-1
 * has a stored chain head. A second service is then built on a repository whose first insert logs
 * one more event from inside the flush and then throws. The stored rows are deleted before that
 * service logs, flushes and closes, and the verifier must then report the chain intact.
 */
package com.zenreza.license.audit;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SignedAuditServiceTest {

    @Test
    void eventsLoggedDuringAFailedFlushAreRestampedBehindTheBatch() throws Exception {
        // A random database name gives each run its own in-memory database, and DB_CLOSE_DELAY=-1
        // keeps it alive between the separate connections opened below.
        String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/sql/schema-h2.sql'");
        }
        // The two events written here give instance i-1 a chain in the table before the second
        // service is constructed.
        try (SignedAuditService earlier = new SignedAuditService(new AuditRepository(url, "sa", ""), "i-1", 60)) {
            earlier.log(AuditEvent.licenseChecked());
            earlier.log(AuditEvent.licenseChecked());
        }
        // The first insert fails, and an event is logged while that flush runs.
        AtomicReference<SignedAuditService> service = new AtomicReference<>();
        AuditRepository repository = new AuditRepository(url, "sa", "") {
            boolean failed;

            @Override
            void batchInsert(List<AuditEvent> events) throws SQLException {
                // The flag makes only the first call fail, and every later call goes to the real
                // insert. The nested log call runs while the service is still inside that flush.
                if (!failed) {
                    failed = true;
                    service.get().log(AuditEvent.licenseChecked());
                    throw new SQLException("connection reset");
                }
                super.batchInsert(events);
            }
        };
        service.set(new SignedAuditService(repository, "i-1", 60));
        // The stored chain is set back behind the head the service loaded, as by a restore.
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().execute("DELETE FROM audit_log");
        }
        service.get().log(AuditEvent.licenseChecked());
        service.get().flushNow();
        service.get().close();

        assertTrue(new AuditVerifier(url, "sa", "").verify("i-1").isIntact());
    }
}
