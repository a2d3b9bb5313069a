package com.zenreza.license.server.pool;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * HTTP controller for the allocation monitor browser UI.
 *
 * <p>Renders a dashboard over {@link AllocationMonitorService} and handles
 * force-release of an allocation.
 *
 * <h3>Endpoints</h3>
 * <ul>
 *   <li>{@code GET /monitor/allocations} — list allocations (optional filters)</li>
 *   <li>{@code POST /monitor/allocations/{id}/release} — force-release an allocation</li>
 * </ul>
 */
@Controller
@RequestMapping("/monitor/allocations")
public class AllocationMonitorController {

    private final AllocationMonitorService monitorService;

    public AllocationMonitorController(AllocationMonitorService monitorService) {
        this.monitorService = monitorService;
    }

    @GetMapping
    public String dashboard(@RequestParam(required = false) String grantId,
                            @RequestParam(required = false) String instance,
                            Model model) {
        model.addAttribute("allocations", monitorService.getAllocations(grantId, instance));
        model.addAttribute("summary",     monitorService.getSummary());
        // Empty strings instead of null let the template echo the filter inputs without null
        // checks.
        model.addAttribute("filterGrantId",  grantId  != null ? grantId  : "");
        model.addAttribute("filterInstance", instance != null ? instance : "");
        return "monitor/allocations";
    }

    @PostMapping("/{id}/release")
    public String forceRelease(@PathVariable String id) {
        monitorService.forceRelease(id);
        // Redirecting after the POST makes a browser refresh reload the list instead of
        // resubmitting the release. The result of forceRelease is ignored, so an unknown id
        // redirects the same way.
        return "redirect:/monitor/allocations";
    }
}
