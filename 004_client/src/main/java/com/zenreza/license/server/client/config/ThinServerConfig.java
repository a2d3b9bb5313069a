/*
 * Supplies the renewal and checkout settings from a properties file on disk, rereading it whenever
 * its last-modified time changes. Each getter goes through get and then properties(), which checks
 * that the file exists, compares its modification time with cachedMtime and calls the synchronized
 * reload only on a mismatch. The volatile snapshot and cachedMtime are shared across threads.
 * Until a disk file has been read, snapshot holds the copy bundled on the classpath.
 */
package com.zenreza.license.server.client.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ThinServerConfig {

    private static final Logger log = LoggerFactory.getLogger(ThinServerConfig.class);

    private static final String CLASSPATH_DEFAULT = "config/thin.server.properties";

    private final Path configPath;
    /**
     * Starts as the bundled classpath copy and is replaced as a whole on each successful reload,
     * so readers never see a half-loaded Properties.
     */
    private volatile Properties snapshot = loadClasspathDefault();
    /**
     * -1 never equals a real modification time, so the first call that finds the file always loads
     * it.
     */
    private volatile long cachedMtime = -1L;

    public ThinServerConfig(@Value("${heirloom.thin-server-config-path:config/thin.server.properties}") String path) {
        this.configPath = Path.of(path);
    }

    public boolean isRenewalEnabled() {
        return Boolean.parseBoolean(get("renewal.enabled", "false"));
    }

    public String getRenewalAdminServerUrl() {
        return get("renewal.admin-server-url", "");
    }

    public int getRenewalCheckIntervalHours() {
        // A value that is not an integer, such as "abc", falls back to 24, the same as an absent
        // key.
        try {
            return Integer.parseInt(get("renewal.check-interval-hours", "24"));
        } catch (NumberFormatException e) {
            return 24;
        }
    }

    public boolean isCheckoutEnabled() {
        return Boolean.parseBoolean(get("checkout.enabled", "true"));
    }

    /** The properties file on disk — may not exist yet. */
    public Path getConfigPath() {
        return configPath;
    }

    private String get(String key, String defaultValue) {
        return properties().getProperty(key, defaultValue);
    }

    private Properties properties() {
        // With no file, this returns whatever snapshot holds: the bundled default, or the last
        // disk contents if the file was deleted after being read.
        if (!Files.exists(configPath)) {
            return snapshot;
        }
        try {
            long mtime = Files.getLastModifiedTime(configPath).toMillis();
            if (mtime != cachedMtime) {
                reload(mtime);
            }
        } catch (IOException e) {
            // Fall back to the last good snapshot
        }
        return snapshot;
    }

    private synchronized void reload(long mtime) throws IOException {
        // Re-checked under the lock so that threads which saw the same new time while waiting load
        // the file only once.
        if (mtime == cachedMtime) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(configPath)) {
            p.load(in);
        }
        // snapshot is written before cachedMtime, so a thread that sees the new time also sees the
        // new properties.
        snapshot = p;
        cachedMtime = mtime;
    }

    private static Properties loadClasspathDefault() {
        Properties p = new Properties();
        try (InputStream in = ThinServerConfig.class.getClassLoader().getResourceAsStream(CLASSPATH_DEFAULT)) {
            // A missing resource yields empty Properties, so every getter then returns its own
            // default.
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            log.warn("Failed to read bundled default {}: {}", CLASSPATH_DEFAULT, e.getMessage());
        }
        return p;
    }
}
