package com.zenreza.license.jwt;

import com.zenreza.license.LicenseException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.interfaces.ECPublicKey;
import java.text.ParseException;
import java.time.Instant;
import java.util.Date;

/**
 * Verifies grant JWTs using ECDSA P-256 (ES256).
 */
public class GrantVerifier {

    private final KeyStore keyStore;
    /**
     * When false, exp is neither required nor compared with the clock.
     */
    private final boolean checkExpiry;

    /**
     * Create a verifier with the given key store.
     *
     * @param keyStore Store for public keys
     */
    public GrantVerifier(KeyStore keyStore) {
        this(keyStore, true);
    }

    /**
     * Create a verifier with the given key store and expiry checking policy.
     *
     * @param keyStore    Store for public keys
     * @param checkExpiry Whether to verify the "exp" claim
     */
    public GrantVerifier(KeyStore keyStore, boolean checkExpiry) {
        this.keyStore = keyStore;
        this.checkExpiry = checkExpiry;
    }

    /**
     * Verify a grant JWT and return the claims.
     *
     * @param jwtString The JWT string
     * @return Verified claims
     * @throws LicenseException if verification fails
     */
    public VerifiedClaims verify(String jwtString) throws LicenseException {
        if (jwtString == null || jwtString.isBlank()) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "JWT string is empty");
        }

        SignedJWT jwt;
        try {
            // Surrounding whitespace is tolerated; rawJwt in the result keeps the untrimmed input.
            jwt = SignedJWT.parse(jwtString.trim());
        } catch (ParseException e) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "Failed to parse JWT: " + e.getMessage(), e);
        }

        // Get key ID from header
        String keyId = jwt.getHeader().getKeyID();
        // A missing kid is reported as KEY_NOT_FOUND before any key lookup.
        if (keyId == null || keyId.isBlank()) {
            throw new LicenseException(
                    LicenseException.ErrorCode.KEY_NOT_FOUND,
                    "JWT missing key ID (kid) header");
        }

        // Load public key
        ECPublicKey publicKey = keyStore.getPublicKey(keyId);

        // Verify signature
        try {
            // The signature is checked before the claims are read, so claims are returned only for
            // tokens whose signature matched.
            JWSVerifier verifier = new ECDSAVerifier(publicKey);
            if (!jwt.verify(verifier)) {
                throw new LicenseException(
                        LicenseException.ErrorCode.INVALID_SIGNATURE,
                        "JWT signature verification failed");
            }
        } catch (JOSEException e) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_SIGNATURE,
                    "JWT verification error: " + e.getMessage(), e);
        }

        // Parse claims
        JWTClaimsSet claims;
        try {
            claims = jwt.getJWTClaimsSet();
        } catch (ParseException e) {
            throw new LicenseException(
                    LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                    "Failed to parse JWT claims: " + e.getMessage(), e);
        }

        // Check expiry if enabled
        if (checkExpiry) {
            Date expiration = claims.getExpirationTime();
            if (expiration == null) {
                throw new LicenseException(
                        LicenseException.ErrorCode.INVALID_GRANT_FORMAT,
                        "JWT missing expiration (exp) claim");
            }
            // An exp equal to the current instant is still accepted; only a strictly earlier exp
            // fails.
            if (expiration.toInstant().isBefore(Instant.now())) {
                throw new LicenseException(
                        LicenseException.ErrorCode.EXPIRED_GRANT,
                        "JWT expired at: " + expiration);
            }
        }

        return new VerifiedClaims(claims, jwtString, keyId);
    }

    /**
     * Verify a grant JWT without expiry checks.
     */
    public VerifiedClaims verifyIgnoreExpiry(String jwtString) throws LicenseException {
        // The lenient verifier shares this key store and so reuses its key cache.
        GrantVerifier lenientVerifier = new GrantVerifier(keyStore, false);
        return lenientVerifier.verify(jwtString);
    }

    /**
     * Verified JWT claims.
     */
    public record VerifiedClaims(
            JWTClaimsSet claims,
            String rawJwt,
            String keyId
    ) {
    }
}
