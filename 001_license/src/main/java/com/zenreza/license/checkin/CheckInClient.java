package com.zenreza.license.checkin;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

/**
 * HTTP client for sending check-in requests to the Heirloom Central Grant Server.
 *
 * Uses Java's built-in HttpClient (java.net.http) to POST a JSON payload to
 * the check-in endpoint and parses the JSON response.
 */
public class CheckInClient {

    /**
     * Bounds only opening the connection to one URL. The whole exchange is bounded by
     * REQUEST_TIMEOUT below, so each URL in the failover list can add its own wait.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Applied per request. If no response arrives within 30 s, HttpTimeoutException is thrown and
     * the next URL is tried.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final List<String> apiUrls;
    private final String authHeader;
    private final HttpClient httpClient;

    /**
     * Create a new CheckInClient with the default API URL.
     *
     * @param apiUrl The base API URL, e.g. "https://license.example.com"
     */
    public CheckInClient(String apiUrl) {
        this(List.of(apiUrl), null, null);
    }

    /**
     * Create a new CheckInClient with custom API URL and Basic auth credentials.
     *
     * @param apiUrl   The base API URL
     * @param username Basic auth username (may be null for no auth)
     * @param password Basic auth password (may be null)
     */
    public CheckInClient(String apiUrl, String username, String password) {
        this(List.of(apiUrl), username, password);
    }

    /**
     * Create a new CheckInClient with failover URLs.
     *
     * @param apiUrls Ordered list of check-in URLs.
     */
    public CheckInClient(List<String> apiUrls) {
        this(apiUrls, null, null);
    }

    /**
     * Create a new CheckInClient with failover URLs and Basic auth credentials.
     *
     * @param apiUrls  Ordered list of check-in URLs.
     * @param username Basic auth username (may be null for JWT-only auth)
     * @param password Basic auth password (may be null)
     */
    public CheckInClient(List<String> apiUrls, String username, String password) {
        if (apiUrls == null || apiUrls.isEmpty()) {
            throw new IllegalArgumentException("At least one check-in URL is required");
        }
        // The copy keeps later changes to the caller's list from altering the failover order.
        // List.copyOf also throws NullPointerException if any element is null.
        this.apiUrls = List.copyOf(apiUrls);

        // A blank username means no client-wide Authorization header. A null password encodes as
        // empty, so username "svc" is sent as Base64 of "svc:".
        if (username != null && !username.isBlank()) {
            String credentials = username + ":" + (password != null ? password : "");
            String encoded = Base64.getEncoder().encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8));
            this.authHeader = "Basic " + encoded;
        } else {
            this.authHeader = null;
        }

        // One client is shared by all attempts. NORMAL follows redirects, except from HTTPS to
        // HTTP.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Send a check-in request to the central grant server.
     * Tries each configured URL in order, falling back on connection failures only.
     * Application-level errors (401, 403, 410, 5xx) are returned immediately.
     *
     * @param request The check-in request to send
     * @return The check-in response (check isConnectionFailure() to determine if all URLs were unreachable)
     */
    public CheckInResponse checkIn(CheckInRequest request) {
        CheckInResponse lastFailure = null;

        // URLs are tried strictly in list order. Only a connection failure moves on to the next
        // URL; any HTTP status, parse error or interruption ends the loop with that result.
        for (String apiUrl : apiUrls) {
            CheckInResponse result = attempt(apiUrl, request);
            if (!result.isConnectionFailure()) {
                return result;
            }
            lastFailure = result;
        }

        // Never null here, because the constructor requires at least one URL. The loop therefore
        // either returns or sets lastFailure.
        return lastFailure;
    }

    /**
     * Never throws. Every outcome, including a malformed URL from URI.create, is mapped to a
     * CheckInResponse.
     */
    private CheckInResponse attempt(String apiUrl, CheckInRequest request) {
        try {
            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Heirloom-License-Core/1.0");

            // Credentials carried on the request take precedence over the ones given to the
            // constructor.
            String effectiveAuthHeader = requestAuthHeader(request);
            if (effectiveAuthHeader != null) {
                reqBuilder.header("Authorization", effectiveAuthHeader);
            }

            HttpRequest httpRequest = reqBuilder
                    .POST(HttpRequest.BodyPublishers.ofString(request.toJson()))
                    .build();

            HttpResponse<String> httpResponse =
                    httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

            int statusCode = httpResponse.statusCode();
            String responseBody = httpResponse.body();

            // Only 200 is parsed. Other 2xx codes fall through to "Unexpected response".
            if (statusCode == 200) {
                return CheckInResponse.fromJson(responseBody);
            } else if (statusCode == 401 || statusCode == 403) {
                return CheckInResponse.revoked("License check-in rejected: HTTP " + statusCode);
            } else if (statusCode == 410) {
                return CheckInResponse.expired("License has expired or been revoked");
            } else if (statusCode >= 500 && statusCode < 600) {
                return CheckInResponse.error("Server error: HTTP " + statusCode);
            } else {
                return CheckInResponse.error("Unexpected response: HTTP " + statusCode);
            }

        } catch (ConnectException e) {
            return CheckInResponse.connectionFailure("Connection refused: " + e.getMessage());
        } catch (UnknownHostException e) {
            return CheckInResponse.connectionFailure("Unknown host: " + e.getMessage());
        } catch (HttpTimeoutException e) {
            return CheckInResponse.connectionFailure("Request timed out");
        } catch (IOException e) {
            return CheckInResponse.connectionFailure("Network error: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag. This is returned as a plain error rather than a
            // connection failure, so the remaining URLs are not tried.
            Thread.currentThread().interrupt();
            return CheckInResponse.error("Check-in interrupted");
        } catch (Exception e) {
            return CheckInResponse.error("Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Returns null when neither the request nor the client has a username, in which case no
     * Authorization header is sent.
     */
    private String requestAuthHeader(CheckInRequest request) {
        String username = request.getCheckinUsername();
        if (username == null || username.isBlank()) {
            return authHeader;
        }

        String password = request.getCheckinPassword();
        String credentials = username + ":" + (password != null ? password : "");
        String encoded = Base64.getEncoder().encodeToString(
                credentials.getBytes(StandardCharsets.UTF_8));
        return "Basic " + encoded;
    }

    /**
     * Get the primary API URL (first in the list).
     */
    public String getApiUrl() {
        // Cannot fail, because the list is never empty.
        return apiUrls.get(0);
    }

    /**
     * Get the ordered list of all check-in URLs.
     */
    public List<String> getApiUrls() {
        return apiUrls;
    }
}
