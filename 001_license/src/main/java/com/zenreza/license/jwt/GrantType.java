package com.zenreza.license.jwt;

/**
 * Grant types for license JWTs.
 */
public enum GrantType {
    HSORT,

    BATCH,

    RUNTIME,

    SDK,

    ETP;

    public static GrantType fromString(String value) {
        // Matches ignoring case; an unknown name throws IllegalArgumentException.
        return GrantType.valueOf(value.toUpperCase());
    }
}
