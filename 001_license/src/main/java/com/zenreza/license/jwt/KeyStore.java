package com.zenreza.license.jwt;

import com.zenreza.license.LicenseException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads and caches public keys for JWT verification.
 * Thread-safe for concurrent access.
 *
 * Keys can be loaded from:
 * - Classpath: license-keys/{kid}.pub (default)
 * - External directory (if configured)
 */
public class KeyStore {

    private static final String CLASSPATH_PREFIX = "license-keys/";
    private static final String KEY_SUFFIX = ".pub";

    /**
     * Keys stay cached per kid for the life of the store; a failed load stores nothing and is
     * retried on the next call.
     */
    private final Map<String, ECPublicKey> keyCache = new ConcurrentHashMap<>();
    private final Path externalKeyDir;

    /**
     * Create a KeyStore that only uses classpath keys.
     */
    public KeyStore() {
        this(null);
    }

    /**
     * Create a KeyStore with an optional external key directory.
     * External keys take precedence over classpath keys.
     *
     * @param externalKeyDir Optional directory containing {kid}.pub files
     */
    public KeyStore(Path externalKeyDir) {
        this.externalKeyDir = externalKeyDir;
    }

    /**
     * Get the public key for the given key ID.
     *
     * @param keyId The key ID (kid) from the JWT header
     * @return The ECPublicKey for verification
     * @throws LicenseException if the key is not found or invalid
     */
    public ECPublicKey getPublicKey(String keyId) throws LicenseException {
        if (keyId == null || keyId.isBlank()) {
            throw new LicenseException(
                    LicenseException.ErrorCode.KEY_NOT_FOUND,
                    "Key ID (kid) is required");
        }

        // Check cache first
        ECPublicKey cached = keyCache.get(keyId);
        if (cached != null) {
            return cached;
        }

        // Load and cache
        ECPublicKey key = loadKey(keyId);
        // Two threads may load the same kid at once; putIfAbsent makes both return the instance
        // stored first.
        ECPublicKey existing = keyCache.putIfAbsent(keyId, key);
        return existing != null ? existing : key;
    }

    private ECPublicKey loadKey(String keyId) throws LicenseException {
        String fileName = keyId + KEY_SUFFIX;
        // The kid comes from the token header, so a value such as "../x" is rejected when the file
        // would resolve outside the classpath prefix or the external directory. Both bases are
        // checked before anything is opened, and a rejected kid is reported as not found.
        if (!staysInside(Path.of(CLASSPATH_PREFIX), fileName)
                || (externalKeyDir != null && !staysInside(externalKeyDir, fileName))) {
            throw new LicenseException(
                    LicenseException.ErrorCode.KEY_NOT_FOUND,
                    "Public key not found: " + keyId);
        }

        // Try external directory first
        if (externalKeyDir != null) {
            // An external file shadows a classpath resource with the same kid. A missing file
            // falls through to the classpath, but a file that exists and fails to parse does not.
            Path keyPath = externalKeyDir.resolve(keyId + KEY_SUFFIX);
            if (Files.exists(keyPath)) {
                try {
                    String keyData = Files.readString(keyPath, StandardCharsets.UTF_8);
                    return parsePublicKey(keyData, keyId);
                } catch (IOException e) {
                    throw new LicenseException(
                            LicenseException.ErrorCode.KEY_LOAD_ERROR,
                            "Failed to read key file: " + keyPath, e);
                }
            }
        }

        // Try classpath
        String resourcePath = CLASSPATH_PREFIX + keyId + KEY_SUFFIX;
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new LicenseException(
                        LicenseException.ErrorCode.KEY_NOT_FOUND,
                        "Public key not found: " + keyId);
            }
            String keyData = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            return parsePublicKey(keyData, keyId);
        } catch (IOException e) {
            throw new LicenseException(
                    LicenseException.ErrorCode.KEY_LOAD_ERROR,
                    "Failed to read key from classpath: " + resourcePath, e);
        }
    }

    /**
     * Compares normalized absolute paths, so "a/../b.pub" that stays inside the base passes. A
     * name that cannot form a path counts as outside.
     */
    private static boolean staysInside(Path base, String fileName) {
        try {
            Path root = base.toAbsolutePath().normalize();
            return root.resolve(fileName).normalize().startsWith(root);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private ECPublicKey parsePublicKey(String keyData, String keyId) throws LicenseException {
        try {
            // Try JWK format first (Nimbus)
            keyData = keyData.trim();
            // Text starting with "{" is treated as a JWK, anything else as PEM; a JWK of another
            // key type is rejected, not retried as PEM.
            if (keyData.startsWith("{")) {
                JWK jwk = JWK.parse(keyData);
                if (jwk instanceof ECKey ecKey) {
                    return ecKey.toECPublicKey();
                }
                throw new LicenseException(
                        LicenseException.ErrorCode.KEY_LOAD_ERROR,
                        "Key " + keyId + " is not an EC key");
            }

            // Try PEM format
            return parsePemPublicKey(keyData, keyId);

        } catch (ParseException | JOSEException e) {
            throw new LicenseException(
                    LicenseException.ErrorCode.KEY_LOAD_ERROR,
                    "Failed to parse public key: " + keyId, e);
        }
    }

    private ECPublicKey parsePemPublicKey(String pemData, String keyId) throws LicenseException {
        try {
            // Strip PEM headers/footers and decode
            String base64 = pemData
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");

            byte[] keyBytes = Base64.getDecoder().decode(base64);

            KeyFactory kf = KeyFactory.getInstance("EC");
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            return (ECPublicKey) kf.generatePublic(spec);

        } catch (Exception e) {
            throw new LicenseException(
                    LicenseException.ErrorCode.KEY_LOAD_ERROR,
                    "Failed to parse PEM public key: " + keyId, e);
        }
    }

    /**
     * Pre-load a key into the cache.
     */
    public void preloadKey(String keyId) throws LicenseException {
        // Goes through the same cached lookup, so a bad kid fails now instead of at first
        // verification.
        getPublicKey(keyId);
    }

    /**
     * Clear the key cache.
     */
    public void clearCache() {
        // Later lookups reload from the external directory or classpath, picking up replaced key
        // files.
        keyCache.clear();
    }
}
