/*
 * Serves GET /monitor/usage by loading every grant's usage view, summarising it, and rendering the
 * monitor/usage template with both lists as model attributes.
 */
package com.zenreza.license.server.monitor;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * View of per-grant, per-slot usage.
 */
@Controller
@RequestMapping("/monitor/usage")
public class LicenseUsageController {

    private final LicenseUsageService usageService;

    public LicenseUsageController(LicenseUsageService usageService) {
        this.usageService = usageService;
    }

    @GetMapping
    public String page(Model model) {
        var grants  = usageService.loadAll();
        // Totals come from the same list, so they match the rows shown; a failed query gives an
        // empty list and an all-zero summary.
        var summary = usageService.summary(grants);
        model.addAttribute("grants",  grants);
        model.addAttribute("summary", summary);
        return "monitor/usage";
    }
}
