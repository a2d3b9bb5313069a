/*
 * Serves the monitor data as JSON under /api/monitor and picks the grant source on each call from
 * the admin-mode flag: MonitorService when it is true, LocalGrantsService otherwise. The live
 * endpoint does not look at that flag. It groups allocations from AllocationMonitorService by
 * grant id instead.
 */
package com.zenreza.license.server.monitor;

import com.zenreza.license.server.pool.AllocationMonitorService;
import com.zenreza.license.server.pool.AllocationView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * JSON API for the monitor: grant summary, grant list and live allocation
 * counts per grant.
 */
@RestController
@RequestMapping("/api/monitor")
public class MonitorApiController {

    private final MonitorService         monitorService;
    private final LocalGrantsService     localGrantsService;
    private final AllocationMonitorService allocationMonitorService;

    /**
     * Defaults to false, so without configuration the summary and grant list come from the local
     * grants table.
     */
    @Value("${license.server.admin-mode:false}")
    private boolean adminMode;

    /**
     * Empty by default. When set and admin mode is off, it replaces any tenant filter the caller
     * sends.
     */
    @Value("${license.server.client-tenant:}")
    private String clientTenant;

    public MonitorApiController(MonitorService monitorService,
                                LocalGrantsService localGrantsService,
                                AllocationMonitorService allocationMonitorService) {
        this.monitorService           = monitorService;
        this.localGrantsService       = localGrantsService;
        this.allocationMonitorService = allocationMonitorService;
    }

    @GetMapping("/summary")
    public MonitorSummary summary() {
        return adminMode ? monitorService.getSummary() : localGrantsService.getSummary();
    }

    @GetMapping("/grants")
    public List<GrantView> grants(@RequestParam(required = false) String tenant,
                                  @RequestParam(required = false) String product,
                                  @RequestParam(required = false) String status) {
        // Example: with admin mode off and client-tenant "t1", a request for tenant "t2" is
        // filtered by "t1". With admin mode on, the request value passes through unchanged.
        String effectiveTenant = (!adminMode && clientTenant != null && !clientTenant.isBlank())
                ? clientTenant : tenant;
        return adminMode
                ? monitorService.getGrants(effectiveTenant, product, status)
                : localGrantsService.getGrants(effectiveTenant, product, status);
    }

    /** Live usage per grant, aggregated from active allocations. */
    @GetMapping("/grants/live")
    public List<GrantLiveView> grantsLive() {
        // Requests allocations with both arguments null, then aggregates them here.
        List<AllocationView> allocations = allocationMonitorService.getAllocations(null, null);
        Map<String, GrantLiveView> byGrant = new LinkedHashMap<>();
        for (AllocationView a : allocations) {
            // Only allocations whose health is ACTIVE count toward the live figures.
            if (!"ACTIVE".equals(a.getHealth())) continue;
            // A grant's first allocation creates its GrantLiveView from the grant id, and each
            // allocation passes its cores and user id to that view. The LinkedHashMap keeps grants
            // in the order they are first seen.
            byGrant.computeIfAbsent(a.getGrantId(), GrantLiveView::new)
                   .add(a.getCores(), a.getUserId());
        }
        return new ArrayList<>(byGrant.values());
    }
}
