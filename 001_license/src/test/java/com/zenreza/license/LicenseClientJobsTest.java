package com.zenreza.license;

import com.sun.net.httpserver.HttpServer;
import com.zenreza.license.audit.AuditVerifier;
import com.zenreza.license.audit.VerificationResult;
import com.zenreza.license.db.LicenseDataSource;
import com.zenreza.license.enforcement.AllocationRepository;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.jwt.GrantSigner;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.MeteringType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job of {@link LicenseClient}, run through the client as a caller builds it. */
class LicenseClientJobsTest {

    static final String MAC = new HardwareInfo().getPrimaryMac().getAddress();
    static final String OTHER_MAC = "02-AA-00-00-00-09";

    static GrantSigner.Builder trial(String id) {
        return TestGrants.newGrant().id(id).tenant("acme").product("etl").edition("trial");
    }

    @Test
    void checkPassesABoundGrantForThisMachineAndRejectsOneForAnother() throws Exception {
        TestDb here = new TestDb();
        here.store(trial("bound-here").boundInstance(MAC, 8).sign());
        try (LicenseClient client = here.client(GrantType.RUNTIME).build()) {
            LicenseResult result = client.check();
            assertTrue(result.isValid());
            assertEquals(8, result.getLicensedCores());
        }
        TestDb elsewhere = new TestDb();
        elsewhere.store(trial("bound-elsewhere").boundInstance(OTHER_MAC, 8).sign());
        try (LicenseClient client = elsewhere.client(GrantType.RUNTIME).build()) {
            LicenseRejectedException e = assertThrows(LicenseRejectedException.class, client::check);
            assertEquals("This machine's MAC address is not licensed", e.getMessage());
        }
    }

    @Test
    void checkAllocatesFromAPoolAndASecondClientFindsItOverQuota() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("pool").quota("cores", 4).sign());
        // Two clients in one JVM share an instance id; a trial MAC override gives each its own, as
        // two machines have. A new slot is refused once usage is above the quota, so the first
        // client's 6 of 4 cores go in and the second finds the pool over quota.
        try (LicenseClient first = db.client(GrantType.RUNTIME).trialMacOverride("02-00-00-00-00-0A").cores(6).build();
             LicenseClient second = db.client(GrantType.RUNTIME).trialMacOverride("02-00-00-00-00-0B").build()) {
            assertTrue(first.check().isValid());
            assertEquals("6", db.query("SELECT SUM(resource_amount) FROM allocations"));
            LicenseRejectedException e = assertThrows(LicenseRejectedException.class, second::check);
            assertEquals("Pool quota exceeded: core pool is at capacity (limit 4)", e.getMessage());
        }
        assertEquals("0", db.query("SELECT COUNT(*) FROM allocations"));
    }

    @Test
    void checkPermissionValidatesThePoolGrantWithoutAllocating() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("permission").quota("cores", 8).sign());
        try (LicenseClient client = db.client(GrantType.RUNTIME).build()) {
            LicenseResult result = client.checkPermission();
            assertTrue(result.isValid());
            assertEquals("permission", result.getGrant().orElseThrow().getId());
        }
        assertEquals("0", db.query("SELECT COUNT(*) FROM allocations"));
    }

    @Test
    void programStartedAndCompletedTakeAndGiveBackASeatInTheAllocationModel() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("programs").quota("cores", 8).sign());
        try (LicenseClient client = db.client(GrantType.RUNTIME).build()) {
            client.runtime().programStarted("XTREME");
            assertEquals("1", db.query("SELECT COUNT(*) FROM allocations WHERE instance_id LIKE ?", "%-pgm-%"));
            client.runtime().programCompleted("XTREME");
            assertEquals("0", db.query("SELECT COUNT(*) FROM allocations"));
        }
    }

    @Test
    void programStartedAndCompletedLogTransactionsInTheTransactionModel() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("transactions").meteringType(MeteringType.TRANSACTIONS).quota("transactions", 100).sign());
        try (LicenseClient client = db.client(GrantType.RUNTIME).runtimeResource(WorkloadResource.TRANSACTION).build()) {
            client.runtime().programStarted("XTREME");
            client.runtime().programCompleted("XTREME");
        }
        assertEquals("2", db.query("SELECT COUNT(*) FROM audit_log WHERE event_type = ? AND job_name = ? AND grant_id = ?",
                "TRANSACTION_EXECUTED", "XTREME", "transactions"));
        assertEquals("0", db.query("SELECT COUNT(*) FROM allocations"));
    }

    @Test
    void hsortJobsWriteAnIntactAuditChain() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("hsort").type(GrantType.HSORT).quota("cores", 8).sign());
        try (LicenseClient client = db.client(GrantType.HSORT).build()) {
            client.hsort().jobStarted("NIGHTLY", "J42");
            client.hsort().jobCompleted("NIGHTLY", "J42");
        }
        assertEquals("2", db.query("SELECT COUNT(*) FROM audit_log WHERE grant_id = ? AND job_name = ? AND job_id = ?",
                "hsort", "NIGHTLY", "J42"));
        assertTrue(new AuditVerifier(db.url, "sa", "").verifyAll().values().stream()
                .allMatch(VerificationResult::isIntact));
    }

    @Test
    void cleanExpiredAllocationsReclaimsALapsedLease() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("clean").quota("cores", 8).sign());
        try (LicenseClient client = db.client(GrantType.RUNTIME).build()) {
            client.check();
            new AllocationRepository(db.url, "sa", "", 300).checkout("clean", "lapsed", 2, 8, Duration.ZERO);
            assertEquals(List.of(new AllocationRepository.ExpiredAllocation("lapsed", 2)),
                    client.cleanExpiredAllocations());
            assertEquals("1", db.query("SELECT COUNT(*) FROM allocations"));
        }
    }

    @Test
    void releaseAllocationByProcessIdFreesThisProcessSeat() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("by-pid").quota("cores", 8).sign());
        try (LicenseClient client = db.client(GrantType.RUNTIME).build()) {
            client.check();
            List<AllocationRepository.ExpiredAllocation> released =
                    client.releaseAllocationByProcessId(ProcessHandle.current().pid());
            assertEquals(1, released.size());
            assertEquals(8, released.get(0).cores());
            assertEquals("0", db.query("SELECT COUNT(*) FROM allocations"));
        }
    }

    @Test
    void fromPropertiesTakesTheDatabaseEditionAndCoresFromLicenseProperties(@TempDir Path dir) throws Exception {
        TestDb db = new TestDb("jdbc:h2:file:" + dir.resolve("db/lic") + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE");
        db.store(trial("props").quota("cores", 8).sign());
        Path file = dir.resolve("license.properties");
        Files.writeString(file, "license.h2.db = " + dir.resolve("db/lic.mv.db") + "\nlicense.type = trial\nlicense.cores = 3\n");
        String home = System.getProperty("user.home");
        System.setProperty("heirloom.licenseproperties", file.toString());
        System.setProperty("user.home", dir.toString());
        try (LicenseClient client = LicenseClient.builder().grantType(GrantType.RUNTIME)
                .verifyingKeyDir(TestGrants.keyDir()).fromProperties().build()) {
            assertTrue(client.check().isValid());
            assertEquals("3", db.query("SELECT resource_amount FROM allocations"));
        } finally {
            System.clearProperty("heirloom.licenseproperties");
            System.setProperty("user.home", home);
        }
    }

    @Test
    void demoModeMetersATrialPoolGrantUnderTheDemoMac() throws Exception {
        TestDb db = new TestDb();
        db.store(trial("demo").quota("cores", 8).sign());
        try (LicenseClient client = db.client(GrantType.RUNTIME).demoMode().build()) {
            assertTrue(client.check().isValid());
            assertEquals(HardwareInfo.generateDummyMac(), db.query("SELECT mac_address FROM allocations"));
        }
    }

    @Test
    void forceCheckInReachesTheServerAndItsRefusalRevokesATrialGrant() throws Exception {
        try (Refusing server = new Refusing()) {
            TestDb db = new TestDb();
            db.store(trial("checkin").boundInstance(MAC, 8).online(true).sign());
            try (LicenseClient client = db.client(GrantType.RUNTIME).checkInUrl(server.url() + "/api/checkin").build()) {
                LicenseRejectedException e = assertThrows(LicenseRejectedException.class, client::forceCheckIn);
                assertEquals("License revoked: License check-in rejected: HTTP 403", e.getMessage());
            }
            assertEquals(List.of("POST /api/checkin"), server.requests);
        }
    }

    @Test
    void enableRenewalChecksInANearExpiryOnlineGrantAndRecordsTheAnswer() throws Exception {
        try (Refusing server = new Refusing()) {
            TestDb db = new TestDb();
            db.store(trial("renew").boundInstance(MAC, 8).online(true).expiresInDays(10).sign());
            try (LicenseClient client = db.client(GrantType.RUNTIME).enableRenewal()
                    .checkInUrl(server.url() + "/api/checkin").build()) {
                assertTrue(client.check().isValid());
                // The first renewal poll runs at once on its own thread; an answer other than a
                // network error is recorded as a renewal.
                Optional<Instant> renewed = Optional.empty();
                for (int i = 0; i < 100 && renewed.isEmpty(); i++) {
                    Thread.sleep(50);
                    renewed = client.getGrantRepository().getLastRenewedAt("renew");
                }
                assertTrue(renewed.isPresent());
            }
            assertEquals(List.of("POST /api/checkin"), server.requests);
        }
    }

    @Test
    void activateSendsTheTokenToTheServerAndReportsItsRefusal() throws Exception {
        try (Refusing server = new Refusing()) {
            TestDb db = new TestDb();
            // activate(type, token) reads the server URL from an environment variable, which a
            // test cannot set, and hands it to bootstrap, called here with the stand-in's URL.
            LicenseActivationException e = assertThrows(LicenseActivationException.class, () ->
                    LicenseClient.bootstrap(new LicenseDataSource(db.url, "sa", ""), "token-7",
                            server.url(), GrantType.RUNTIME));
            assertTrue(e.getMessage().startsWith("Activation failed: HTTP 403"), e.getMessage());
            assertEquals(List.of("POST /api/developer/activate"), server.requests);
            assertEquals("0", db.query("SELECT COUNT(*) FROM grants"));
        }
    }

    @Test
    void poolServerUrlAllocatesThroughTheServerAndFailsOnItsRefusal() throws Exception {
        try (Refusing server = new Refusing()) {
            TestDb db = new TestDb();
            db.store(trial("remote-pool").quota("cores", 8).sign());
            try (LicenseClient client = db.client(GrantType.RUNTIME).poolServerUrl(server.url()).build()) {
                LicenseAllocationException e = assertThrows(LicenseAllocationException.class, client::check);
                assertEquals("Pool server allocation failed: Unauthorized: HTTP 403", e.getMessage());
            }
            assertEquals(List.of("POST /allocate"), server.requests);
            assertEquals("0", db.query("SELECT COUNT(*) FROM allocations"));
        }
    }

    /** Refuses every request with 403 and {@code {"error":...}}, as the licence-server stand-in does. */
    static final class Refusing implements AutoCloseable {
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        Refusing() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                exchange.getRequestBody().readAllBytes();
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                byte[] body = "{\"error\":\"refused by the stand-in\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(403, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
