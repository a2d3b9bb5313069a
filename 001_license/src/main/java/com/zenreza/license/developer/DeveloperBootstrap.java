package com.zenreza.license.developer;

import com.zenreza.license.LicenseActivationException;
import com.zenreza.license.LicenseException;
import com.zenreza.license.hardware.HardwareInfo;
import com.zenreza.license.util.DefaultPaths;
import com.zenreza.license.util.Json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Entry point for machine-locked developer license activation.
 *
 * <h2>Token discovery order</h2>
 * <ol>
 *   <li>{@code HEIRLOOM_ACTIVATION_TOKEN} environment variable</li>
 *   <li>File at {@code <heirloom-home>/activation.token}</li>
 * </ol>
 *
 * <h2>Server URL</h2>
 * Defaults to {@code https://licensing.vendor.example}.
 * Override with {@code HEIRLOOM_LICENSE_SERVER_URL}.
 */
public final class DeveloperBootstrap {

    private static final String ENV_TOKEN      = "HEIRLOOM_ACTIVATION_TOKEN";
    private static final String ENV_SERVER     = "HEIRLOOM_LICENSE_SERVER_URL";
    private static final String DEFAULT_SERVER = "https://licensing.vendor.example";

    private static final String ACTIVATE_PATH  = "/api/developer/activate";
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private DeveloperBootstrap() {}

    /**
     * Returns the activation token if one can be found without user interaction.
     *
     * @return the token, or {@link Optional#empty()} if not configured
     */
    public static Optional<String> findActivationToken() {
        // 1. Environment variable
        String env = System.getenv(ENV_TOKEN);
        // A blank variable falls through to the token file instead of being used as the token.
        if (env != null && !env.isBlank()) return Optional.of(env.trim());

        // 2. Token file in heirloom home
        Path tokenFile = DefaultPaths.getHeirloomHomeDir().resolve("activation.token");
        if (Files.exists(tokenFile)) {
            try {
                // A file holding only whitespace yields an empty token rather than
                // Optional.empty(), and a read failure is treated as no token.
                return Optional.of(Files.readString(tokenFile).trim());
            } catch (IOException ignored) {}
        }

        return Optional.empty();
    }

    /**
     * Returns the license-server base URL, honouring the override env var.
     */
    public static String getServerUrl() {
        String env = System.getenv(ENV_SERVER);
        // A whitespace-only override falls back to the default server.
        return (env != null && !env.isBlank()) ? env.trim() : DEFAULT_SERVER;
    }

    // ── Activation call ──────────────────────────────────────────────────────

    /**
     * POSTs to the license server and waits for a signed grant.
     *
     * @param serverUrl       base URL of the license server
     * @param activationToken activation token
     * @param hw              hardware fingerprint of this machine
     * @return the grant details and signed JWT returned by the server
     * @throws LicenseActivationException if activation fails (token invalid, used, expired, network)
     */
    public static ActivateResult activate(String serverUrl, String activationToken, HardwareInfo hw)
            throws LicenseActivationException {

        String hostname  = resolveHostname();
        List<String> macs = hw.getMacAddresses().stream()
                .map(m -> m.getAddress()).collect(Collectors.toList());
        int cores = hw.getPhysicalCoreCount();

        String body = buildRequestJson(activationToken, hostname, macs, cores);

        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        try {
            HttpResponse<String> resp = client.send(
                    HttpRequest.newBuilder()
                            .uri(URI.create(serverUrl + ACTIVATE_PATH))
                            .header("Content-Type", "application/json")
                            .header("User-Agent", "Heirloom-License-Core/1.0")
                            .timeout(REQUEST_TIMEOUT)
                            .POST(HttpRequest.BodyPublishers.ofString(body))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());

            switch (resp.statusCode()) {
                case 200: return parseResponse(resp.body());
                case 404: throw new LicenseActivationException("Activation token not found");
                case 409: throw new LicenseActivationException(
                        "Activation token already used on another machine — contact Keepsake support");
                case 410: throw new LicenseActivationException(
                        "Activation token has expired — request a new one from Keepsake");
                default:  throw new LicenseActivationException(
                        "Activation failed: HTTP " + resp.statusCode() + " — " + resp.body());
            }
        } catch (LicenseException e) {
            // The status-code exceptions thrown inside the try pass through unchanged here, so
            // their messages reach the caller without the generic "Activation failed:" prefix
            // below.
            throw e;
        } catch (Exception e) {
            // Network failures, timeouts, interruption and a malformed server URL all end up here
            // as a single activation failure that keeps the cause.
            throw new LicenseActivationException("Activation failed: " + e.getMessage(), e);
        }
    }

    /** Result of a successful activation. */
    public record ActivateResult(String grantId, String tenant, String product, String jwt) {}

    // ── Internals ────────────────────────────────────────────────────────────

    private static String resolveHostname() {
        try {
            String h = InetAddress.getLocalHost().getHostName();
            // "localhost" is reported the same as a missing name, because it would not distinguish
            // one machine from another.
            return (h == null || h.isBlank() || h.equals("localhost")) ? "unknown-host" : h;
        } catch (Exception e) {
            return "unknown-host";
        }
    }

    private static String buildRequestJson(String token, String hostname,
                                           List<String> macs, int cores) {
        return Json.object(
                "activationToken", Json.str(token),
                "hostname",        Json.str(hostname),
                "physicalCores",   String.valueOf(cores),
                "macAddresses",    Json.array(macs));
    }

    private static ActivateResult parseResponse(String json) throws LicenseActivationException {
        String grantId = Json.getString(json, "grantId");
        String tenant  = Json.getString(json, "tenant");
        String product = Json.getString(json, "product");
        String jwt     = Json.getString(json, "jwt");

        // Only grantId, tenant and jwt are required, so a successful result may still carry a null
        // product.
        if (grantId == null || tenant == null || jwt == null) {
            throw new LicenseActivationException("Malformed activation response from server");
        }
        return new ActivateResult(grantId, tenant, product, jwt);
    }
}
