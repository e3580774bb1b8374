/*
 * Decides for the HTTP client whether to attempt a failed request again, and pauses before each
 * retry. retryRequest gives up once the execution count exceeds maxRetries, or when the exception
 * matches the non-retryable set but not the retryable one. Exceptions in neither set are retried.
 * Both sets are static, so classes added through the package-level add methods apply to every
 * handler instance.
 */
package com.norsarix.http.client;

import android.os.SystemClock;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

class RetryHandler implements HttpRequestRetryHandler {
    private static final HashSet<Class<?>> retryableExceptions = new HashSet<>();
    private static final HashSet<Class<?>> nonRetryableExceptions = new HashSet<>();
    private final int maxRetries;
    private final int retryIntervalMillis;

    static {
        retryableExceptions.add(NoHttpResponseException.class);
        retryableExceptions.add(UnknownHostException.class);
        retryableExceptions.add(SocketException.class);
        nonRetryableExceptions.add(InterruptedIOException.class);
        nonRetryableExceptions.add(SSLException.class);
    }

    public RetryHandler(int maxRetries, int retryIntervalMillis) {
        this.maxRetries = maxRetries;
        this.retryIntervalMillis = retryIntervalMillis;
    }

    static void addRetryableException(Class<?> exceptionClass) {
        retryableExceptions.add(exceptionClass);
    }

    static void addNonRetryableException(Class<?> exceptionClass) {
        nonRetryableExceptions.add(exceptionClass);
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        boolean shouldRetry = true;
        boolean retry = false;
        Boolean sentAttribute = (Boolean) context.getAttribute("http.request_sent");
        int requestSent = sentAttribute != null && sentAttribute ? 1 : 0;
        // With maxRetries 5, the sixth failure (executionCount 6) gives up, while the first five
        // return true after a pause.
        if (executionCount > this.maxRetries) {
            shouldRetry = false;
        } else if (!containsInstanceOf(retryableExceptions, exception) && containsInstanceOf(nonRetryableExceptions, exception)) {
            shouldRetry = false;
        }
        // a retry only happens while the context still holds the current request
        if (!shouldRetry || (context.getAttribute("http.request") != null)) {
            if (shouldRetry) {
                // The sleep runs on the calling thread, so each retry blocks that thread for
                // retryIntervalMillis.
                SystemClock.sleep(this.retryIntervalMillis);
            } else {
                exception.printStackTrace();
            }
            retry = shouldRetry;
        }
        return retry;
    }

    protected boolean containsInstanceOf(HashSet<Class<?>> set, Throwable throwable) {
        for (Class<?> clazz : set) {
            if (clazz.isInstance(throwable)) {
                return true;
            }
        }
        return false;
    }
}
