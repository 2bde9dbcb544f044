/*
 * POSTs a fixed payload to Analytics.URL through HttpRequest, with Analytics.cookieString as the
 * Cookie header. It reports the outcome to a Callback: success carries nothing, while an error
 * hands back the original payload.
 */
package com.am.analytics;

import android.content.Context;

import com.am.analytics.utils.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class Requester extends HttpRequest {
    private final String data;
    private final Callback callback;

    public Requester(Context context, String data, Callback callback) {
        super(context, Analytics.URL);
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void request() {
        Map<String, String> headers = new HashMap<>();
        // The cookie is read when request runs, not when the Requester is built, so it reflects
        // the current shared value.
        headers.put("Cookie", Analytics.cookieString);
        sendPost(data, headers);
        ANLog.instance.debug("Send post request to " + url);
        ANLog.instance.debug("DATA = " + data);
        // the cookie value itself is not logged
        ANLog.instance.debug("Cookie header = " + (headers.get("Cookie") != null ? "<set>" : null));
    }

    @Override
    protected void onSuccess(String response) {
        ANLog.instance.debug("Obtain response " + response);
        callback.onSuccess();
    }

    @Override
    protected void onError(HttpRequest.Error error, Exception e) {
        ANLog.instance.debug("Error while sending request on url = " + url);
        ANLog.instance.debug("Error : " + error);
        // The callback gets the unsent payload rather than the error details, which are only
        // logged.
        callback.onError(data);
    }

    @Override
    protected void onRetryAttemptsFinished() {

    }

    public interface Callback {
        void onSuccess();
        void onError(String data);
    }
}
