package com.zenreza.license.server.pool;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API for allocation management.
 *
 * <p>This controller provides programmatic access to allocations. It exposes the same
 * data available in the browser UI but in a format suitable for machine consumption.
 *
 * <h3>Endpoints</h3>
 * <ul>
 *   <li>{@code GET /api/monitor/allocations} — List all allocations (with optional filters)</li>
 *   <li>{@code GET /api/monitor/allocations/summary} — Get summary statistics</li>
 *   <li>{@code DELETE /api/monitor/allocations/{id}} — Force-release an allocation</li>
 * </ul>
 *
 * <h3>Query Parameters</h3>
 * <p>The list endpoint accepts optional filter parameters:
 * <ul>
 *   <li>{@code grantId} — Filter by grant ID (substring match, case-insensitive)</li>
 *   <li>{@code instance} — Filter by instance ID (substring match, case-insensitive)</li>
 * </ul>
 *
 * @see AllocationMonitorService
 */
@RestController
@RequestMapping("/api/monitor/allocations")
public class AllocationApiController {

    private final AllocationMonitorService monitorService;

    public AllocationApiController(AllocationMonitorService monitorService) {
        this.monitorService = monitorService;
    }

    /**
     * Lists all allocations with optional filtering.
     *
     * @param grantId optional grant ID filter (substring match)
     * @param instance optional instance ID filter (substring match)
     * @return list of allocation views
     */
    @GetMapping
    public List<AllocationView> list(
            @RequestParam(required = false) String grantId,
            @RequestParam(required = false) String instance) {
        // Blank filters are ignored. If the query fails, the service returns whatever rows it had
        // already read, so a database error shows up here as a short or empty list, not as an HTTP
        // error.
        return monitorService.getAllocations(grantId, instance);
    }

    /**
     * Returns summary statistics for the allocation pool.
     *
     * @return summary with total, active, stale counts and total cores
     */
    @GetMapping("/summary")
    public AllocationSummary summary() {
        return monitorService.getSummary();
    }

    /**
     * Force-releases an allocation, immediately making its cores available.
     *
     * @param id allocation UUID to release
     * @return 204 No Content if successful, 404 Not Found otherwise
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> release(@PathVariable String id) {
        boolean released = monitorService.forceRelease(id);
        // forceRelease also returns false when the row vanished between its lookup and its delete.
        // A 404 here therefore does not prove the id never existed; a database error answers 500.
        return released
                ? ResponseEntity.noContent().build()
                : ResponseEntity.notFound().build();
    }
}
