/*
 * Keeps MAC-address labels in a YAML file and serves them from an in-memory snapshot that is
 * re-read only when the file's modification time changes. getAll is the read path, and
 * translateMac goes through it; when the file's mtime differs from cachedMtime, getAll calls
 * reload. saveAll writes the whole file from a map and then sets the snapshot and mtime itself, so
 * the next read does not parse the file again. reload and saveAll are synchronized on the
 * instance, while readers take the volatile snapshot reference without locking.
 */
package com.zenreza.license.server.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.Yaml;

@Service
public class MacLabelService {

    private final Path configPath;

    public record MachineLabel(
            String name,
            String location,
            String department,
            String owner
    ) {}

    /**
     * This class reassigns the snapshot as a whole rather than editing it in place, so a reader
     * holding the old reference keeps a complete map.
     */
    private volatile Map<String, MachineLabel> snapshot = new LinkedHashMap<>();
    /**
     * -1 marks that nothing has been loaded yet, so the first read of an existing file triggers a
     * load.
     */
    private volatile long cachedMtime = -1;

    public MacLabelService(
            @Value("${heirloom.machine-labels-path:config/machine-labels.yaml}") String path) {
        // When the property is unset, the path is config/machine-labels.yaml, resolved against the
        // working directory.
        this.configPath = Path.of(path);
    }

    /**
     * Returns the machine's display name for the given MAC address,
     * or {@code null} if the MAC is not found or has no name.
     */
    public String translateMac(String mac) {
        if (mac == null) return null;
        // Stored keys are upper-case, so a lower-case MAC finds the same label.
        MachineLabel label = getAll().get(mac.toUpperCase());
        // A blank or missing name gives null, the same as an unknown MAC.
        return label != null && label.name() != null && !label.name().isBlank()
                ? label.name() : null;
    }

    public Map<String, MachineLabel> getAll() {
        // If the file is deleted, the last loaded or saved map keeps being served instead of an
        // empty one.
        if (!Files.exists(configPath)) return snapshot;
        try {
            long mtime = Files.getLastModifiedTime(configPath).toMillis();
            // The first mtime comparison is unlocked. reload repeats it under the lock, so callers
            // that see the same new mtime at the same time parse the file only once.
            if (mtime != cachedMtime) reload(mtime);
        } catch (IOException e) {
            // Keep stale snapshot on transient I/O error
        }
        return snapshot;
    }

    @SuppressWarnings("unchecked")
    private synchronized void reload(long mtime) throws IOException {
        if (mtime == cachedMtime) return;
        // An IOException while reading leaves the snapshot and mtime unchanged, and getAll
        // swallows it.
        try (InputStream in = Files.newInputStream(configPath)) {
            Yaml yaml = new Yaml();
            Map<String, Object> root = yaml.load(in);
            Map<String, MachineLabel> result = new LinkedHashMap<>();
            // An empty file loads as a null root, and a missing "machines" map yields an empty
            // result. Entries whose value is not a map are dropped here, whereas the controller
            // keeps them with blank fields.
            if (root != null && root.get("machines") instanceof Map<?, ?> machines) {
                for (Map.Entry<?, ?> entry : machines.entrySet()) {
                    String mac = entry.getKey().toString().toUpperCase();
                    if (entry.getValue() instanceof Map<?, ?> m) {
                        result.put(mac, new MachineLabel(
                                str(m, "name"),
                                str(m, "location"),
                                str(m, "department"),
                                str(m, "owner")
                        ));
                    }
                }
            }
            snapshot = result;
            cachedMtime = mtime;
        }
    }

    /** Overwrites the labels file with the given map. */
    public synchronized void saveAll(Map<String, MachineLabel> labels) throws IOException {
        Path parent = configPath.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);

        StringBuilder sb = new StringBuilder("machines:\n");
        for (Map.Entry<String, MachineLabel> e : labels.entrySet()) {
            MachineLabel ml = e.getValue() != null ? e.getValue() : new MachineLabel("", "", "", "");
            // Every key and value is written double-quoted with backslashes and quotes escaped, so
            // colons in MACs and quotes in names do not break the YAML.
            sb.append("  ").append(yamlStr(e.getKey().toUpperCase())).append(":\n");
            sb.append("    name: ").append(yamlStr(ml.name())).append("\n");
            sb.append("    location: ").append(yamlStr(ml.location())).append("\n");
            sb.append("    department: ").append(yamlStr(ml.department())).append("\n");
            sb.append("    owner: ").append(yamlStr(ml.owner())).append("\n");
        }
        // TRUNCATE_EXISTING replaces the previous content instead of leaving old bytes after a
        // shorter write.
        Files.writeString(configPath, sb.toString(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        // Update cache immediately
        snapshot = new LinkedHashMap<>(labels);
        cachedMtime = Files.getLastModifiedTime(configPath).toMillis();
    }

    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v != null ? v.toString() : "";
    }

    private static String yamlStr(String s) {
        // Null or whitespace-only values are written as an empty string.
        if (s == null || s.isBlank()) return "\"\"";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
