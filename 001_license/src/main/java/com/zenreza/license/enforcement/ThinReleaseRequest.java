/*
 * Holds the grant id, instance id and production flag that identify one allocation, and renders
 * them as the JSON body for a thin-server release call.
 */
package com.zenreza.license.enforcement;

import com.zenreza.license.util.Json;

/** Package-private grant release request body for a thin server. */
final class ThinReleaseRequest {
    private final String grantId;
    private final String instanceId;
    private final boolean productionEdition;

    ThinReleaseRequest(String grantId, String instanceId, boolean productionEdition) {
        this.grantId = grantId;
        this.instanceId = instanceId;
        this.productionEdition = productionEdition;
    }

    /** {@code {"grantId":"<id>","instanceId":"<id>","productionEdition":<bool>}}. */
    String toJson() {
        // String.valueOf gives the bare literal true or false, so productionEdition is sent as a
        // JSON boolean, not a quoted string.
        return Json.object(
                "grantId", Json.str(grantId),
                "instanceId", Json.str(instanceId),
                "productionEdition", String.valueOf(productionEdition));
    }
}
