// Stand-in for the Facebook Android SDK login parts (not served by any registry): the Graph "me"
// request. The Graph API cannot be reached, so the only data known is the token's user id:
// executeAsync answers {"id": userId} when there is a token, and null without one, on the main
// looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        // Makes no network call and ignores the parameters, including any requested fields. The
        // answer holds only the token's user id, while the SDK fetches the requested fields from
        // the Graph API.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = null;
            if (accessToken != null && accessToken.getUserId() != null) {
                try {
                    me = new JSONObject().put("id", accessToken.getUserId());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (callback != null) {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
