/*
 * Serves checkout over HTTP: POST /checkout turns a JSON request into a downloadable SQL install
 * script, and POST /checkout/release hands borrowed cores back. Both handlers pass the request
 * fields straight to CheckoutService and branch on the result's isError. An error result becomes
 * status 422 with a JSON object holding the message. Success becomes either the script as a
 * plain-text attachment or a small JSON success object.
 */
package com.zenreza.license.server.client.checkout;

import com.zenreza.license.util.Json;

import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CheckoutController {

    private final CheckoutService checkoutService;

    public CheckoutController(CheckoutService checkoutService) {
        this.checkoutService = checkoutService;
    }

    @PostMapping(value = "/checkout")
    public ResponseEntity<byte[]> checkout(@RequestBody CheckoutRequestBody request) {
        CheckoutResult result = checkoutService.checkout(request.cores(), request.days(), request.userId(), request.macAddress());
        if (result.isError()) {
            // Json.str is applied to the message before it is placed in the object, while the
            // release success value below is passed as the bare true token.
            byte[] body = Json.object("error", Json.str(result.error())).getBytes(StandardCharsets.UTF_8);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(body);
        }
        // The script is sent as UTF-8 bytes, and the attachment disposition makes a browser save
        // it as license-checkout.sql instead of showing it.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"license-checkout.sql\"")
                .contentType(MediaType.TEXT_PLAIN)
                .body(result.sql().getBytes(StandardCharsets.UTF_8));
    }

    @PostMapping(value = "/checkout/release")
    public ResponseEntity<byte[]> release(@RequestBody CheckoutReleaseRequestBody request) {
        CheckoutReleaseResult result = checkoutService.release(request.grantId(), request.instanceId(), request.userId());
        if (result.isError()) {
            byte[] body = Json.object("error", Json.str(result.error())).getBytes(StandardCharsets.UTF_8);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(body);
        }
        // Release success carries no data beyond the flag, since the service result holds only
        // released and error.
        byte[] body = Json.object("success", "true").getBytes(StandardCharsets.UTF_8);
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(body);
    }
}
