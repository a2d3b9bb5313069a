/*
 * Exposes the thin pool operations as POST endpoints. Each endpoint binds a JSON body to its
 * request record and passes it straight to ThinPoolService. Every handler wraps the service's
 * result in HTTP 200. Errors raised inside the service therefore reach the caller only through the
 * body's error, success or outcome fields, because each service method catches its own exceptions.
 */
package com.zenreza.license.server.client.pool;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller delegating to {@link ThinPoolService}.
 */
@RestController
public class ThinPoolController {

    private final ThinPoolService poolService;

    public ThinPoolController(ThinPoolService poolService) {
        this.poolService = poolService;
    }

    @PostMapping("/grant")
    public ResponseEntity<ThinGrantResponseBody> grant(@RequestBody ThinGrantRequestBody request) {
        // The status code is 200 even when the body carries an error, so clients must inspect the
        // body fields.
        return ResponseEntity.ok(poolService.grant(request));
    }

    @PostMapping("/allocate")
    public ResponseEntity<ThinAllocateResponseBody> allocate(@RequestBody ThinAllocateRequestBody request) {
        return ResponseEntity.ok(poolService.allocate(request));
    }

    @PostMapping("/release")
    public ResponseEntity<ThinReleaseResponseBody> release(@RequestBody ThinReleaseRequestBody request) {
        return ResponseEntity.ok(poolService.release(request));
    }

    @PostMapping("/clean-expired")
    public ResponseEntity<ThinAllocationListResponseBody> cleanExpired(
            @RequestBody ThinCleanExpiredRequestBody request) {
        return ResponseEntity.ok(poolService.cleanExpired(request));
    }

    @PostMapping("/release-by-process")
    public ResponseEntity<ThinAllocationListResponseBody> releaseByProcess(
            @RequestBody ThinReleaseByProcessRequestBody request) {
        return ResponseEntity.ok(poolService.releaseByProcess(request));
    }

    @PostMapping("/transaction")
    public ResponseEntity<ThinTransactionResponseBody> transaction(
            @RequestBody ThinTransactionRequestBody request) {
        // Transactions are logged whatever the edition; unlike allocate and release, the request
        // has no productionEdition flag.
        return ResponseEntity.ok(poolService.transaction(request));
    }

    @PostMapping("/transaction-batch")
    public ResponseEntity<ThinTransactionBatchResponseBody> transactionBatch(
            @RequestBody ThinTransactionBatchRequestBody request) {
        return ResponseEntity.ok(poolService.transactionBatch(request));
    }
}
