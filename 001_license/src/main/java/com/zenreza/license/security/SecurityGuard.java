/*
 * Runs runtime checks around license evaluation, each gated by a flag from SecurityConfig:
 * class-file hashing, a call-stack check against a fixed list of class names, clock-rollback
 * detection and a short random sleep. Failures go to handleViolation, which records them in a
 * per-thread Collector and throws LicenseException only in strict mode, so in lenient mode a
 * caller must read getViolations itself. runAllChecks runs only the time and delay checks; the
 * integrity and stack checks are called separately. computeSeal and verifySeal compare a string's
 * SHA-256 hex digest against an expected one.
 */
package com.zenreza.license.security;

import com.zenreza.license.LicenseException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

public class SecurityGuard {

    private static final Random RANDOM = new Random();
    /**
     * STARTUP_TIME is captured when the class initializes. lastCheckTime is a shared static, not
     * per-thread, and stays null until the first time check.
     */
    private static final long STARTUP_TIME = System.currentTimeMillis();
    private static Long lastCheckTime = null;

    /**
     * Each thread gets its own Collector. Violations recorded on one thread are not visible from
     * another and remain until clearViolations runs on that same thread.
     */
    private static final ThreadLocal<SecurityViolation.Collector> violationCollector =
            ThreadLocal.withInitial(SecurityViolation.Collector::new);

    public static SecurityViolation.Collector getViolations() {
        return violationCollector.get();
    }

    public static void clearViolations() {
        violationCollector.get().clear();
    }

    public static void verifyClassIntegrity(Class<?> clazz, SecurityConfig config) throws LicenseException {
        if (!config.isIntegrityChecksEnabled()) return;

        try {
            // Turns a class name such as com.x.Foo into the resource path com/x/Foo.class for the
            // class loader lookup.
            String className = clazz.getName().replace('.', '/') + ".class";
            try (var is = clazz.getClassLoader().getResourceAsStream(className)) {
                if (is == null) {
                    handleViolation(SecurityViolation.Type.CLASS_INTEGRITY_FAILED,
                        "Cannot verify class integrity: class not found", config);
                    return;
                }

                var digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                int bytesRead;

                // Streams the class bytes through the digest in 8 KB chunks, so a large class file
                // is never held in memory all at once.
                while ((bytesRead = is.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }

                byte[] hash = digest.digest();

                // Basic sanity check - hash should be 32 bytes for SHA-256
                if (hash.length != 32) {
                    handleViolation(SecurityViolation.Type.CLASS_INTEGRITY_FAILED,
                        "Class integrity check failed for " + clazz.getName(), config);
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // A read error or a missing SHA-256 provider is recorded as an integrity failure, not
            // passed up to the caller.
            handleViolation(SecurityViolation.Type.CLASS_INTEGRITY_FAILED,
                "Class integrity verification failed: " + e.getMessage(), config);
        }
    }

    private static final List<String> EXPECTED_CALLERS = List.of(
        "com.zenreza.license.LicenseClient",
        "com.zenreza.license.enforcement.BoundEnforcer",
        "com.zenreza.license.enforcement.PoolEnforcer",
        "com.zenreza.license.enforcement.ThinPoolEnforcer"
    );

    public static void validateCallStack(SecurityConfig config) throws LicenseException {
        if (!config.isStackValidationEnabled()) return;

        var stack = Thread.currentThread().getStackTrace();
        boolean validCaller = false;

        // Walks every frame of the current stack and passes if any frame's class name exactly
        // matches one of the four entries. A nested or lambda class such as LicenseClient$1 does
        // not match.
        for (var element : stack) {
            String className = element.getClassName();
            for (String expected : EXPECTED_CALLERS) {
                if (className.equals(expected)) {
                    validCaller = true;
                    break;
                }
            }
            if (validCaller) break;
        }

        if (!validCaller) {
            handleViolation(SecurityViolation.Type.INVALID_CALL_STACK,
                "No expected caller found in stack", config);
        }
    }

    private static final long TIME_ROLLBACK_TOLERANCE_MS = 30000;

    public static void checkTimeTampering(SecurityConfig config) throws LicenseException {
        if (!config.isTimeChecksEnabled()) return;

        long now = System.currentTimeMillis();

        // Example: with lastCheckTime 100000, a now of 75000 passes because the limit is 70000,
        // while a now of 60000 reports "Time went backwards: 40000ms".
        if (lastCheckTime != null && now < lastCheckTime - TIME_ROLLBACK_TOLERANCE_MS) {
            handleViolation(SecurityViolation.Type.TIME_MANIPULATION,
                "Time went backwards: " + (lastCheckTime - now) + "ms", config);
        }

        if (now < STARTUP_TIME - TIME_ROLLBACK_TOLERANCE_MS) {
            handleViolation(SecurityViolation.Type.TIME_MANIPULATION,
                "Time is before JVM startup", config);
        }

        // In lenient mode this runs even after a violation, so the next check compares against the
        // rolled-back time. In strict mode the throw skips it and the old value stays.
        lastCheckTime = now;
    }

    public static void randomDelay(SecurityConfig config) throws LicenseException {
        if (!config.isRandomDelaysEnabled()) return;

        try {
            // nextInt(40) gives 0 to 39, so the pause lasts 10 to 49 ms.
            int delayMs = 10 + RANDOM.nextInt(40);
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers further up. In lenient mode the sleep simply
            // ends early with no error.
            Thread.currentThread().interrupt();
            if (config.isStrictMode()) {
                throw new LicenseException(LicenseException.ErrorCode.SECURITY_VIOLATION,
                    "Interrupted during security check");
            }
        }
    }

    public static void runAllChecks(SecurityConfig config) throws LicenseException {
        checkTimeTampering(config);
        randomDelay(config);
    }

    private static void handleViolation(SecurityViolation.Type type, String details, SecurityConfig config)
            throws LicenseException {
        // Records the violation before deciding whether to throw, so it stays in the thread's
        // collector even when strict mode raises an exception.
        var violation = new SecurityViolation(type, details);
        violationCollector.get().add(violation);

        if (config.isStrictMode()) {
            throw new LicenseException(LicenseException.ErrorCode.SECURITY_VIOLATION, violation.toString());
        }
    }

    public static String computeSeal(String data) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the JVM's default charset, so seals for non-ASCII data only match
            // between JVMs with the same default.
            var hash = digest.digest(data.getBytes());
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    public static void verifySeal(String data, String expectedSeal) throws LicenseException {
        var actualSeal = computeSeal(data);
        // The comparison is case-sensitive and HexFormat.of() writes lowercase, so an uppercase
        // expected seal fails. A null expected seal also fails and throws.
        if (!actualSeal.equals(expectedSeal)) {
            throw new LicenseException(LicenseException.ErrorCode.SECURITY_VIOLATION,
                "Integrity seal verification failed - result was tampered");
        }
    }
}
