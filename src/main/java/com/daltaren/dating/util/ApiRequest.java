/*
 * Wraps one ApiClient request and keeps its last response so callers can read fields from it after
 * their Runnable has run. execute creates a fresh ApiClient, stores the client's last response on
 * success, array success or failure, then runs onSuccess or onFailure. The getters read from that
 * stored response and fall back to empty values. cancel reaches only the client of the latest
 * execute call.
 */
package com.daltaren.dating.util;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ApiRequest{
    // log tag
    private static final String LOG_TAG = ApiRequest.class.getSimpleName();

    /**
     * Replaced by each execute call, so cancel stops only the requests of the most recent client;
     * it stays null until execute has run once.
     */
    private ApiClient client;
    /**
     * Set from client.getLastResponse() in the success and failure callbacks but not on cancel;
     * while it is null the getters return their defaults.
     */
    private JSONObject response;
    public boolean started = false;
    public int attempts = 0;

    public void cancel(){
        if(client != null) {
            client.cancelAllRequests();
        }
    }

    /**
     * Without an onFailure Runnable, onSuccess also runs when the request fails, so that Runnable
     * must check the response itself, as the sync methods do with the "success" field.
     */
    public void execute(final Context context, String action, HashMap<String, String> params, boolean needsAuth, String tag, final String loadingTxt, final Runnable onSuccess){
        execute(context, action, params, needsAuth, tag, loadingTxt, onSuccess, null);
    }

    /**
     * sends the request and keeps the response for the getters
     */
    public void execute(final Context context, String action, HashMap<String, String> params, boolean needsAuth, String tag, final String loadingTxt, final Runnable onSuccess, final Runnable onFailure){
        Log.i(LOG_TAG, "post " + action + " need login: " + needsAuth);

        client = new ApiClient(context);
        client.sendRequest(action, params, needsAuth, loadingTxt, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    response = client.getLastResponse();
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onSuccessArray(JSONArray jsonArray) {
                try {
                    // onSuccess runs only for a non-null array.
                    response = client.getLastResponse();
                    if (jsonArray!=null&&onSuccess != null) {
                        onSuccess.run();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object obj, Exception exception, String reason) {
                try {
                    response = client.getLastResponse();
                    // With no onFailure given, a failure falls through to onSuccess; with one
                    // given, onFailure runs only when a reason string came with the failure, so a
                    // failure with a null reason runs neither Runnable.
                    if (onSuccess != null&&onFailure==null) {
                        onSuccess.run();
                    }
                    if (onFailure != null&&reason!=null) {
                        onFailure.run();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                try {
                    // A cancel runs onFailure but never onSuccess, and leaves the stored response
                    // as it was.
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
            }

        });
    }

    /**
     * Returns the nested object for key, or a new empty JSONObject when no response is stored, the
     * key is missing or the value is not an object; callers can chain getJSONArray on the result
     * and get a JSONException instead of a NullPointerException.
     */
    public JSONObject getJsonObject(String key){
        if(this.response != null){
            try{
                return response.getJSONObject(key);
            }catch(JSONException ex){
                Log.e(LOG_TAG, "json parsing error", ex);
            }catch(NullPointerException ex){
                Log.e(LOG_TAG, "json attribute not found", ex);
            }
        }
        return new JSONObject();
    }

    public JSONArray getJsonArray(String key){
        if(this.response != null){
            try{
                return response.getJSONArray(key);
            }catch(JSONException ex){
                Log.e(LOG_TAG, "json parsing error", ex);
            }catch(NullPointerException ex){
                Log.e(LOG_TAG, "json attribute not found", ex);
            }
        }
        return new JSONArray();
    }

    /**
     * A missing key, a non-boolean value or no stored response all give false, so the sync methods
     * treat them like an unsuccessful request.
     */
    public boolean getBoolean(String key){
        if(this.response != null){
            try{
                return response.getBoolean(key);
            }catch(JSONException ex){
                Log.e(LOG_TAG, "json parsing error", ex);
            }catch(NullPointerException ex){
                Log.e(LOG_TAG, "json attribute not found", ex);
            }
        }
        return false;
    }

}
