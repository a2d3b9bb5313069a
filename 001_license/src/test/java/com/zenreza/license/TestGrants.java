package com.zenreza.license;

import com.zenreza.license.db.GrantRepository;
import com.zenreza.license.db.LicenseDataSource;
import com.zenreza.license.jwt.Grant;
import com.zenreza.license.jwt.GrantLoader;
import com.zenreza.license.jwt.GrantSigner;
import com.zenreza.license.jwt.KeyStore;
import com.zenreza.license.security.SecurityConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.UUID;

/**
 * Mints grants for tests with a throw-away P-256 key pair made at run time. The public half is
 * written as {@code <dir>/license-keys/<kid>.pub}: {@link #keyDir()} is the folder for
 * {@code KeyStore(Path)} and the verifying-key settings, {@link #classpathDir()} the folder to put
 * on a classpath for {@code new KeyStore()}.
 */
public final class TestGrants {

    public static final String KID = "test-" + UUID.randomUUID();
    private static final KeyPair KEYS = generate();
    private static final Path CLASSPATH_DIR = writePublicKey();

    private TestGrants() {}

    /** A builder signed with the test key; the caller sets tenant, product, edition and mode. */
    public static GrantSigner.Builder newGrant() {
        return new GrantSigner((ECPrivateKey) KEYS.getPrivate(), KID).newGrant();
    }

    /** Verifies {@code jwt} with the test key and stores it at {@code url}, as {@code license-cli import} does. */
    public static Grant store(String url, String jwt) {
        KeyStore keyStore = new KeyStore(keyDir());
        Grant grant = new GrantLoader(keyStore).load(jwt, false);
        new GrantRepository(new LicenseDataSource(url, "sa", ""), keyStore, SecurityConfig.getInstance()).store(grant);
        return grant;
    }

    /** Folder holding {@code <kid>.pub}. */
    public static Path keyDir() {
        return CLASSPATH_DIR.resolve("license-keys");
    }

    /** Folder holding {@code license-keys/<kid>.pub}. */
    public static Path classpathDir() {
        return CLASSPATH_DIR;
    }

    private static KeyPair generate() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            return gen.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path writePublicKey() {
        try {
            Path dir = Files.createTempDirectory("test-keys");
            Files.createDirectories(dir.resolve("license-keys"));
            String pem = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(KEYS.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n";
            Files.writeString(dir.resolve("license-keys").resolve(KID + ".pub"), pem);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
