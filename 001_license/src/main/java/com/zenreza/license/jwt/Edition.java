package com.zenreza.license.jwt;

import java.util.Locale;

/**
 * License edition types.
 *
 * <p>Determines licensing terms and restrictions.
 */
public enum Edition {
    /**
     * Production edition.
     */
    PRODUCTION,

    /**
     * Developer edition for development and
     * testing purposes.
     */
    DEVELOPER,

    /**
     * Trial edition.
     */
    TRIAL;

    /**
     * Get wire format value (lowercase).
     */
    public String toWireValue() {
        // Locale.ROOT keeps the wire value the same under any default locale, such as Turkish.
        return name().toLowerCase(Locale.ROOT);
    }
}
