/*
 * Sends POST requests to the app's JSON backend and turns each reply into ResponseCallback calls.
 * sendRequest builds the URL from the "endpoint" preference and fills RequestParams with the
 * stored session_id, the caller's params, an optional file and fixed device fields. It can show a
 * progress dialog and prepare an error dialog, then posts through one static AsyncHttpClient
 * shared by every instance. The response handler unwraps an envelope with "success", "response"
 * and "failture" keys, wipes stored preferences on a LOGIN_FAIL reply, and keeps the envelope for
 * getLastResponse. Early returns and dialog cancels call onFinish themselves; replies reach it
 * through the handler's own onFinish.
 */
package com.daltaren.dating.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.daltaren.dating.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

public class ApiClient {
    private static final String tag = ApiClient.class.getSimpleName();


    /**
     * Static, so every ApiClient posts through this one client. Each constructor call applies the
     * same settings to it again, and cancelling here or from a progress dialog stops requests
     * started by any instance.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();
    private Context context;
    /**
     * Replaced on each sendRequest that passes loadingTxt, so it holds the dialog of the latest
     * such call. The handler's onFinish and onProgress read this field rather than the dialog of
     * their own request.
     */
    private ProgressDialog progressDialog;
    /**
     * Built together with progressDialog, but shown only when a reply arrives with a status other
     * than 200.
     */
    private AlertDialog errorDialog;
    private SharedPreferences preferences;
    /**
     * When set, receives the byte counts of each progress event, cast to int.
     */
    private ProgressListener progressListener;
    /**
     * The whole envelope of the most recent 200 reply that had a callback, stored before its keys
     * are examined; null until then.
     */
    private JSONObject lastResponse;

    /**
     * Uses the context's default SharedPreferences, where session_id, endpoint and username are
     * read and written.
     */
    public ApiClient(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Up to 3 retries with a 3000 ms pause between attempts, and 30 s limits on connecting and
        // on waiting for the response.
        httpClient.setMaxRetriesAndTimeout(3, 3000);
        httpClient.setConnectTimeout(30000);
        httpClient.setResponseTimeout(30000);
        httpClient.setTimeout(30000);

        // These lists are static on AsyncHttpClient, so they apply to the whole process: I/O,
        // illegal-argument and socket-timeout failures go on the retry list, and
        // UnknownHostException goes on the blocked list.
        AsyncHttpClient.allowRetryExceptionClass(IOException.class);
        AsyncHttpClient.allowRetryExceptionClass(IllegalArgumentException.class);
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        AsyncHttpClient.blockRetryExceptionClass(UnknownHostException.class);
    }

    /**
     * Cancels every request on the shared client, including those started by other ApiClient
     * instances; true lets running requests be interrupted. An exception is only logged.
     */
    public void cancelAllRequests() {
        Log.d(tag, "cancelAllRequests");
        try {
            httpClient.cancelAllRequests(true); // cancel pending requests
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mutates params: a "file" entry is removed once it is attached. Returns early with no
     * callback when the context is null. Returns early with onFailure and then onFinish when
     * offline, or when login is required and no session is stored. Hands back the request's
     * handle, or null when it returns early.
     */
    public RequestHandle sendRequest(final String endpoint, final HashMap<String, String> params, boolean loginRequired, final String loadingTxt, final ResponseCallback callback) {

        // The callback hears nothing on this path, not even onFinish.
        if (this.context == null) {
            Log.e(tag, "no context!");
            return null;
        }

        // True when no loadingTxt is given. In that case no progress or error dialog is built
        // here, and the error-dialog steps below are skipped.
        final boolean progressBar = loadingTxt == null;


        String baseUrl = "https://api.app-backend.example/v1/";
        // The debug screen's "endpoint" setting: "live" keeps the URL above, any other value is
        // the base URL to use instead.
        String endpointSetting = preferences.getString("endpoint", "live");
        if (!endpointSetting.equals("live")) {
            baseUrl = endpointSetting;
        }
        // The endpoint is appended with no separator, so a base taken from the setting must end
        // with a slash, as the built-in one does.
        final String url = baseUrl + endpoint;

        // Collects everything sent. A later put with the same key replaces the earlier value, so
        // the device fields added last win over caller keys of the same name.
        final RequestParams requestParams = new RequestParams();
        // Marks the body as repeatable so it can be sent again when the client retries.
        requestParams.setHttpEntityIsRepeatable(true);

        // Init progress and error dialogs
        try {
            // A failure while building the dialogs is only logged, and the request still goes
            // ahead.
            if (!progressBar) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(context.getString(R.string.pleaseWait));
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // Cancelling the dialog stops all requests on the shared client. This listener is
                // replaced further down before the dialog is shown.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (httpClient != null) {
                            try {
                                httpClient.cancelAllRequests(true); // cancel pending requests
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // The message set here is replaced with apiCallError just before the dialog is
                // shown.
                errorDialog = new AlertDialog.Builder(context).create();
                errorDialog.setMessage(context.getString(R.string.connectionFail));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The offline check runs before the session and file checks, so an offline call reports
        // OfflineException even when a login would also be missing. The message dialog appears
        // only for calls that pass loadingTxt. The callback gets the offline text both as the
        // exception message and as the error message.
        if (!AppUtils.isNetworkAvailable(context)) {
            if (loadingTxt != null) {
                AppUtils.showMessageDialog(context, context.getString(R.string.offline));
            }
            if (callback != null) {
                callback.onFailure(null, new OfflineException(context.getString(R.string.offline)), context.getString(R.string.offline));
                callback.onFinish();
            }
            return null;
        }

        // login required but session missing?
        String sessionId = preferences.getString("session_id", "");
        // Without loginRequired no session_id is sent, even if one is stored. With it, an empty
        // stored value ends the call with LoginRequiredException and an empty error message.
        if (loginRequired) {
            if (sessionId.equals("")) {
                Log.e(tag, "Session empty but needed for request.");
                if (callback != null) {
                    callback.onFailure(null, new LoginRequiredException("Login required"), "");
                    callback.onFinish();
                }
                return null;
            } else {
                // Added before the caller's params, so a "session_id" entry in params replaces it.
                requestParams.put("session_id", sessionId);
            }
        }

        // set params
        if (params != null && params.containsKey("file") && params.get("file") != null) {
            try {
                // The "file" value is a path. RequestParams throws FileNotFoundException when that
                // file is missing, and the call then ends with the picFileError message.
                File file = new File(params.get("file"));
                Log.d(tag, "send File: " + file.getAbsolutePath() + "; can read: " + file.canRead() + "; size: " + file.length());

                requestParams.put("file", file);

                // Removed so the loop below does not also send the path as a text field.
                params.remove("file");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(null, e, context.getString(R.string.picFileError));
                    callback.onFinish();
                }
                return null;
            }

            // With a file, the dialog switches to a horizontal bar that onProgress fills in
            // kilobytes.
            if (this.progressDialog != null) {
                this.progressDialog.setProgress(0);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
        }

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.put(entry.getKey(), entry.getValue());
            }
        }

        // add device name
        requestParams.put("device", DeviceInfo.deviceName);

        // version code
        requestParams.put("version_code", String.valueOf(AppUtils.getVersionCode(context)));


        // app language
        // For example, "de" is sent as "DE".
        requestParams.put("lang", AppUtils.getLocale(context).getLanguage().toUpperCase());


        // timezone
        requestParams.put("timezone", DeviceInfo.timezone);

        // show alert
        try {
            // The loadingTxt replaces the pleaseWait message set when the dialog was built.
            if (loadingTxt != null && this.progressDialog != null) {
                this.progressDialog.setMessage(loadingTxt);
                // Replaces the cancel listener set above, so cancelling also tells the callback,
                // with onCancel followed by onFinish.
                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (httpClient != null) {
                            if (callback != null) {
                                callback.onCancel();
                                callback.onFinish();
                            }
                            try {
                                httpClient.cancelAllRequests(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                this.progressDialog.show();
            }
            // "Try again" resends with the same arguments; "Cancel" reports onCancel then
            // onFinish.
            if (!progressBar && errorDialog != null) {
                // set error dialog action
                errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.tryAgain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Builds fresh dialogs and a new request from the captured arguments; the
                        // handle it returns is dropped.
                        sendRequest(endpoint, params, loginRequired, loadingTxt, callback);
                    }
                });
                errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onCancel();
                            callback.onFinish();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // fire request
        Log.d(tag, "Request to " + url);

        // Posts asynchronously and returns the handle at once; the handler below turns the reply
        // into callback calls.
        return httpClient.post(context, url, requestParams, new JsonHttpResponseHandler() {
            // Reached when the library reports a failure with a plain-text body. The callback gets
            // the throwable wrapped in a new Exception and no error message, and the error dialog
            // is not shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                try {
                    Log.d(tag, "post->onFailure() -> status:" + statusCode);
                    if (responseString != null) {
                        Log.e(tag, "post->onFailure() -> response:" + responseString);
                    }
                    if (callback != null) {
                        callback.onFailure(null, new Exception(throwable), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs when the library counts the reply as successful and its body parses to a JSON
            // object.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    // Collects only headers whose names contain "X-Upstream", for the log line.
                    String headersReadable = "";
                    for (Header header : headers) {
                        if (header.getName().contains("X-Upstream")) {
                            headersReadable += header.getName() + ": " + header.getValue() + " ";
                        }
                    }
                    Log.d(tag, "post->onSuccess() -> status: " + statusCode + " " + headersReadable + " response: " + jsonObject.toString());

                    // Only status 200 is accepted. A 204 reply, for example, is reported as a
                    // ConnectException with the text "status 204", and the error dialog, if one
                    // was built, is shown with apiCallError. With no callback the reply is only
                    // logged and lastResponse stays unchanged.
                    if (statusCode != HttpStatus.SC_OK || callback == null) {
                        if (callback != null) {
                            callback.onFailure(null, new ConnectException("status " + statusCode), null);
                            if (!progressBar && errorDialog != null) {
                                errorDialog.setMessage(context.getString(R.string.apiCallError));
                                errorDialog.show();
                            }
                        }
                    } else {
                        lastResponse = jsonObject;

                        // LOGIN_FAIL is checked before "success", so it takes effect even when
                        // success is true.
                        if (jsonObject.has("failture") && jsonObject.optString("failture").equals("LOGIN_FAIL")) {
                            Log.d(tag, "not logged in");

                            // Editor.clear is applied before the puts, and the read still sees the
                            // stored value, so only username and the endpoint setting survive the wipe.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.clear();
                            editor.putString("username", preferences.getString("username", ""));
                            editor.putString("endpoint", preferences.getString("endpoint", "live"));
                            editor.apply();

                            // The user sees the relogin toast, and the callback gets
                            // LoginRequiredException carrying the same text.
                            AppUtils.showToast(context, context.getString(R.string.relogin));
                            callback.onFailure(null, new LoginRequiredException("LOGIN_FAIL"), context.getString(R.string.relogin));
                        } else if (jsonObject.optBoolean("success")) {
                            // The type of "response" picks the callback: an object goes to
                            // onSuccess, an array to onSuccessArray, and true to onSuccess with an
                            // empty object. A missing value or any other type also gives an empty
                            // object and logs an error.
                            if (jsonObject.opt("response") instanceof JSONObject) {
                                callback.onSuccess(jsonObject.optJSONObject("response"));
                            } else if (jsonObject.opt("response") instanceof JSONArray) {
                                callback.onSuccessArray(jsonObject.optJSONArray("response"));
                            } else if (jsonObject.opt("response") instanceof Boolean) {
                                // A false "response" with success true reports onFailure with all
                                // arguments null.
                                if (jsonObject.getBoolean("response")) {
                                    callback.onSuccess(new JSONObject());
                                } else {
                                    callback.onFailure(null, null, null);
                                }
                            } else {
                                callback.onSuccess(new JSONObject());
                                Log.e(tag, "Response null or type unknown");
                            }

                        } else {
                            // get failture
                            String failture = null;
                            // Builds the error text from "failture". A missing key makes getString
                            // throw, which is caught and leaves failture null. A JSON null passes
                            // the non-empty test because org.json renders it as the text "null",
                            // so isNull is what turns it back into null.
                            try {
                                if (jsonObject.optString("failture") != null && !jsonObject.getString("failture").isEmpty()) {
                                    if (jsonObject.get("failture") instanceof JSONArray) {
                                        // An array is parsed again from its text and each entry
                                        // gets a trailing newline, so ["Name taken","Too short"]
                                        // gives "Name taken\nToo short\n".
                                        JSONArray failMsgs = new JSONArray(jsonObject.optString("failture"));
                                        failture = "";
                                        for (int i=0; i<failMsgs.length(); i++) {
                                            failture += failMsgs.getString(i) + "\n";
                                        }

                                    } else {
                                        failture = !jsonObject.isNull("failture") ? jsonObject.optString("failture") : null;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // When "response" is neither an object nor an array, the failure is
                            // reported with a null object.
                            if (jsonObject.opt("response") instanceof JSONObject) {
                                callback.onFailure(jsonObject.getJSONObject("response"), null, failture);
                            } else if (jsonObject.opt("response") instanceof JSONArray) {
                                callback.onFailure(jsonObject.getJSONArray("response"), null, failture);
                            } else {
                                callback.onFailure(null, null, failture);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached for a failure body that parses to a JSON object, which can be null. The
            // object is only logged; the callback gets the wrapped throwable and no error message.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                try {
                    Log.e(tag, "post->onFailure() -> status:" + statusCode);
                    if (jsonObject != null) {
                        Log.e(tag, "post->onFailure() -> response:" + jsonObject.toString());
                    }
                    if (callback != null) {
                        callback.onFailure(null, new Exception(throwable), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Same handling as the object overload, for a failure body that parses to a JSON
            // array.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray jsonArray) {
                try {
                    Log.d(tag, "post->onFailure() -> status:" + statusCode);
                    if (jsonArray != null) {
                        Log.e(tag, "post->onFailure() -> response:" + jsonArray.toString());
                    }
                    if (callback != null) {
                        callback.onFailure(null, new Exception(throwable), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The library calls this after the success or failure handling above. It dismisses
            // whichever dialog progressDialog holds at that moment, then reports onFinish.
            @Override
            public void onFinish() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (callback != null) {
                        callback.onFinish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(long bytesSent, long bytesTotal) {
                try {
                    if (progressDialog != null) {
                        // Counts are shown in kB by dividing by 1000, so 2,500,000 of 5,000,000
                        // bytes appears as "2500 / 5000 kB".
                        progressDialog.setMax((int) (bytesTotal / 1000));
                        progressDialog.setProgress((int) (bytesSent / 1000));
                        progressDialog.setProgressNumberFormat("%1d / %2d kB");
                    }
                    // The listener gets raw byte counts, not kB.
                    if (progressListener != null) {
                        progressListener.onProgress((int) bytesSent, (int) bytesTotal);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Returns the full envelope, including "success" and "failture", of the latest 200 reply that
     * had a callback, or null before any. Failures of other kinds leave it unchanged.
     */
    public JSONObject getLastResponse() {
        return lastResponse;
    }

    /**
     * Passed to onFailure when login is required but no session is stored, and when the server
     * answers LOGIN_FAIL.
     */
    public static class LoginRequiredException extends Exception {
        public LoginRequiredException(String msg) {
            super(msg);
        }
    }

    /**
     * Passed to onFailure when the network check fails before anything is sent.
     */
    public static class OfflineException extends Exception {
        public OfflineException(String msg) {
            super(msg);
        }
    }

    /**
     * Every method is an empty default, so callers override only the events they need.
     */
    public static abstract class ResponseCallback {

        /**
         * Is called when a request has ended, after success, failure or cancel.
         */
        public void onFinish() { }

        /**
         * Is called on every success-response.
         */
        public void onSuccess(JSONObject jsonObject) { }

        /**
         * Called instead of onSuccess when a successful envelope's "response" is a JSON array.
         */
        public void onSuccessArray(JSONArray jsonArray) { }

        /**
         * Is called on every cancel.
         */
        public void onCancel() { }

        /**
         * Is called on every error.
         * @param obj Parsed object from response. Can be null, JSONObject or JSONArray (errors).
         * @param e Exception. Can be null.
         */
        public void onFailure(Object obj, Exception e, String errorMessage) { }

    }

    /**
     * progress and max receive the bytes sent and the bytes total of each progress event, cast to
     * int.
     */
    public static abstract class ProgressListener {

        /**
         * Is called with the progress of a request.
         */
        public abstract void onProgress(int progress, int max);
    }
}
