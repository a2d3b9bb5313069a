package com.zenreza.license.server.client.renewal;

import com.zenreza.license.LicenseException;
import com.zenreza.license.checkin.CheckInClient;
import com.zenreza.license.checkin.CheckInResult;
import com.zenreza.license.checkin.CheckInService;
import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.db.LicenseDataSource;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.security.SecurityConfig;
import com.zenreza.license.server.client.config.ThinServerConfig;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically walks the shared grant table and runs the online check-in/renewal flow for every
 * online grant, on the schedule configured for this thin server (renewal.check-interval-hours,
 * gated behind renewal.enabled). Offline grants are counted and skipped.
 *
 * Enabled (or not) through renewal.enabled; see ThinServerConfig for the settings.
 */
@Service
public class GrantRenewalSweepService {

    private static final Logger log = LoggerFactory.getLogger(GrantRenewalSweepService.class);

    private final GrantRepository grantRepository;
    private final KeyStore keyStore;
    private final ThinServerConfig thinServerConfig;

    /**
     * This is volatile so a read on any scheduler thread sees the latest sweep time.
     */
    private volatile Instant lastSweepAt;

    public GrantRenewalSweepService(@Value("${license.server.pool.jdbc-url}") String jdbcUrl,
                                    @Value("${license.server.pool.username}") String username,
                                    @Value("${license.server.pool.password}") String password,
                                    @Value("${license.server.verifying-key-dir:}") String verifyingKeyDir,
                                    ThinServerConfig thinServerConfig) throws LicenseException {
        LicenseDataSource dataSource = new LicenseDataSource(jdbcUrl, username, password);
        // A blank verifying-key-dir (the default is empty) falls back to the no-argument KeyStore.
        this.keyStore = (verifyingKeyDir == null || verifyingKeyDir.isBlank())
                ? new KeyStore() : new KeyStore(Path.of(verifyingKeyDir));
        this.grantRepository = new GrantRepository(dataSource, keyStore, SecurityConfig.getInstance());
        this.thinServerConfig = thinServerConfig;
    }

    /**
     * Ticks once an hour. The actual sweep only runs when the last one is older than one full
     * renewal check interval (at least one hour); it short-circuits immediately when renewal is off.
     */
    @Scheduled(fixedDelay = 60 * 60 * 1000L, initialDelay = 60_000L)
    void tick() {
        if (!thinServerConfig.isRenewalEnabled()) {
            return;
        }
        String adminServerUrl = thinServerConfig.getRenewalAdminServerUrl();
        if (adminServerUrl == null || adminServerUrl.isBlank()) {
            log.warn("Grant renewal sweep is enabled but no renewal.admin-server-url is set in {}",
                    thinServerConfig.getConfigPath());
            return;
        }

        Instant now = Instant.now();
        // The interval is clamped to at least one hour, so 0 or negative hours means 1 hour and 12
        // means 12 hours. Ticks are hourly and fixedDelay counts from the end of the previous
        // tick, so a long sweep pushes later sweeps back.
        Duration interval = Duration.ofHours(Math.max(1, thinServerConfig.getRenewalCheckIntervalHours()));
        // The time is null until the first sweep, so the first tick after the 60-second initial
        // delay always sweeps.
        if (lastSweepAt != null && now.isBefore(lastSweepAt.plus(interval))) {
            return;
        }
        // The timestamp is taken before the sweep runs, so a sweep that returns early (grant load
        // or client build failure) still counts. The next attempt waits a full interval, not the
        // next hourly tick.
        lastSweepAt = now;
        sweep(adminServerUrl);
    }

    private void sweep(String adminServerUrl) {
        List<Grant> grants;
        try {
            grants = grantRepository.findAll();
        } catch (Exception e) {
            log.error("Grant renewal sweep: failed to load grants from the shared database: {}",
                    e.getMessage(), e);
            return;
        }

        // One client instance, reused across every grant in this pass.
        CheckInService checkInService;
        try {
            checkInService = new CheckInService(grantRepository, new HardwareInfo(), keyStore,
                    new CheckInClient(adminServerUrl));
        } catch (LicenseException e) {
            log.error("Grant renewal sweep: failed to build check-in client for {}: {}",
                    adminServerUrl, e.getMessage(), e);
            return;
        }

        int checked = 0;
        int offline = 0;
        // This counts only thrown exceptions. Unsuccessful or skipped results are not counted as
        // failed.
        int failed = 0;
        for (Grant grant : grants) {
            if (!grant.isOnline()) {
                offline++;
                continue;
            }
            // This counts every online grant attempted, including those that later fail.
            checked++;
            try {
                CheckInResult result = checkInService.performCheckInForRenewal(grant);
                if (result.isSuccess()) {
                    log.info("Grant renewal sweep: {} ({}/{}) -> {}",
                            grant.getId(), grant.getTenant(), grant.getProduct(), result.getMessage());
                } else if (!result.isSkipped()) {
                    // Skipped results are not logged here; any other unsuccessful result is a warning.
                    log.warn("Grant renewal sweep: {} ({}/{}) -> {}",
                            grant.getId(), grant.getTenant(), grant.getProduct(), result);
                }
            } catch (Exception e) {
                // A failure on one grant must not stop the sweep for the others.
                failed++;
                // Only the exception message is logged here, with no stack trace.
                log.warn("Grant renewal sweep: check-in failed for grant {}: {}", grant.getId(), e.getMessage());
            }
        }

        log.info("Grant renewal sweep complete: {} online grant(s) checked, {} offline grant(s) skipped, {} failed",
                checked, offline, failed);
    }
}
