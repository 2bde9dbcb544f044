/*
 * Gives subclasses a POST of a JSON body, started from their request() and answered through three
 * callbacks that run on the worker thread, not the caller's. Each attempt opens a fresh
 * connection, sets the fixed Content-Type and then the subclass headers, and reads a 2xx body as
 * UTF-8 text. Only the last failed attempt's error kind and exception reach onError.
 */
package com.am.analytics.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts to url on a thread of its own. A 2xx answer goes to onSuccess. A failed attempt is tried
 * again, up to ATTEMPTS in all; after the last one onError and then onRetryAttemptsFinished are
 * called once each.
 */
public abstract class HttpRequest {
    /**
     * ATTEMPTS counts the first try, so there are at most two sleeps of RETRY_DELAY ms. TIMEOUT
     * applies separately to connecting and to reading, so one attempt can wait up to 15 s for
     * each.
     */
    private static final int ATTEMPTS    = 3;
    private static final int RETRY_DELAY = 1000;
    private static final int TIMEOUT     = 15000;

    public enum Error {
        /** No connection, or it broke before an answer came. */
        CONNECTION,
        /** The server answered with a code outside 2xx. */
        RESPONSE_CODE
    }

    protected final String url;

    public HttpRequest(Context context, String url) {
        this.url = url;
    }

    public abstract void request();

    protected abstract void onSuccess(String response);

    protected abstract void onError(Error error, Exception e);

    protected abstract void onRetryAttemptsFinished();

    /**
     * headers must be non-null, because its entries are walked on every attempt.
     */
    protected void sendPost(final String data, final Map<String, String> headers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Error error = null;
                Exception exception = null;
                for (int attempt = 1; attempt <= ATTEMPTS; ++attempt) {
                    try {
                        // A malformed url throws MalformedURLException, which is an IOException,
                        // so it is reported as CONNECTION after every attempt has failed.
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        try {
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            connection.setConnectTimeout(TIMEOUT);
                            connection.setReadTimeout(TIMEOUT);
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            // These headers are set after Content-Type, so a Content-Type entry in
                            // the map replaces the default.
                            for (Map.Entry<String, String> header : headers.entrySet()) {
                                connection.setRequestProperty(header.getKey(), header.getValue());
                            }
                            OutputStream out = connection.getOutputStream();
                            out.write(data.getBytes(StandardCharsets.UTF_8));
                            out.close();

                            int code = connection.getResponseCode();
                            // Integer division keeps only the class of the code: 204 gives 2 and
                            // succeeds, while 302 gives 3 and is retried.
                            if (code / 100 == 2) {
                                // The return skips both failure callbacks. If reading the body
                                // throws an IOException, the catch below turns it into a
                                // CONNECTION failure and the request is tried again.
                                onSuccess(read(connection.getInputStream()));
                                return;
                            }
                            // A non-2xx answer does not throw. It is recorded and the loop moves
                            // on to the next attempt.
                            error = Error.RESPONSE_CODE;
                            exception = new IOException("Response code " + code + " from " + url);
                        } finally {
                            // This also runs on the success return, so the connection is released
                            // on every path.
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        error = Error.CONNECTION;
                        exception = e;
                    }
                    if (attempt < ATTEMPTS) {
                        try {
                            Thread.sleep(RETRY_DELAY);
                        } catch (InterruptedException e) {
                            // An interrupt ends the retries early, but the failure callbacks below
                            // still run. Catching the exception clears the thread's interrupt
                            // flag.
                            break;
                        }
                    }
                }
                // error is non-null here, because every attempt that does not return sets it.
                onError(error, exception);
                onRetryAttemptsFinished();
            }
        }, "HttpRequest").start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
