/*
 * Serves the server-rendered audit dashboard view "monitor/audit", filling the model with the
 * unfiltered summary and the incoming filter values.
 */
package com.zenreza.license.server.audit;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/monitor/audit")
public class AuditMonitorController {

    private final AuditMonitorService auditService;

    public AuditMonitorController(AuditMonitorService auditService) {
        this.auditService = auditService;
    }

    @GetMapping
    public String dashboard(
            @RequestParam(required = false) String eventType,
            @RequestParam(required = false) String instanceId,
            @RequestParam(required = false) String grantId,
            Model model) {

        // Uses the summary call that takes no client or date filters, unlike the JSON summary
        // endpoint.
        model.addAttribute("summary", auditService.getSummary());
        // Absent filters are sent as empty strings, so the view always receives a string for each
        // field.
        model.addAttribute("filterEvent", eventType != null ? eventType : "");
        model.addAttribute("filterInstance", instanceId != null ? instanceId : "");
        model.addAttribute("filterGrantId", grantId != null ? grantId : "");
        return "monitor/audit";
    }
}
