package com.zenreza.license.server.client.pool;

import com.zenreza.license.TestGrants;
import com.zenreza.license.jwt.GrantType;
import com.zenreza.license.server.client.ThinServerTestBase;
import com.zenreza.license.util.Json;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ThinPoolEndpointsTest extends ThinServerTestBase {

    private String post(String path, String json) throws Exception {
        HttpResponse<String> resp = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(baseUrl() + path))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, resp.statusCode(), resp.body());
        return resp.body();
    }

    @Test
    void grantReturnsTheStoredJwtForItsTypeAndNamesAMissingType() throws Exception {
        String jwt = TestGrants.newGrant().id("thin-grant-sdk").tenant("acme").product("etl")
                .edition("PRODUCTION").type(GrantType.SDK).quota("cores", 8).sign();
        store(jwt);

        String found = post("/grant", Json.object("grantType", Json.str("SDK"), "meteringType", Json.str("CORE")));
        assertEquals(jwt, Json.getString(found, "jwt"));
        assertNull(Json.getString(found, "error"));

        String missing = post("/grant", Json.object("grantType", Json.str("HSORT"), "meteringType", Json.str("CORE")));
        assertNull(Json.getString(missing, "jwt"));
        assertEquals("No license grant of type HSORT found", Json.getString(missing, "error"));
    }
}
