/*
 * Renders the server-side transaction dashboard at /monitor/transactions. It fills the model with
 * the overall summary and with the per-grant and per-program breakdowns, and passes null for every
 * filter so the figures cover all recorded transactions.
 */
package com.zenreza.license.server.transactions;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/monitor/transactions")
public class TransactionMonitorController {

    private final TransactionMonitorService txService;

    public TransactionMonitorController(TransactionMonitorService txService) {
        this.txService = txService;
    }

    @GetMapping
    public String dashboard(Model model) {
        model.addAttribute("summary", txService.getSummary(null, null, null));
        model.addAttribute("byGrant", txService.getByGrant(null, null));
        model.addAttribute("byProgram", txService.getByProgram(null, null, null));
        // This is a view name resolved by the template engine, not a redirect.
        return "monitor/transactions";
    }
}
