package com.zenreza.license.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Signs grant JWTs using ECDSA P-256 (ES256).
 */
public class GrantSigner {

    private static final String DEFAULT_ISSUER = "licensing.vendor.example";

    /**
     * The key is held as given and reused for every grant this signer issues.
     */
    private final ECPrivateKey privateKey;
    /**
     * A null keyId leaves kid out of the JWS header, and GrantVerifier rejects any token without a
     * kid, so such grants never verify.
     */
    private final String keyId;

    /**
     * Create a signer with the given private key and key ID.
     *
     * @param privateKey The EC private key
     * @param keyId      The kid value to put in the JWT header
     */
    public GrantSigner(ECPrivateKey privateKey, String keyId) {
        this.privateKey = privateKey;
        this.keyId = keyId;
    }

    /**
     * Load a signer from a PEM-encoded private key file.
     *
     * Supports both PKCS#8 and SEC1 formats.
     */
    public static GrantSigner fromPemFile(Path pemPath, String keyId)
            throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        // The whole file is read as UTF-8 text; read errors propagate as IOException.
        String pem = Files.readString(pemPath, StandardCharsets.UTF_8);
        return fromPemString(pem, keyId);
    }

    /**
     * Load a signer from a PEM-encoded private key string.
     *
     * Supports both PKCS#8 and SEC1 formats.
     */
    public static GrantSigner fromPemString(String pem, String keyId)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        ECPrivateKey privateKey = parseEcPrivateKey(pem);
        return new GrantSigner(privateKey, keyId);
    }

    /**
     * Create a new builder for constructing and signing a grant.
     */
    public Builder newGrant() {
        return new Builder(this);
    }

    private static ECPrivateKey parseEcPrivateKey(String pem)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        // Normalize PEM
        pem = pem.trim();

        // Labels are matched as substrings anywhere in the text. Input with neither label, such as
        // bare base64, is decoded as PKCS#8 below.
        if (pem.contains("BEGIN PRIVATE KEY")) {
            // PKCS#8 format
            return loadPkcs8(pem);
        } else if (pem.contains("BEGIN EC PRIVATE KEY")) {
            // SEC1 format
            return loadSec1(pem);
        }

        // Try PKCS#8 as fallback
        return loadPkcs8(pem);
    }

    private static ECPrivateKey loadPkcs8(String pem)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        // Malformed base64 surfaces as IllegalArgumentException from the decoder, not as
        // InvalidKeySpecException.
        byte[] decoded = stripAndDecode(pem);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
        KeyFactory kf = KeyFactory.getInstance("EC");
        return (ECPrivateKey) kf.generatePrivate(spec);
    }

    private static ECPrivateKey loadSec1(String pem)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        // SEC1 private key - need to convert to PKCS#8
        // Java's standard KeyFactory doesn't accept SEC1 directly
        // Use reflection to load BouncyCastle at runtime to avoid hard dependency
        try {
            // Load BouncyCastle classes dynamically
            Class<?> pemParserClass = Class.forName("org.bouncycastle.openssl.PEMParser");
            // Both classes are looked up by name, so this compiles and runs without BouncyCastle;
            // ClassNotFoundException sends control to the manual wrapping in the catch.
            Class<?> pemConvClass = Class.forName("org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter");

            try (var reader = new StringReader(pem)) {
                // Any lookup or invocation failure, including a parse error wrapped in
                // InvocationTargetException, is a ReflectiveOperationException and falls through
                // to the manual path.
                Object parser = pemParserClass.getConstructor(Reader.class).newInstance(reader);

                Object keyPair = pemParserClass.getMethod("readObject").invoke(parser);
                Object converter = pemConvClass.getDeclaredConstructor().newInstance();

                // getKeyPair is looked up with the exact runtime class of the parsed object as its
                // parameter type.
                KeyPair kp = (KeyPair) pemConvClass
                    .getMethod("getKeyPair", keyPair.getClass())
                    .invoke(converter, keyPair);

                // Only the private half of the pair is kept.
                return (ECPrivateKey) kp.getPrivate();
            }
        } catch (ReflectiveOperationException e) {
            // Fallback: convert SEC1 manually by wrapping in PKCS#8
            byte[] sec1Bytes = stripAndDecode(pem);
            // Wrap SEC1 in PKCS#8 structure (simplified)
            byte[] pkcs8 = wrapSec1InPkcs8(sec1Bytes);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8);
            KeyFactory kf = KeyFactory.getInstance("EC");
            return (ECPrivateKey) kf.generatePrivate(spec);
        }
    }

    /**
     * Worked size for n SEC1 bytes: version is 3 bytes, algId is 2 + 9 + 10 = 21 bytes, the octet
     * string is 2 + n, so the outer content length is 26 + n.
     */
    private static byte[] wrapSec1InPkcs8(byte[] sec1Bytes) {
        // PKCS#8 PrivateKeyInfo structure:
        // SEQUENCE {
        //   INTEGER version (0)
        //   SEQUENCE algorithm { ecPublicKey OID, prime256v1 OID }
        //   OCTET STRING privateKey (SEC1 encoded)
        // }
        // This is a simplified ASN.1 wrapping

        // Build algorithm identifier for EC P-256
        byte[] ecOid = {
            0x06, 0x07, 0x2a, (byte)0x86, 0x48, (byte)0xce, 0x3d, 0x02, 0x01  // ecPublicKey OID
        };
        byte[] p256Oid = {
            0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0xce, 0x3d, 0x03, 0x01, 0x07  // prime256v1 OID
        };

        // This length byte counts only the two OID encodings, 9 + 10 = 19 bytes.
        byte[] algId = concat(
            new byte[]{0x30, (byte)(ecOid.length + p256Oid.length)},
            ecOid, p256Oid
        );

        byte[] octetString = concat(
            new byte[]{0x04, (byte)sec1Bytes.length},
            sec1Bytes
        );

        // INTEGER 0, the PrivateKeyInfo version.
        byte[] version = {0x02, 0x01, 0x00};

        int innerLen = version.length + algId.length + octetString.length;
        // Only the outer length goes through derLength, so it may take one to three bytes.
        byte[] lenBytes = derLength(innerLen);
        byte[] header = concat(new byte[]{0x30}, lenBytes);

        // Argument order is the byte order of the DER output.
        return concat(header, version, algId, octetString);
    }

    /**
     * Definite-length DER for lengths up to 65535. Examples: 100 gives 64; 200 gives 81 C8; 300
     * gives 82 01 2C.
     */
    private static byte[] derLength(int len) {
        if (len < 128) {
            return new byte[]{(byte) len};
        } else if (len < 256) {
            return new byte[]{(byte) 0x81, (byte) len};
        } else {
            return new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) (len & 0xff)};
        }
    }

    /**
     * Copies the arrays in argument order; no arguments yields an empty array.
     */
    private static byte[] concat(byte[]... arrays) {
        int total = 0;
        for (byte[] a : arrays) total += a.length;
        byte[] result = new byte[total];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }
        return result;
    }

    /**
     * Removes any BEGIN and END line whatever its label, then all whitespace; any remaining
     * non-base64 character makes the decoder throw IllegalArgumentException.
     */
    private static byte[] stripAndDecode(String pem) {
        String base64 = pem
                .replaceAll("-----BEGIN[^-]*-----", "")
                .replaceAll("-----END[^-]*-----", "")
                .replaceAll("\\s", "");
        return Base64.getDecoder().decode(base64);
    }

    /**
     * Sign a grant with the given claims.
     *
     * @param b The grant builder with claims
     * @return The signed JWT string
     */
    String sign(Builder b) {
        // Only JOSEException is converted here; the IllegalStateException from the
        // bound-instance/quota check propagates unchanged.
        try {
            Instant now = Instant.now();
            // An explicit expiresAt wins over expiresInDays. Days are multiplied in long
            // arithmetic, so the default 365 gives 31,536,000 seconds after now.
            Instant expiresAt = b.expiresAt != null ? b.expiresAt : now.plusSeconds(b.expiresInDays * 86400L);

            // A caller-supplied id becomes the jti as is; otherwise each call draws a fresh random
            // UUID, so signing the same builder twice gives two different jti values.
            JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                    .jwtID(b.id != null ? b.id : UUID.randomUUID().toString())
                    .subject(b.tenant)
                    .issuer(b.issuer)
                    .issueTime(Date.from(now))
                    .expirationTime(Date.from(expiresAt))
                    .claim("product", b.product)
                    .claim("edition", b.edition)
                    .claim("type", b.type.name())
                    .claim("metering_type", b.meteringType.name());

            // Online/offline mode
            if (b.online != null) {
                // Written only when online(...) was called, so an absent claim is distinct from
                // false.
                claims.claim("online", b.online);
            }

            // Check-in credentials
            if (b.checkinUsername != null) {
                claims.claim("checkin_username", b.checkinUsername);
            }
            if (b.checkinPassword != null) {
                claims.claim("checkin_password", b.checkinPassword);
            }

            // Check interval (seconds between checkIn calls)
            if (b.checkIntervalSeconds != null) {
                claims.claim("check_interval_seconds", (long) b.checkIntervalSeconds);
            }

            // Grace period: seconds take precedence over days
            if (b.gracePeriodSeconds != null) {
                // When both grace forms are set, only grace_period_seconds is emitted.
                claims.claim("grace_period_seconds", (long) b.gracePeriodSeconds);
            } else if (b.gracePeriodDays != null) {
                claims.claim("grace_period_days", (long) b.gracePeriodDays);
            }

            // Flags
            if (!b.enforceCores) {
                // Only the non-default false is written; an absent enforce_cores claim stands for
                // true.
                claims.claim("enforce_cores", false);
            }

            // Bound instances
            if (!b.boundInstances.isEmpty()) {
                // Bound instances and quotas are exclusive in the token: if any instance is bound,
                // quotas are left out. LinkedHashMap keeps insertion order in the claim.
                Map<String, Map<String, Integer>> boundMap = new LinkedHashMap<>();
                b.boundInstances.forEach((mac, cores) ->
                        boundMap.put(mac, Map.of("cores", cores)));
                claims.claim("bound_instances", boundMap);
            } else if (!b.quotas.isEmpty()) {
                claims.claim("quotas", new LinkedHashMap<>(b.quotas));
            } else {
                // Reached only after the builder's own field checks have passed.
                throw new IllegalStateException("Grant must have at least one bound instance (--mac) or quota (--quota)");
            }

            // Build and sign
            JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.ES256)
                    .keyID(keyId)
                    .build();

            // Signing happens only after the bound-instance/quota check, so a grant with neither
            // is never signed.
            SignedJWT jwt = new SignedJWT(header, claims.build());
            jwt.sign(new ECDSASigner(privateKey));

            // Compact form: base64url header, payload and signature joined by dots.
            return jwt.serialize();

        } catch (JOSEException e) {
            throw new IllegalStateException("Failed to sign grant JWT: " + e.getMessage(), e);
        }
    }

    /**
     * Builder for constructing grant JWTs.
     */
    public static class Builder {
        /**
         * The builder calls back into its signer; sign() may be called more than once.
         */
        private final GrantSigner signer;
        private String id;
        private String tenant;
        private String product;
        private String edition;
        /**
         * Defaults: type RUNTIME, metering CORE, issuer DEFAULT_ISSUER, 365-day expiry, cores
         * enforced.
         */
        private GrantType type = GrantType.RUNTIME;
        private MeteringType meteringType = MeteringType.CORE;
        private String issuer = DEFAULT_ISSUER;
        private Instant expiresAt;
        private int expiresInDays = 365;
        /**
         * Boxed so that an unset value stays null and its claim is left out of the token.
         */
        private Boolean online;
        private String checkinUsername;
        private String checkinPassword;
        private Integer checkIntervalSeconds;
        private Integer gracePeriodDays;
        private Integer gracePeriodSeconds;
        private boolean enforceCores = true;

        /**
         * Keys are unique: adding the same MAC or resource again replaces its count.
         */
        private final Map<String, Integer> boundInstances = new LinkedHashMap<>();
        private final Map<String, Integer> quotas = new LinkedHashMap<>();

        private Builder(GrantSigner signer) {
            this.signer = signer;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder tenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder product(String product) {
            this.product = product;
            return this;
        }

        public Builder edition(String edition) {
            this.edition = edition;
            return this;
        }

        public Builder type(GrantType type) {
            this.type = type;
            return this;
        }

        /**
         * Set the metering type (CORE or TRANSACTIONS).
         * Defaults to CORE if not set.
         */
        public Builder meteringType(MeteringType meteringType) {
            this.meteringType = meteringType;
            return this;
        }

        public Builder issuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        /**
         * Ignored whenever expiresAt is set.
         */
        public Builder expiresInDays(int days) {
            this.expiresInDays = days;
            return this;
        }

        /**
         * Set whether this grant requires online verification.
         */
        public Builder online(boolean online) {
            this.online = online;
            return this;
        }

        /**
         * Set check-in credentials.
         */
        public Builder checkinCredentials(String username, String password) {
            this.checkinUsername = username;
            this.checkinPassword = password;
            return this;
        }

        /**
         * Set the check interval in seconds (time between license check-ins).
         */
        public Builder checkIntervalSeconds(int seconds) {
            this.checkIntervalSeconds = seconds;
            return this;
        }

        /**
         * Set the check interval in minutes.
         */
        public Builder checkIntervalMinutes(int minutes) {
            // All interval setters write the same field, so the last call wins; 5 minutes is
            // stored as 300 seconds.
            this.checkIntervalSeconds = minutes * 60;
            return this;
        }

        /**
         * Set the check interval in hours.
         */
        public Builder checkIntervalHours(int hours) {
            this.checkIntervalSeconds = hours * 3600;
            return this;
        }

        /**
         * Set the check interval in days.
         */
        public Builder checkIntervalDays(int days) {
            this.checkIntervalSeconds = days * 86400;
            return this;
        }

        /**
         * Set the grace period in days (allowed offline usage).
         * Ignored if gracePeriodSeconds is set.
         */
        public Builder gracePeriodDays(int days) {
            this.gracePeriodDays = days;
            return this;
        }

        /**
         * Set the grace period in seconds.
         * Takes precedence over gracePeriodDays.
         */
        public Builder gracePeriodSeconds(int seconds) {
            this.gracePeriodSeconds = seconds;
            return this;
        }

        /**
         * Set whether cores are enforced.
         */
        public Builder enforceCores(boolean enforce) {
            this.enforceCores = enforce;
            return this;
        }

        /**
         * Bind to a specific instance (MAC address).
         */
        public Builder boundInstance(String mac, int cores) {
            this.boundInstances.put(mac, cores);
            return this;
        }

        /**
         * Add a quota for non-MAC-bound grants.
         */
        public Builder quota(String resource, int count) {
            this.quotas.put(resource, count);
            return this;
        }

        /**
         * Sign and return the JWT string.
         */
        public String sign() {
            // Blank values count as missing. These checks run before the signer's own
            // bound-instance/quota check.
            if (tenant == null || tenant.isBlank()) {
                throw new IllegalStateException("tenant is required");
            }
            if (product == null || product.isBlank()) {
                throw new IllegalStateException("product is required");
            }
            if (edition == null || edition.isBlank()) {
                throw new IllegalStateException("edition is required");
            }
            if (type == null) {
                throw new IllegalStateException("type is required");
            }

            return signer.sign(this);
        }
    }
}
