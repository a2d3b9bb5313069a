package com.zenreza.license.jwt;

import com.zenreza.license.LicenseException;

/**
 * Loads and verifies JWT grants.
 *
 * <p>This class provides a convenient way to verify a JWT and parse it
 * into a Grant object in a single operation.
 */
public class GrantLoader {

    private final GrantVerifier verifier;
    private final GrantParser parser;

    /**
     * Create a new GrantLoader with the specified key store.
     *
     * @param keyStore store containing Heirloom public keys
     */
    public GrantLoader(KeyStore keyStore) {
        // GrantParser keeps no state, so one instance serves every load call.
        this.verifier = new GrantVerifier(keyStore);
        this.parser = new GrantParser();
    }

    /**
     * Load and verify a grant JWT, including its expiration.
     *
     * @param jwtString the JWT string to verify and parse
     * @return verified and parsed Grant object
     * @throws LicenseException if verification or parsing fails
     */
    public Grant load(String jwtString) throws LicenseException {
        // Signature and expiry are checked before parsing, so parse only ever sees verified
        // claims.
        GrantVerifier.VerifiedClaims verified = verifier.verify(jwtString);
        return parser.parse(verified);
    }

    /**
     * Load and verify a grant JWT with optional expiration check.
     *
     * <p>When verifyExpiration is false, expired grants are accepted.
     *
     * @param jwtString        the JWT string to verify and parse
     * @param verifyExpiration whether to verify expiration
     * @return verified and parsed Grant object
     * @throws LicenseException if verification or parsing fails
     */
    public Grant load(String jwtString, boolean verifyExpiration) throws LicenseException {
        // With verifyExpiration false the returned Grant may already be expired. Callers then rely
        // on isExpired, isExpiredWithGrace or isInGracePeriod.
        GrantVerifier.VerifiedClaims verified = verifyExpiration
            ? verifier.verify(jwtString)
            : verifier.verifyIgnoreExpiry(jwtString);
        return parser.parse(verified);
    }
}
