package com.zenreza.license.enforcement;

import com.zenreza.license.LicenseAllocationException;
import com.zenreza.license.LicenseException;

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
import java.util.function.Function;

/**
 * HTTP client for the Heirloom pool server.
 *
 * <p>Offers the <b>thin API</b> ({@link #fetchGrant}, {@link #allocateThin}, {@link #releaseThin},
 * {@link #cleanExpiredThin}, {@link #releaseByProcessThin}, {@link #transactionThin},
 * {@link #transactionBatchThin}) and the <b>legacy API</b> ({@link #allocate}, {@link #release},
 * {@link #heartbeat}).
 */
final class PoolServerClient {
    /** Timeout for establishing the connection to the pool server. */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /** Timeout for a whole request to the pool server. */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final String serverUrl;
    private final String authHeader;

    /** Single shared HttpClient - reused across all pool server calls for connection reuse. */
    private final HttpClient httpClient;

    PoolServerClient(String serverUrl) {
        this(serverUrl, null, null);
    }

    PoolServerClient(String serverUrl, String username, String password) {
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        // The Authorization header is built only for a non-blank username, and a null password
        // counts as empty: username "u" with a null password encodes "u:". A blank username sends
        // no header even if a password is given.
        this.authHeader = (username != null && !username.isBlank())
                ? "Basic " + Base64.getEncoder().encodeToString((username + ":" + (password != null ? password : "")).getBytes(StandardCharsets.UTF_8))
                : null;
        // One client is reused for every call. The 10s connect timeout is separate from the 30s
        // per-request timeout. Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Legacy allocate. Posts the full allocate request to /allocate.
     * An ERROR outcome is thrown as a {@link LicenseAllocationException}.
     */
    AllocationRepository.AllocationOutcome allocate(PoolAllocateRequest request) throws LicenseAllocationException {
        PoolAllocateResponse response = post("/allocate", request.toJson(), PoolAllocateResponse::fromJson);
        // post() turns transport failures into an ERROR outcome, so an unreachable server also
        // surfaces here as this exception.
        if (response.getOutcome() == PoolAllocateResponse.Outcome.ERROR) {
            throw new LicenseAllocationException(
                    LicenseException.ErrorCode.POOL_ALLOCATION_FAILED,
                    "Pool server allocation failed: " + response.getMessage());
        }
        return response.toAllocationOutcome();
    }

    /** Legacy release. */
    void release(PoolReleaseRequest request) {
        // The parsed reply is discarded, so the caller gets no outcome back.
        post("/release", request.toJson(), PoolReleaseResponse::fromJson);
    }

    /** Legacy heartbeat. */
    void heartbeat(PoolReleaseRequest request) {
        post("/heartbeat", request.toJson(), PoolReleaseResponse::fromJson);
    }

    // ── Thin API methods ──────────────────────────────────────────────────────

    /**
     * Fetch an activation grant JWT from the pool server.
     * POSTs to the server's /grant endpoint.
     */
    ThinGrantResponse fetchGrant(ThinGrantRequest request) {
        return post("/grant", request.toJson(), ThinGrantResponse::fromJson);
    }

    /** Thin allocate. */
    ThinAllocateResponse allocateThin(ThinAllocateRequest request) {
        // This uses the same path as legacy allocate; only the body format and the parser differ.
        return post("/allocate", request.toJson(), ThinAllocateResponse::fromJson);
    }

    /** Thin release. */
    PoolReleaseResponse releaseThin(ThinReleaseRequest request) {
        return post("/release", request.toJson(), PoolReleaseResponse::fromJson);
    }

    /** Thin clean-expired. */
    ThinAllocationListResponse cleanExpiredThin(ThinCleanExpiredRequest request) {
        return post("/clean-expired", request.toJson(), ThinAllocationListResponse::fromJson);
    }

    /** Thin release-by-process. */
    ThinAllocationListResponse releaseByProcessThin(ThinReleaseByProcessRequest request) {
        return post("/release-by-process", request.toJson(), ThinAllocationListResponse::fromJson);
    }

    /** Thin transaction. */
    ThinTransactionResponse transactionThin(ThinTransactionRequest request) {
        return post("/transaction", request.toJson(), ThinTransactionResponse::fromJson);
    }

    /** Thin transaction batch -- multiple resources in one request. */
    ThinTransactionBatchResponse transactionBatchThin(ThinTransactionBatchRequest request) {
        return post("/transaction-batch", request.toJson(), ThinTransactionBatchResponse::fromJson);
    }

    // ── Transport ─────────────────────────────────────────────────────────────

    /**
     * Unified POST: sends request, returns parsed response.
     * Non-200 statuses, I/O failures, timeouts and interruption are turned
     * into an error body passed to the parser — the host app doesn't need
     * try-catch around every call.
     *
     * @param path   URL path (e.g., "/allocate")
     * @param body   JSON request body
     * @param parser function to parse the response body
     * @return parsed response object
     */
    private <T> T post(String path, String body, Function<String, T> parser) {
        try {
            // URI.create throws IllegalArgumentException for a malformed URL. That is not an
            // IOException, so none of the catches below handle it and it reaches the caller.
            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(serverUrl + path))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Heirloom-License-Core/1.0");
            if (authHeader != null) {
                reqBuilder.header("Authorization", authHeader);
            }
            HttpRequest req = reqBuilder
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            int status = resp.statusCode();
            // Only exactly 200 is parsed as the server's body; 201 or 204 take the error path.
            if (status == 200) {
                return parser.apply(resp.body());
            }
            // Non-200: return an error object (no exception thrown)
            if (status == 401 || status == 403) {
                // The synthetic body carries an ERROR outcome and success false. Each parser reads
                // only the fields it knows.
                return parser.apply("{\"outcome\":\"ERROR\",\"success\":false,\"message\":\"Unauthorized: HTTP " + status + "\"}");
            }
            return parser.apply("{\"outcome\":\"ERROR\",\"success\":false,\"message\":\"HTTP " + status + "\"}");
        } catch (ConnectException | UnknownHostException e) {
            // Server unreachable — return error object directly
            return parser.apply("{\"outcome\":\"ERROR\",\"success\":false,\"message\":\"" + e.getMessage() + "\"}");
        } catch (HttpTimeoutException e) {
            // HttpTimeoutException is an IOException, so this catch must stay above the
            // IOException one. Connect timeouts also land here.
            return parser.apply("{\"outcome\":\"ERROR\",\"success\":false,\"message\":\"timeout\"}");
        } catch (IOException e) {
            return parser.apply("{\"outcome\":\"ERROR\",\"success\":false,\"message\":\"" + e.getMessage() + "\"}");
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            return parser.apply("{\"outcome\":\"ERROR\",\"success\":false,\"message\":\"interrupted\"}");
        }
    }
}
