/*
 * Resolves the license check-in endpoints and the renewal poll interval, and holds a set of fixed
 * flags that turn the security checks on or off. Build-time values come from a properties resource
 * on the classpath and are read once into static constants when the class initializes. Runtime
 * values come from system properties or an external properties file, and the effective-URL getters
 * read them again on every call. When a runtime value differs from its build-time value, a warning
 * goes to standard error and the runtime value is used. Instances are made through the nested
 * Builder, and getInstance turns every check on and sets strict mode.
 */
package com.zenreza.license.security;

import com.zenreza.license.util.DefaultPaths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public class SecurityConfig {

    private static final String BUNDLED_RESOURCE = "/checkin-endpoints.properties";
    private static final String EXTERNAL_CONFIG_PROPERTY = "heirloom.checkin.config";
    private static final String DEFAULT_CHECKIN_URL = "https://licensing.vendor.example/api/checkin";
    private static final int DEFAULT_RENEWAL_POLL_INTERVAL_SECONDS = 86400; // 24 hours

    /**
     * Parses the bundled resource again on each call. A missing resource or a read error gives an
     * empty Properties, so each caller falls back to its own default; the three detect methods
     * each call this, so class initialization parses the resource three times.
     */
    private static Properties loadBundledProperties() {
        Properties props = new Properties();
        try (InputStream in = SecurityConfig.class.getResourceAsStream(BUNDLED_RESOURCE)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            // Ignore
        }
        return props;
    }

    private static String detectCheckinUrl() {
        String url = loadBundledProperties().getProperty("checkin.url");
        // An absent or blank value falls back to the default URL, and surrounding whitespace is
        // trimmed from a real value.
        return url != null && !url.isBlank() ? url.trim() : DEFAULT_CHECKIN_URL;
    }

    private static List<String> detectFallbackUrls() {
        Properties props = loadBundledProperties();
        // Keys are sorted as plain strings, so checkin.url.fallback.10 comes before
        // checkin.url.fallback.2; the values themselves are not trimmed.
        List<String> urls = props.stringPropertyNames().stream()
            .filter(k -> k.startsWith("checkin.url.fallback."))
            .sorted()
            .map(props::getProperty)
            .collect(Collectors.toCollection(ArrayList::new));
        return List.copyOf(urls);
    }

    private static int detectRenewalPollIntervalSeconds() {
        String raw = loadBundledProperties().getProperty("renewal.poll.interval.seconds");
        if (raw != null && !raw.isBlank()) {
            try {
                int seconds = Integer.parseInt(raw.trim());
                // Zero, negative and non-numeric values all fall back to 86400, so "-5" gives
                // 86400 and " 3600 " gives 3600.
                return seconds > 0 ? seconds : DEFAULT_RENEWAL_POLL_INTERVAL_SECONDS;
            } catch (NumberFormatException e) {
                return DEFAULT_RENEWAL_POLL_INTERVAL_SECONDS;
            }
        }
        return DEFAULT_RENEWAL_POLL_INTERVAL_SECONDS;
    }

    /**
     * These are computed once when the class initializes, so later changes to the bundled resource
     * are not seen until the JVM restarts.
     */
    private static final String CHECKIN_URL = detectCheckinUrl();
    private static final List<String> FALLBACK_URLS = detectFallbackUrls();
    private static final int RENEWAL_POLL_INTERVAL_SECONDS = detectRenewalPollIntervalSeconds();

    private static Properties loadExternalConfig() {
        // The system property heirloom.checkin.config names a file; without it the default is
        // checkin.properties in the home directory from DefaultPaths. A missing or unreadable
        // file, or a read error, gives empty properties. Nothing is cached, so each call reads the
        // file again.
        String override = System.getProperty(EXTERNAL_CONFIG_PROPERTY);
        Path path = (override != null && !override.isBlank())
            ? Path.of(override)
            : DefaultPaths.getHeirloomHomeDir().resolve("checkin.properties");

        Properties props = new Properties();
        if (Files.isReadable(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                props.load(in);
            } catch (IOException e) {
                // Ignore
            }
        }
        return props;
    }

    /**
     * Builds a new instance on each call with all four checks on and strict mode set, so any
     * violation reported through SecurityGuard throws.
     */
    public static SecurityConfig getInstance() {
        return builder()
                .enableAll()
                .strictMode(true)
                .build();
    }

    public static String getBuildTimeCheckinUrl() {
        return CHECKIN_URL;
    }

    /**
     * Precedence is the system property heirloom.checkin.url, then checkin.url from the external
     * file, then the build-time URL, and a blank value counts as absent. An override equal to the
     * build-time URL is returned without a warning.
     */
    public static String getEffectiveCheckinUrl() {
        String runtimeUrl = System.getProperty("heirloom.checkin.url");
        if (runtimeUrl == null || runtimeUrl.isBlank()) {
            runtimeUrl = loadExternalConfig().getProperty("checkin.url");
        }

        if (runtimeUrl != null && !runtimeUrl.isBlank() && !runtimeUrl.equals(CHECKIN_URL)) {
            System.err.println("WARNING: Check-in URL override detected!");
            System.err.println("  Build-time URL: " + CHECKIN_URL);
            System.err.println("  Runtime URL:    " + runtimeUrl);
            System.err.println("  This may indicate a redirect attack. Proceeding with caution.");
            return runtimeUrl;
        }

        return CHECKIN_URL;
    }

    /**
     * Returns the primary URL first, followed by the fallbacks. The comma-separated system
     * property heirloom.checkin.fallback.urls wins, with each entry trimmed and empty entries
     * dropped, so " a , ,b" gives [a, b]. Without it, the sorted checkin.url.fallback.* values
     * from the external file are used.
     */
    public static List<String> getEffectiveCheckinUrls() {
        String primary = getEffectiveCheckinUrl();

        String runtimeOverride = System.getProperty("heirloom.checkin.fallback.urls");
        List<String> overrideList = null;
        if (runtimeOverride != null && !runtimeOverride.isBlank()) {
            overrideList = Arrays.stream(runtimeOverride.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
        } else {
            Properties external = loadExternalConfig();
            List<String> fileFallbacks = external.stringPropertyNames().stream()
                .filter(k -> k.startsWith("checkin.url.fallback."))
                .sorted()
                .map(external::getProperty)
                .toList();
            // An empty file list leaves overrideList null, so the build-time fallbacks are used. A
            // system property made only of commas, such as ",,", gives an empty list instead, and
            // that list replaces non-empty build-time fallbacks.
            if (!fileFallbacks.isEmpty()) {
                overrideList = fileFallbacks;
            }
        }

        List<String> fallbacks;
        // List equality depends on order, so the same URLs in a different order count as an
        // override and print the warning.
        if (overrideList != null && !overrideList.equals(FALLBACK_URLS)) {
            System.err.println("WARNING: Check-in fallback URL override detected!");
            System.err.println("  Build-time fallbacks: " + FALLBACK_URLS);
            System.err.println("  Runtime fallbacks:    " + overrideList);
            System.err.println("  This may indicate a redirect attack. Proceeding with caution.");
            fallbacks = overrideList;
        } else {
            fallbacks = FALLBACK_URLS;
        }

        List<String> all = new ArrayList<>();
        all.add(primary);
        all.addAll(fallbacks);
        return List.copyOf(all);
    }

    public static int getRenewalPollIntervalSeconds() {
        return RENEWAL_POLL_INTERVAL_SECONDS;
    }

    /**
     * The flags are fixed at construction, and each SecurityGuard check returns at once when its
     * flag is false.
     */
    private final boolean enableTimeChecks;
    private final boolean enableIntegrityChecks;
    private final boolean enableStackValidation;
    private final boolean enableRandomDelays;
    private final boolean strictMode;

    private SecurityConfig(Builder builder) {
        this.enableTimeChecks = builder.enableTimeChecks;
        this.enableIntegrityChecks = builder.enableIntegrityChecks;
        this.enableStackValidation = builder.enableStackValidation;
        this.enableRandomDelays = builder.enableRandomDelays;
        this.strictMode = builder.strictMode;
    }

    private static Builder builder() {
        return new Builder();
    }

    public boolean isTimeChecksEnabled() {
        return enableTimeChecks;
    }

    public boolean isIntegrityChecksEnabled() {
        return enableIntegrityChecks;
    }

    public boolean isStackValidationEnabled() {
        return enableStackValidation;
    }

    public boolean isRandomDelaysEnabled() {
        return enableRandomDelays;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public static class Builder {
        /**
         * Every flag starts false, so a Builder that is built without any setter calls disables
         * all checks and strict mode.
         */
        private boolean enableTimeChecks = false;
        private boolean enableIntegrityChecks = false;
        private boolean enableStackValidation = false;
        private boolean enableRandomDelays = false;
        private boolean strictMode = false;

        public Builder enableTimeChecks(boolean enable) {
            this.enableTimeChecks = enable;
            return this;
        }

        public Builder enableIntegrityChecks(boolean enable) {
            this.enableIntegrityChecks = enable;
            return this;
        }

        public Builder enableStackValidation(boolean enable) {
            this.enableStackValidation = enable;
            return this;
        }

        public Builder enableRandomDelays(boolean enable) {
            this.enableRandomDelays = enable;
            return this;
        }

        public Builder strictMode(boolean strict) {
            this.strictMode = strict;
            return this;
        }

        /**
         * enableAll and disableAll leave strictMode unchanged. Calls apply in order, so a setter
         * called after enableAll overrides that one flag.
         */
        public Builder enableAll() {
            this.enableTimeChecks = true;
            this.enableIntegrityChecks = true;
            this.enableStackValidation = true;
            this.enableRandomDelays = true;
            return this;
        }

        public Builder disableAll() {
            this.enableTimeChecks = false;
            this.enableIntegrityChecks = false;
            this.enableStackValidation = false;
            this.enableRandomDelays = false;
            return this;
        }

        public SecurityConfig build() {
            return new SecurityConfig(this);
        }
    }

    @Override
    public String toString() {
        // Renders only the five flags, for example "SecurityConfig{time=true, integrity=true,
        // stack=true, delays=true, strict=true}" for getInstance.
        return "SecurityConfig{" +
                "time=" + enableTimeChecks +
                ", integrity=" + enableIntegrityChecks +
                ", stack=" + enableStackValidation +
                ", delays=" + enableRandomDelays +
                ", strict=" + strictMode +
                '}';
    }
}
