/*
 * Renders the monitor/dashboard template with the grant list, a summary and the current filter
 * values. The grant source is MonitorService when the admin-mode flag is true and
 * LocalGrantsService otherwise. The tenant override is the same as in the JSON controller.
 */
package com.zenreza.license.server.monitor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Grant health dashboard.
 *
 * Admin-mode:   grants come from MonitorService.
 * Client-mode:  grants come from the local DB via LocalGrantsService.
 */
@Controller
@RequestMapping("/monitor")
public class MonitorController {

    private final MonitorService     monitorService;
    private final LocalGrantsService localGrantsService;

    @Value("${license.server.admin-mode:false}")
    private boolean adminMode;

    @Value("${license.server.client-tenant:}")
    private String clientTenant;

    public MonitorController(MonitorService monitorService, LocalGrantsService localGrantsService) {
        this.monitorService     = monitorService;
        this.localGrantsService = localGrantsService;
    }

    @GetMapping
    public String dashboard(
            @RequestParam(required = false) String tenant,
            @RequestParam(required = false) String product,
            @RequestParam(required = false) String status,
            Model model) {

        // In client mode a configured client-tenant overrides the tenant parameter, so the page
        // lists only that tenant's grants.
        String effectiveTenant = (!adminMode && clientTenant != null && !clientTenant.isBlank())
                ? clientTenant : tenant;

        model.addAttribute("grants",
                adminMode
                ? monitorService.getGrants(effectiveTenant, product, status)
                : localGrantsService.getGrants(effectiveTenant, product, status));

        // The summary is computed over all grants and does not follow the tenant, product or
        // status filters.
        model.addAttribute("summary",
                adminMode
                ? monitorService.getSummary()
                : localGrantsService.getSummary());

        // Nulls become empty strings, so the template always gets a string for each filter. The
        // tenant echoed back is the effective one, not the request value.
        model.addAttribute("filterTenant",  effectiveTenant != null ? effectiveTenant : "");
        model.addAttribute("filterProduct", product          != null ? product          : "");
        model.addAttribute("filterStatus",  status           != null ? status           : "");
        return "monitor/dashboard";
    }
}
