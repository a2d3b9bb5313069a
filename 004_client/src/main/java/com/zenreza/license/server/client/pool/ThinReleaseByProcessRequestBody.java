/*
 * Names the grant and the process id whose allocations release-by-process frees.
 */
package com.zenreza.license.server.client.pool;

public record ThinReleaseByProcessRequestBody(
        String grantId,
        long processId) {}
