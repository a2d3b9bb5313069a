/*
 * Runs the CLI's audit-verify in a child JVM against a chain written by SignedAuditService for
 * instance-1. It first expects exit 0 and three verified events. It then changes one column of the
 * second event directly in SQL and expects exit 4 and a report naming sequence 2.
 */
package com.zenreza.license.cli;

import com.zenreza.license.audit.AuditConfig;
import com.zenreza.license.audit.AuditEvent;
import com.zenreza.license.audit.SignedAuditService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuditVerifyTest {

    @TempDir
    Path dir;

    @Test
    void auditVerifyPassesTheLibrarysChainAndReportsAnAlteredRow() throws Exception {
        String url = Cli.h2Url(dir.resolve("license"));
        SchemaManager.createSchema(url, "sa", "");
        // The service is closed before the CLI reads the table, and the assertion below needs all
        // three events stored by then.
        try (SignedAuditService audit = SignedAuditService.create(
                AuditConfig.builder().jdbcUrl(url).username("sa").build(), "instance-1")) {
            audit.log(AuditEvent.licenseChecked());
            audit.log(AuditEvent.poolAllocated("grant-pool", "pool-1", 2));
            audit.log(AuditEvent.poolReleased("grant-pool", "pool-1", 2));
        }

        Cli.Result intact = Cli.run(dir, "audit-verify", "--url", url, "-u", "sa");
        assertEquals(0, intact.exit(), intact.out());
        assertTrue(intact.out().contains("3 event(s) verified, chain intact"), intact.out());

        // The row is updated without being signed again, so its stored content no longer matches
        // the chain.
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             PreparedStatement ps = c.prepareStatement(
                     "UPDATE audit_log SET resource_amount = ? WHERE instance_id = ? AND sequence_num = ?")) {
            ps.setLong(1, 64);
            ps.setString(2, "instance-1");
            ps.setLong(3, 2);
            assertEquals(1, ps.executeUpdate());
        }
        Cli.Result altered = Cli.run(dir, "audit-verify", "--url", url, "-u", "sa");
        // In this test, exit code 4 is what the tool returns when it finds a tampered row.
        assertEquals(4, altered.exit(), altered.out());
        assertTrue(altered.out().contains("tampered entry at seq 2"), altered.out());
    }
}
