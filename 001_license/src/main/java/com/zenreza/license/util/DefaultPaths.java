/*
 * Resolves where license data is stored, with a system property taking precedence over an
 * environment variable, which in turn overrides a folder in the user's home directory.
 */
package com.zenreza.license.util;

import java.nio.file.Path;

public final class DefaultPaths {
    static final String META_FILE = "license.meta";

    private DefaultPaths() {}

    public static Path getLicenseDbPath() {
        final String sysProp = System.getProperty("heirloom.license.path");
        // Blank values count as unset, so an empty property falls through to the environment
        // variable.
        if (sysProp != null && !sysProp.isBlank()) {
            return Path.of(sysProp);
        }
        final String envVar = System.getenv("HEIRLOOM_LICENSE_PATH");
        if (envVar != null && !envVar.isBlank()) {
            return Path.of(envVar);
        }
        return getDefaultLicenseDbPath();
    }

    public static Path getHeirloomHomeDir() {
        return Path.of(System.getProperty("user.home"), ".heirloom");
    }

    private static Path getDefaultLicenseDbPath() {
        // This is the "license" folder inside the directory that getHeirloomHomeDir returns.
        return Path.of(System.getProperty("user.home"), ".heirloom", "license");
    }
}
