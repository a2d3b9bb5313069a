package com.zenreza.license;

import com.zenreza.license.audit.AuditVerifier;
import com.zenreza.license.audit.VerificationResult;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.jwt.GrantLoader;
import com.zenreza.license.jwt.GrantSigner;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.KeyStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import static com.zenreza.license.LicenseClientJobsTest.MAC;
import static com.zenreza.license.LicenseClientJobsTest.OTHER_MAC;
import static com.zenreza.license.LicenseClientJobsTest.trial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the client's jobs rest on. */
class LicenseRulesTest {

    private static void assertCode(LicenseException.ErrorCode code, Executable load) {
        assertEquals(code, assertThrows(LicenseException.class, load).getErrorCode());
    }

    private static LicenseClient clientOn(String jwt) throws Exception {
        TestDb db = new TestDb();
        db.store(jwt);
        return db.client(GrantType.RUNTIME).build();
    }

    @Test
    void verificationRefusesABadSignatureAnUnknownKeyAndAnExpiredGrant() {
        GrantLoader loader = new GrantLoader(new KeyStore(TestGrants.keyDir()));
        String jwt = trial("signed").quota("cores", 8).sign();
        String[] part = jwt.split("\\.");
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String otherTenant = new String(Base64.getUrlDecoder().decode(part[1]), StandardCharsets.UTF_8)
                .replace("\"acme\"", "\"other\"");
        String unknownKid = "{\"kid\":\"unknown-kid\",\"alg\":\"ES256\"}";

        assertEquals("signed", loader.load(jwt).getId());
        assertCode(LicenseException.ErrorCode.INVALID_SIGNATURE, () -> loader.load(
                part[0] + "." + base64.encodeToString(otherTenant.getBytes(StandardCharsets.UTF_8)) + "." + part[2]));
        assertCode(LicenseException.ErrorCode.KEY_NOT_FOUND, () -> loader.load(
                base64.encodeToString(unknownKid.getBytes(StandardCharsets.UTF_8)) + "." + part[1] + "." + part[2]));
        assertCode(LicenseException.ErrorCode.EXPIRED_GRANT, () -> loader.load(
                trial("expired").quota("cores", 8).expiresAt(Instant.now().minusSeconds(60)).sign()));
    }

    @Test
    void anExpiredGrantIsRejectedUnlessADeveloperGrantIsInItsGracePeriod() throws Exception {
        Instant hourAgo = Instant.now().minusSeconds(3600);
        GrantSigner.Builder developer = TestGrants.newGrant().tenant("acme").product("etl").edition("developer")
                .boundInstance(MAC, 8).expiresAt(hourAgo);
        try (LicenseClient client = clientOn(developer.id("in-grace").gracePeriodDays(7).sign())) {
            assertTrue(client.check().isDegraded());
        }
        try (LicenseClient client = clientOn(developer.id("past-grace").gracePeriodSeconds(60).sign())) {
            assertTrue(assertThrows(LicenseRejectedException.class, client::check).getMessage()
                    .startsWith("License expired on"));
        }
        try (LicenseClient client = clientOn(trial("trial-grace").boundInstance(MAC, 8).expiresAt(hourAgo)
                .gracePeriodDays(7).sign())) {
            assertThrows(LicenseRejectedException.class, client::check);
        }
    }

    @Test
    void aBoundGrantMatchesThisMacInAnyWritingAndCheckPermissionRefusesAnotherMac() throws Exception {
        try (LicenseClient client = clientOn(trial("colons").boundInstance(MAC.toLowerCase().replace('-', ':'), 8).sign())) {
            assertTrue(client.check().isValid());
        }
        try (LicenseClient client = clientOn(trial("other-mac").boundInstance(OTHER_MAC, 8).sign())) {
            assertEquals("This machine's MAC address is not licensed",
                    assertThrows(LicenseRejectedException.class, client::checkPermission).getMessage());
        }
    }

    @Test
    void aFixedMacIsAlsoTheCachedPrimaryMac() {
        assertEquals("02-00-00-00-00-0D", HardwareInfo.withFixedMac("02:00:00:00:00:0d").getPrimaryMacCached().getAddress());
    }

    @Test
    void aPoolAdmitsWhileUsageIsWithinQuotaAndProductionRunsOverWithAnAuditEntry() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("quota").quota("cores", 4).sign());
        try (LicenseClient whole = db.client(GrantType.RUNTIME).trialMacOverride("02-00-00-00-00-0A").build();
             LicenseClient atQuota = db.client(GrantType.RUNTIME).trialMacOverride("02-00-00-00-00-0B").cores(1).build();
             LicenseClient overQuota = db.client(GrantType.RUNTIME).trialMacOverride("02-00-00-00-00-0C").cores(1).build()) {
            assertTrue(whole.check().isValid());
            assertTrue(atQuota.check().isValid());
            assertThrows(LicenseRejectedException.class, overQuota::check);
        }

        TestDb production = new TestDb();
        production.store(TestGrants.newGrant().id("quota-production").tenant("acme").product("etl")
                .edition("production").quota("cores", 4).sign());
        try (LicenseClient client = production.client(GrantType.RUNTIME).cores(6).build()) {
            assertTrue(client.check().isValid());
        }
        assertEquals("1", production.query("SELECT COUNT(*) FROM audit_log WHERE event_type = ? AND grant_id = ?",
                "QUOTA_EXCEEDED", "quota-production"));
    }

    @Test
    void auditVerificationFindsADeletedEntryAndAnAlteredOne() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("chain").type(GrantType.HSORT).quota("cores", 8).sign());
        try (LicenseClient client = db.client(GrantType.HSORT).instanceLabel("batch-1").build()) {
            for (String job : List.of("A", "B", "C")) {
                client.hsort().jobStarted(job, "1");
                client.hsort().jobCompleted(job, "1");
            }
        }
        AuditVerifier verifier = new AuditVerifier(db.url, "sa", "");
        assertTrue(verifier.verify("batch-1:HSORT").isIntact());

        db.update("DELETE FROM audit_log WHERE sequence_num = ?", 2);
        VerificationResult gap = verifier.verify("batch-1:HSORT");
        assertEquals(1, gap.getGapCount());
        assertEquals(0, gap.getTamperedCount());

        db.update("UPDATE audit_log SET job_id = ? WHERE sequence_num = ?", "2", 5);
        VerificationResult altered = verifier.verify("batch-1:HSORT");
        assertEquals(1, altered.getTamperedCount());
        assertEquals(1, altered.getGapCount());
    }
}
