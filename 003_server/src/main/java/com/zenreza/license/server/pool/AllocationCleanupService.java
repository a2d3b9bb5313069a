package com.zenreza.license.server.pool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically removes expired allocations from the pool.
 *
 * <p>When an allocation's lease expires without a release, this job deletes
 * the row so its resources are returned to the availability pool.
 */
@Service
public class AllocationCleanupService {

    private static final Logger log = LoggerFactory.getLogger(AllocationCleanupService.class);

    private final DataSource dataSource;

    public AllocationCleanupService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A fixed delay counts from the end of the previous run, so runs never overlap. The default of
     * 120000 ms leaves two minutes between runs.
     */
    @Scheduled(fixedDelayString = "${license.server.pool.cleanup-interval-ms:120000}")
    public void cleanupExpiredAllocations() {
        // Expiry is judged against the database's NOW(), not the JVM clock.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM allocations WHERE lease_expires < NOW()")) {
            int deleted = ps.executeUpdate();
            if (deleted > 0) {
                log.info("Pool cleanup: released {} stale allocation(s)", deleted);
            }
        } catch (SQLException e) {
            // Errors mentioning the allocations table are skipped silently
            if (!e.getMessage().contains("allocations")) {
                log.warn("Pool cleanup error: {}", e.getMessage());
            }
        }
    }
}
