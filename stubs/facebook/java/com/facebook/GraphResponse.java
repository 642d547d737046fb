/*
 * Stand-in for the Facebook SDK (not available here): a sign-in service that signs in only an
 * identity a run or test hands to LoginManager.setPendingIdentity; without one the sign-in is
 * cancelled. It makes no network calls.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public final JSONObject getJSONObject() {
        return jsonObject;
    }
}
