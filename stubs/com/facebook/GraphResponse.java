// Stand-in for the Facebook Android SDK login parts (not served by any registry): the answer of a
// Graph API request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }
}
