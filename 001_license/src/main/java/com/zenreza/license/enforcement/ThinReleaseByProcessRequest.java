package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/** Package-private 'release all allocations for a process' request body for a thin server. */
final class ThinReleaseByProcessRequest {
    private final String grantId;
    private final long processId;

    ThinReleaseByProcessRequest(String grantId, long processId) {
        // processId is written as an unquoted JSON number, so the full long range is sent as
        // decimal digits.
        this.grantId = grantId;
        this.processId = processId;
    }

    /** {@code {"grantId":"<id>","processId":<pid>}}. */
    String toJson() {
        return Json.object(
                "grantId", Json.str(grantId),
                "processId", String.valueOf(processId));
    }
}
