/*
 * Exposes the machine-label map over HTTP. GET returns the service's current map under a
 * "machines" key. POST builds a whole new map from the request body and passes it to
 * MacLabelService.saveAll, which overwrites the stored file. Keys are upper-cased on the way in so
 * they match the service's upper-case lookups.
 */
package com.zenreza.license.server.common;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/machine-labels")
public class MacLabelApiController {

    private final MacLabelService labelService;

    public MacLabelApiController(MacLabelService labelService) {
        this.labelService = labelService;
    }

    @GetMapping
    public Map<String, Object> getAll() {
        return Map.of("machines", labelService.getAll());
    }

    /** Full replace: client sends the complete machine map. */
    @SuppressWarnings("unchecked")
    @PostMapping
    public ResponseEntity<?> save(@RequestBody Map<String, Object> body) {
        try {
            Object raw = body.get("machines");
            // A body whose "machines" value is missing, null, a list or a scalar is rejected with
            // 400 before saveAll runs, so nothing stored is overwritten.
            if (!(raw instanceof Map<?, ?>)) {
                return ResponseEntity.badRequest().body("Missing 'machines' key");
            }
            // LinkedHashMap keeps the client's entry order, which becomes the line order of the
            // written file.
            Map<String, MacLabelService.MachineLabel> labels = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                if (e.getValue() instanceof Map<?, ?> m) {
                    // Keys differing only in case collapse into one entry, and the later one wins.
                    // For example, "aa" and "AA" save as a single label.
                    labels.put(e.getKey().toString().toUpperCase(),
                            new MacLabelService.MachineLabel(
                                    str(m, "name"), str(m, "location"),
                                    str(m, "department"), str(m, "owner")));
                } else {
                    // An entry whose value is not an object still keeps its MAC, with all four
                    // fields blank.
                    labels.put(e.getKey().toString().toUpperCase(),
                            new MacLabelService.MachineLabel("", "", "", ""));
                }
            }
            labelService.saveAll(labels);
            // Counts entries after the upper-case merge, so it can be smaller than the number
            // posted.
            return ResponseEntity.ok(Map.of("saved", labels.size()));
        } catch (IOException e) {
            return ResponseEntity.internalServerError().body("Failed to save: " + e.getMessage());
        }
    }

    /**
     * Missing or null fields become empty strings, so labels built here hold no null fields.
     */
    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v != null ? v.toString() : "";
    }
}
