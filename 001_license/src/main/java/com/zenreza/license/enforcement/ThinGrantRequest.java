package com.zenreza.license.enforcement;

import com.zenreza.license.jwt.Edition;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.jwt.MeteringType;
import com.zenreza.license.util.Json;

/**
 * Request body for the pool server's /grant endpoint:
 * grantType, meteringType, edition, macAddress.
 */
final class ThinGrantRequest {
    private final GrantType grantType;
    private final MeteringType meteringType;
    /** May be null; sent as JSON null. */
    private final Edition edition;

    /** Optional MAC address hint; may be null. */
    private final String macAddress;

    /**
     * No checks happen here; a null grantType or meteringType only fails when toJson calls name().
     */
    ThinGrantRequest(GrantType grantType, MeteringType meteringType,
                     Edition edition, String macAddress) {
        this.grantType = grantType;
        this.meteringType = meteringType;
        this.edition = edition;
        this.macAddress = macAddress;
    }

    String toJson() {
        // grantType and meteringType are required. A null edition or macAddress is sent as JSON
        // null rather than left out.
        return Json.object(
                "grantType", Json.str(grantType.name()),
                "meteringType", Json.str(meteringType.name()),
                "edition", edition != null ? Json.str(edition.name()) : "null",
                "macAddress", macAddress != null ? Json.str(macAddress) : "null"
        );
    }
}
