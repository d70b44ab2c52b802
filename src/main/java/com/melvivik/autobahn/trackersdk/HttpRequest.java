package com.melvivik.autobahn.trackersdk;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** The tracker's requests to the collector and the geo service named in sdkParams. */
public class HttpRequest {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    static final OkHttpClient CLIENT = new OkHttpClient(); // one connection pool for every request

    private final JSONObject sdkParams;

    public HttpRequest(JSONObject sdkParams) {
        this.sdkParams = sdkParams;
    }

    /** POSTs the JSON body to the collector's path for the type; true when the collector accepted it. */
    public boolean sendRestAPI(String type, String body) {
        // A malformed url makes OkHttp throw IllegalArgumentException, which counts as not
        // accepted, like an IOException. The try closes the response so its connection goes back
        // to the pool.
        try (Response response = CLIENT.newCall(new Request.Builder().url(sdkParams.optString("url") + "/" + type)
                .post(RequestBody.create(body, JSON)).build()).execute()) {
            return response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Only builds the GET; the caller executes it.
     */
    public Request getmyGeo() {
        return new Request.Builder().url(sdkParams.optString("geoUrl")).build();
    }
}
