/*
 * Wraps a payload as one message: a "data" object holding the originating system code, the country
 * when sdkParams has one, the payload as a one-element array under the type, and any "routingTags"
 * from the metadata. The message goes straight to the collector when there is no offline store or
 * "synchMode" is on. Otherwise, or when sending fails and a store exists, it is kept as a tracked
 * row for the upload timer.
 */
package com.melvivik.autobahn.trackersdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the collector's message for a payload and sends it, or keeps it offline for the upload timer. */
public class TrackEvent {

    private final JSONObject sdkParams;
    private final HttpRequest request;
    private final Offline offline;

    public TrackEvent(JSONObject sdkParams, Context context) {
        this.sdkParams = sdkParams;
        this.request = new HttpRequest(sdkParams);
        // Without a context there is no store, so every message is sent at once and a failure is
        // only logged.
        this.offline = context == null ? null : new Offline(context, sdkParams);
    }

    public void track(String type, JSONObject payload, JSONObject metaData) throws JSONException {
        JSONObject data = new JSONObject();
        // getString throws when sdkParams has no originating system code, so track fails before
        // anything is sent.
        data.put(TrackerConfig.ORIGINATING_SYSTEM_CODE, sdkParams.getString(TrackerConfig.ORIGINATING_SYSTEM_CODE));
        if (sdkParams.has("country")) {
            data.put(TrackerConfig.COUNTRY_OF_ORIGIN, sdkParams.getString("country"));
        }
        // For example, type "events" and payload {"name": "login"} give data.events = [{"name":
        // "login"}], posted to url + "/events".
        data.put(type, new JSONArray().put(payload));
        if (metaData.has("routingTags")) {
            data.put("routingTags", metaData.getJSONObject("routingTags"));
        }
        JSONObject message = new JSONObject();
        message.put(TrackerConfig.DATA, data);

        // With a store and synchMode false, the send is skipped, sent stays false and the message
        // is stored.
        boolean sent = (offline == null || sdkParams.optBoolean("synchMode")) && request.sendRestAPI(type, message.toString());
        if (!sent && offline != null) {
            offline.insertTrackedData(type, message.toString(), TrackerHelper.getISOTimestamp());
        } else if (!sent) {
            Log.w("TrackEvent", "track: the collector did not take the " + type + " message");
        }
    }
}
