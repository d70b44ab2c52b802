package com.melvivik.autobahn.trackersdk;

import http.HttpClient;
import http.Request;

import java.io.UncheckedIOException;

import org.json.JSONObject;

/** The tracker's requests to the collector and the geo service named in sdkParams. */
public class HttpRequest {

    private final JSONObject sdkParams;
    private final HttpClient client = new HttpClient();

    public HttpRequest(JSONObject sdkParams) {
        this.sdkParams = sdkParams;
    }

    /** POSTs the JSON body to the collector's path for the type; true when the collector accepted it. */
    public boolean sendRestAPI(String type, String body) {
        Request request = new Request(sdkParams.optString("url") + "/" + type, body);
        try {
            int code = client.newCall(request).execute().code();
            return code >= 200 && code < 300;
        } catch (UncheckedIOException e) {
            return false;
        }
    }

    public Request getmyGeo() {
        return new Request(sdkParams.optString("geoUrl"), null);
    }
}
