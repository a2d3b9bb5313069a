package com.zenreza.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the {@code license.properties} file.
 *
 * <h2>Resolution order</h2>
 * <ol>
 *   <li>An explicit path passed to {@link #load(String)}.</li>
 *   <li>A filesystem path in the {@code heirloom.licenseproperties} system property.</li>
 *   <li>{@code ./license.properties} in the JVM's working directory.</li>
 *   <li>{@code ./license.properties} in the user's home directory
 *       ({@code $HOME/license.properties}).</li>
 * </ol>
 *
 * <p>Returns {@code null} if nothing is found — callers decide whether that's
 * fatal or not.</p>
 *
 * <h2>File format</h2>
 * Standard {@code .properties} — one {@code key = value} per line, {@code #}
 * for comments. Keys are case-insensitive and whitespace-trimmed; values are
 * whitespace-trimmed.
 */
public final class LicensePropertiesLoader {

    private static final Logger log = LoggerFactory.getLogger(LicensePropertiesLoader.class);

    /** Default filename looked up in the working directory and user's home. */
    static final String DEFAULT_FILENAME = "license.properties";

    /** System-property override for the file path. Takes precedence over the default filename. */
    static final String OVERRIDE_SYSTEM_PROPERTY = "heirloom.licenseproperties";

    /** Preferred H2 database filename when a directory holds several {@code *.mv.db} files. */
    static final String DEFAULT_H2_FILENAME = "license-checkout.mv.db";
    private static final String H2_FILE_SUFFIX = ".mv.db";

    /**
     * Static utility; never instantiated.
     */
    private LicensePropertiesLoader() {}

    /**
     * Loads license properties, searching the ordered resolution list.
     *
     * @param explicitPath explicit filesystem path to read; if non-null/blank, this wins outright.
     *                     When set, a missing file is treated as a configuration error —
     *                     the caller said "use this path", so silent fallback would hide typos.
     * @return the loaded properties, or {@code null} if no file was found.
     * @throws LicenseException if an explicit path is set but the file is unreadable
     */
    public static Properties load(String explicitPath) throws LicenseException {
        String path = explicitPath;
        // A blank argument counts as absent and falls through to the system property, and a blank
        // property falls through to the directory search.
        boolean pathWasExplicit = path != null && !path.isBlank();
        if (!pathWasExplicit) {
            path = System.getProperty(OVERRIDE_SYSTEM_PROPERTY);
            pathWasExplicit = path != null && !path.isBlank();
        }
        if (pathWasExplicit) {
            // A path from the system property is treated as explicit too, so a missing file throws
            // instead of falling back to the default locations.
            return loadRequired(path);
        }

        // Try CWD then $HOME. Silently returns null if neither is present.
        String[] candidateDirs = { System.getProperty("user.dir"), System.getProperty("user.home") };
        for (String dir : candidateDirs) {
            // user.dir or user.home may be unset; skip it rather than building a relative File.
            if (dir == null) continue;
            File file = new File(dir, DEFAULT_FILENAME);
            // A directory or unreadable file with this name is skipped silently. A usable file in
            // the working directory means $HOME is never read, and the two are never merged.
            if (file.exists() && file.isFile() && file.canRead()) {
                return readFile(file);
            }
        }
        return null;
    }

    /**
     * Scans the working directory and $HOME for H2 database files matching
     * {@code *.mv.db} and returns the database path without the suffix.
     * Returns {@code null} if nothing is found or multiple candidates are
     * ambiguous. The search doesn't recurse.
     */
    static String findDefaultH2Database() {
        String[] candidateDirs = { System.getProperty("user.dir"), System.getProperty("user.home") };
        for (String dir : candidateDirs) {
            if (dir == null) continue;
            // An ambiguous or empty working directory yields null here, so the search moves on to
            // $HOME.
            String found = findH2InDirectory(new File(dir));
            if (found != null) return found;
        }
        return null;
    }

    private static String findH2InDirectory(File dir) {
        // listFiles returns null when the directory is missing, is not a directory, or cannot be
        // listed. The suffix match ignores case.
        File[] candidates = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT)
                                                           .endsWith(H2_FILE_SUFFIX));
        if (candidates == null || candidates.length == 0) return null;
        File chosen;
        // With several candidates, only an exact, case-sensitive match on DEFAULT_H2_FILENAME is
        // accepted.
        if (candidates.length == 1) {
            chosen = candidates[0];
        } else {
            // Prefer the canonical filename; warn and skip auto-detection otherwise.
            chosen = Arrays.stream(candidates)
                       .filter(f -> f.getName().equals(DEFAULT_H2_FILENAME))
                       .findFirst()
                       .orElse(null);
            if (chosen == null) {
                log.warn("Found {} .mv.db files in {} and none is named '{}' — " +
                         "skipping H2 auto-detect here since it's ambiguous which one to use. " +
                         "Rename the intended one to '{}', or configure it explicitly (license.h2.db / .licenseJdbc(...)).",
                         candidates.length, dir, DEFAULT_H2_FILENAME, DEFAULT_H2_FILENAME);
                return null;
            }
        }
        // If the chosen entry is a directory or unreadable, return null without trying the other
        // candidates.
        if (!chosen.isFile() || !chosen.canRead()) return null;
        // H2 database path: strip the ".mv.db" suffix from the file path.
        String absolutePath = chosen.getAbsolutePath();
        // Removes the last six characters, e.g. "/home/u/license-checkout.mv.db" becomes
        // "/home/u/license-checkout". Upper-case suffixes are stripped the same way.
        return absolutePath.substring(0, absolutePath.length() - H2_FILE_SUFFIX.length());
    }

    /** Path was explicitly set — throw if we can't read it. */
    private static Properties loadRequired(String path) throws LicenseException {
        File file = new File(path);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new LicenseException(
                LicenseException.ErrorCode.CONFIGURATION_ERROR,
                "License properties file not found or not readable: " + path);
        }
        return readFile(file);
    }

    private static Properties readFile(File file) throws LicenseException {
        Properties raw = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            // Properties.load(InputStream) decodes the file as ISO-8859-1.
            raw.load(in);
        } catch (IOException e) {
            throw new LicenseException(
                LicenseException.ErrorCode.CONFIGURATION_ERROR,
                "Failed to read license properties file: " + file, e);
        }
        // Normalize keys — lowercase + trim. Makes lookup forgiving of
        // "Override.Mac.Address" or trailing whitespace in source.
        Properties normalized = new Properties();
        // Keys that differ only by case or whitespace collapse into one, and which value survives
        // depends on unspecified iteration order.
        for (String key : raw.stringPropertyNames()) {
            normalized.setProperty(
                key.trim().toLowerCase(Locale.ROOT),
                raw.getProperty(key).trim());
        }
        return normalized;
    }
}
