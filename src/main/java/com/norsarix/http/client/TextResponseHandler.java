/*
 * Turns raw response bytes into text before handing them to subclasses. The byte-array onSuccess
 * and onFailure callbacks decode the body with the charset given to the constructor and forward it
 * to the abstract String versions, which subclasses implement.
 */
package com.norsarix.http.client;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public abstract class TextResponseHandler extends BaseResponseHandler {
    public TextResponseHandler(String charset) {
        setCharset(charset);
    }

    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

    public static String decodeResponse(byte[] responseBody, String charset) {
        String decoded;
	try {
		decoded = responseBody == null ? null : new String(responseBody, charset);
		// strip a leading byte order mark
		return decoded != null && decoded.startsWith("\ufeff") ? decoded.substring(1) : decoded;
	} catch (UnsupportedEncodingException e) {
		LogHelper.logger.error("TextHttpRH", "Encoding response into string failed", e);
		return null;
	}
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, decodeResponse(responseBody, getCharset()));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
        onFailure(statusCode, headers, decodeResponse(responseBody, getCharset()), throwable);
    }
}
