/*
 * Checks that values written with object, str and array read back exactly, including quotes,
 * newlines, tabs and backslashes. It also checks that the readers return null, false, 0 or an
 * empty list for null fields, missing keys, truncated input and non-JSON bodies, instead of
 * throwing.
 */
package com.zenreza.license.util;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonTest {

    @Test
    void escapedValuesReadBackAsWritten() {
        String message = "ERROR: relation \"grants\"\n\tat C:\\db";
        String json = Json.object("message", Json.str(message), "gone", Json.str(null),
                "nested", Json.object("message", Json.str("inner")), "macs", Json.array(List.of("a\"b")));
        // The top-level "message" is returned, not the one inside "nested", even though both have
        // the same key.
        assertEquals(message, Json.getString(json, "message"));
        assertNull(Json.getString(json, "gone"));
        assertEquals("[\"a\\\"b\"]", Json.rawArray(Json.getObjectArray(json, "macs")));
    }

    @Test
    void readersGiveDefaultsForMissingNullAndNonJsonBodies() {
        String body = "{\"released\":[{\"instanceId\":\"i-1\",\"cores\":2},{\"instanceId\":\"i-2\",\"cores\":null}],"
                + "\"error\":null,\"success\":true}";
        assertNull(Json.getString(body, "error"));
        assertTrue(Json.getBoolean(body, "success"));
        List<String> items = Json.getObjectArray(body, "released");
        // A null cores value reads as 0, so the two items give [2, 0].
        assertEquals(List.of(2, 0), items.stream().map(i -> Json.getInt(i, "cores")).toList());
        assertEquals("i-2", Json.getString(items.get(1), "instanceId"));

        String html = "<html><body>502 Bad Gateway</body></html>";
        assertNull(Json.getString(html, "jwt"));
        assertFalse(Json.getBoolean(html, "success"));
        // A key with nothing after its colon gives 0 rather than an exception.
        assertEquals(0, Json.getInt("{\"count\":", "count"));
        assertTrue(Json.getObjectArray(html, "released").isEmpty());
    }
}
