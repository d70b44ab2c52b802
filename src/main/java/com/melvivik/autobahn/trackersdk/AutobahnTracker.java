/*
 * Routes activity, event and telemetry payloads to a TrackEvent under a stream name, and assembles
 * per-page telemetry messages that it stores through Offline or posts through HttpRequest. Both
 * constructors hand the same sdkParams object to TrackEvent, HttpRequest and Offline and start
 * Offline's timer with it. initTelemetry must run before saveTelemetryPageActions. It puts the
 * page config into sdkParams as pageActivityConfig, which the later method reads with
 * getJSONObject and which throws JSONException if absent. It also sets telemetryConfig. pageId is
 * shared state that both telemetry methods overwrite.
 */
package com.melvivik.autobahn.trackersdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutobahnTracker {

    public TrackEvent tracker;
    public Offline offline;
    public JSONObject sdkParams;
    /**
     * Page visit id of the latest telemetry call; Offline storage is keyed by it.
     */
    public String pageId;
    /**
     * Stays an empty object until initTelemetry assigns the merged page telemetry payload.
     */
    private JSONObject telemetryConfig;
    private HttpRequest request;
    OkHttpClient client;


    public AutobahnTracker(JSONObject sdkParams) throws JSONException {

        this.sdkParams = sdkParams;
        // Passes a null Context to TrackEvent and Offline for callers that have none.
        this.tracker = new TrackEvent(sdkParams, null);
        this.request = new HttpRequest(sdkParams);
        this.offline = new Offline(null, sdkParams);
        telemetryConfig = new JSONObject();
        offline.initiateTimer(sdkParams);
        // Uses the client held statically by HttpRequest, so every tracker shares one
        // OkHttpClient.
        client = HttpRequest.CLIENT;

    }

    public AutobahnTracker(JSONObject sdkParams, Context context) throws JSONException {
        this.sdkParams = sdkParams;
        this.tracker = new TrackEvent(sdkParams, context);
        this.request = new HttpRequest(sdkParams);
        this.offline = new Offline(context, sdkParams);
        telemetryConfig = new JSONObject();
        offline.initiateTimer(sdkParams);
        client = HttpRequest.CLIENT;

    }

    public void fetchip() throws JSONException {
        offline.getip(sdkParams);
    }

    public void sendActivity(JSONObject activityPayload) throws JSONException {
        JSONObject metaData = new JSONObject();
        this.tracker.track("activities", activityPayload, metaData);

    }

    public void sendEvent(JSONObject eventPayload) throws JSONException {
        JSONObject metaData = new JSONObject();
        this.tracker.track(TrackerConfig.EVENTS, eventPayload, metaData);

    }

    public void sendTelemetry(JSONObject telemetryPayload) throws JSONException {
        JSONObject metaData = new JSONObject();
        this.tracker.track("telemetry", telemetryPayload, metaData);
    }

    /**
     * When streamTypes is configured and metaData has a streamType, sends once for every
     * streamTypes entry whose value equals that streamType, using that value as the stream name;
     * for example, streamTypes {"web":"clicks"} with streamType "clicks" sends to "clicks". No
     * match sends nothing, two matching entries send twice, and a non-string streamType never
     * equals a string value. Without either setting, the payload goes to TrackerConfig.ACTIVITIES.
     */
    public void sendActivity(JSONObject activityPayload,JSONObject metaData) throws JSONException {

        if(this.sdkParams.has("streamTypes")) {
            if (metaData.has("streamType")) {
                Iterator<?> keys = this.sdkParams.getJSONObject("streamTypes").keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    if (metaData.get("streamType").equals(this.sdkParams.getJSONObject("streamTypes").getString(key))) {

                        this.tracker.track(this.sdkParams.getJSONObject("streamTypes").getString(key), activityPayload, metaData);
                    }

                }
            } else {
                this.tracker.track(TrackerConfig.ACTIVITIES, activityPayload, metaData);

            }
        }
        else{
            this.tracker.track(TrackerConfig.ACTIVITIES, activityPayload, metaData);

        }
    }

    /**
     * Same routing as the two-argument sendActivity, falling back to TrackerConfig.EVENTS.
     */
    public void sendEvent(JSONObject eventPayload,JSONObject metaData) throws JSONException {

        if(this.sdkParams.has("streamTypes")) {

            if (metaData.has("streamType")) {
                Iterator<?> keys = this.sdkParams.getJSONObject("streamTypes").keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    if (metaData.get("streamType").equals(this.sdkParams.getJSONObject("streamTypes").getString(key))) {
                        this.tracker.track(this.sdkParams.getJSONObject("streamTypes").getString(key), eventPayload, metaData);
                    }

                }
            } else {
                this.tracker.track(TrackerConfig.EVENTS, eventPayload, metaData);

            }
        }
        else{
            this.tracker.track(TrackerConfig.EVENTS, eventPayload, metaData);

        }

    }

    /**
     * Same routing again, falling back to TrackerConfig.TELEMETRY.
     */
    public void sendTelemetry(JSONObject telemetryPayload,JSONObject metaData) throws JSONException {

        if(this.sdkParams.has("streamTypes")) {

            if (metaData.has("streamType")) {
                Iterator<?> keys = this.sdkParams.getJSONObject("streamTypes").keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    if (metaData.get("streamType").equals(this.sdkParams.getJSONObject("streamTypes").getString(key))) {
                        this.tracker.track(this.sdkParams.getJSONObject("streamTypes").getString(key), telemetryPayload, metaData);
                    }

                }
            } else {
                this.tracker.track(TrackerConfig.TELEMETRY, telemetryPayload, metaData);

            }
        }
        else{
            this.tracker.track(TrackerConfig.TELEMETRY, telemetryPayload, metaData);

        }

    }

    /**
     * Returns a random version 4 UUID in its 36-character text form.
     */
    public String generatePageID()
    {
        return String.valueOf(UUID.randomUUID());
    }

    /**
     * Runs the request synchronously on the calling thread and parses the whole body as one JSON
     * object; a body that is not a JSON object throws JSONException.
     */
    public JSONObject getMyGeo() throws JSONException, IOException {
        Request request = new HttpRequest(sdkParams).getmyGeo();
        Response response = client.newCall(request).execute();
        return new JSONObject(response.body().string());
    }




    public void initTelemetry(JSONObject config) throws JSONException {
        JSONObject message = new JSONObject();
        // Starts as OfflineCacheUpload and switches to LiveStream only when Offline reports a
        // connection.
        message.put(TrackerConfig.MESSAGE_TRANSFER_TYPE, "OfflineCacheUpload");

        if(offline.isConnected()){
            message.put(TrackerConfig.MESSAGE_TRANSFER_TYPE, "LiveStream");
        }

        // Stores the config object itself, so the page visit id written into config further down
        // is also seen through sdkParams by saveTelemetryPageActions.
        sdkParams.put("pageActivityConfig",config);
        Log.d("init","initTelemetry: "+ config);
        Log.d("sdk","initTelemetrysdkParams: "+sdkParams);


        JSONObject temp= TrackerHelper.getTelemetryPayload(sdkParams);
        JSONObject tem = TrackerHelper.mergeTelemetryPayloadNParams(temp, config);
        tem.put(TrackerConfig.MESSAGE_TRANSFER_TYPE, message.getString(TrackerConfig.MESSAGE_TRANSFER_TYPE));
        // Routing tags are dropped from the inner payload; when config has them, they are attached
        // once at message level below.
        if((tem.has("routingTags")))
            tem.remove("routingTags");
        // Reuses a non-empty page visit id from config; a missing or empty one is replaced by a
        // new UUID, which is also written into the merged payload.
        if (config.has(TrackerConfig.PAGE_VISIT_ID)) {
            if (!config.getString(TrackerConfig.PAGE_VISIT_ID).isEmpty() && config.get(TrackerConfig.PAGE_VISIT_ID) != null) {
                pageId = config.getString(TrackerConfig.PAGE_VISIT_ID);
            } else {
                pageId = generatePageID();
                tem.put(TrackerConfig.PAGE_VISIT_ID, pageId);
            }
        } else {
            pageId = generatePageID();
            tem.put(TrackerConfig.PAGE_VISIT_ID, pageId);
        }
        config.put(TrackerConfig.PAGE_VISIT_ID, pageId);
        telemetryConfig = tem;

        JSONObject payload = new JSONObject();
        // getString throws JSONException when the merged payload lacks any of these codes, and
        // nothing is stored in that case.
        payload.put(TrackerConfig.MESSAGE_TYPE_CODE, tem.getString(TrackerConfig.MESSAGE_TYPE_CODE));
        payload.put(TrackerConfig.MESSAGE_VERSION, tem.getString(TrackerConfig.MESSAGE_VERSION));
        payload.put(TrackerConfig.ACTION_TYPE, "create");
        payload.put(TrackerConfig.NAMESPACE, tem.getString(TrackerConfig.NAMESPACE_CODE));
        payload.put(TrackerConfig.PAYLOAD, tem);
        if((config.has("routingTags"))){
            payload.put("routingTags", config.getJSONObject("routingTags"));
        }
        JSONArray arr = new JSONArray();
        arr.put(payload);

        // The message nests DATA inside TELEMETRYDATA; DATA holds the optional country, the
        // originating system code and a one-element telemetry array, and the timestamp sits beside
        // TELEMETRYDATA.
        JSONObject data = new JSONObject();
        if (sdkParams.has("country")) {
            data.put(TrackerConfig.COUNTRY_OF_ORIGIN, sdkParams.getString("country"));
        }
        data.put(TrackerConfig.ORIGINATING_SYSTEM_CODE, tem.getString(TrackerConfig.ORIGINATING_SYSTEM_CODE));
        data.put("telemetry",arr);

        JSONObject telemeData = new JSONObject();
        telemeData.put(TrackerConfig.DATA,data);

        JSONObject storedMessage = new JSONObject();
        storedMessage.put(TrackerConfig.TELEMETRYDATA, telemeData);
        storedMessage.put(TrackerConfig.TIMESTAMP, TrackerHelper.getISOTimestamp());

        // Stored under pageId, the same key that saveTelemetryPageActions later checks and
        // updates.
        offline.insertTelemetryData(pageId, storedMessage.toString(), TrackerHelper.getISOTimestamp());



    }


    /**
     * Validates payload against schema.SCHEMA, then files it under the current page visit id.
     * Invalid payloads are logged in synch mode or otherwise kept in a per-page invalid list.
     * Valid ones are appended to the page's telemetry message, which is posted when isOffline is
     * true and stored otherwise. isOffline must not be null, because it is unboxed in comparisons.
     */
    public void saveTelemetryPageActions(String validType, JSONObject payload, Boolean isOffline) throws JSONException {

        boolean flag;
        JSONObject valid;
        JSONObject message = new JSONObject();
        JSONObject tmp=sdkParams.getJSONObject("pageActivityConfig");
        // A config without a page visit id gets a new UUID on each call, so such calls never find
        // earlier stored data.
        if(!(tmp.has(TrackerConfig.PAGE_VISIT_ID))){
            pageId = generatePageID();
        }else{
            pageId =tmp.getString(TrackerConfig.PAGE_VISIT_ID);
        }
        valid = TrackerHelper.validPayload(payload, validType, schema.SCHEMA);
        // The validator's result is compared as the string "false"; any other value takes the
        // valid path.
        if (valid.getString("result").equals("false")) {
            flag = offline.checkInvalidData(pageId);
            JSONObject invalid = new JSONObject();
            JSONArray arr = new JSONArray();
            invalid.put("trackerID", sdkParams.getString("trackingID"));
            invalid.put("originatingSystemCode", sdkParams.getString("originatingSystemCode"));
            invalid.put("error",valid);
            invalid.put("payload",payload);

            arr.put(invalid);
            if(sdkParams.getBoolean("synchMode")) {
                Log.i("InValidPayload",String.valueOf(invalid));
            }
            else
            {
                // The first invalid payload for a page creates a one-element list; later ones are
                // fetched, appended and written back.
                if (flag == false) {
                    offline.insertInvalidData(pageId, arr.toString(), TrackerHelper.getISOTimestamp());
                } else {
                    JSONArray arr1 = offline.fetchInvalidData(pageId);
                    arr1.put(invalid);
                    offline.updateInvalidData(pageId, arr1.toString());

                }
            }

        } else {


            flag = offline.checkTelemetryData(pageId);

            // With no stored message for this page, a new one is built from sdkParams alone, and
            // pageId may change here to the merged payload's id or to a fresh UUID.
            if (flag == false) {

                JSONObject telemetry_header = TrackerHelper.getTelemetryPayload(sdkParams);
                JSONObject telemetryPayload = TrackerHelper.mergeTelemetryPayloadNParams(telemetry_header, new JSONObject());
                if (telemetryPayload.has(TrackerConfig.PAGE_VISIT_ID)) {
                    if (!telemetryPayload.getString(TrackerConfig.PAGE_VISIT_ID).isEmpty() && telemetryPayload.get(TrackerConfig.PAGE_VISIT_ID) != null) {
                        pageId = telemetryPayload.getString(TrackerConfig.PAGE_VISIT_ID);
                    } else {
                        pageId = generatePageID();
                        telemetryPayload.put(TrackerConfig.PAGE_VISIT_ID, pageId);
                    }
                } else {
                    pageId = generatePageID();
                    telemetryPayload.put(TrackerConfig.PAGE_VISIT_ID, pageId);
                }

                if(offline.isConnected()){
                    telemetryPayload.put(TrackerConfig.MESSAGE_TRANSFER_TYPE, "LiveStream");
                }

                JSONObject data = new JSONObject();

                data.put(TrackerConfig.MESSAGE_TYPE_CODE, telemetryPayload.getString(TrackerConfig.MESSAGE_TYPE_CODE));
                data.put(TrackerConfig.MESSAGE_VERSION, telemetryPayload.getString(TrackerConfig.MESSAGE_VERSION));
                data.put(TrackerConfig.ACTION_TYPE, "create");
                data.put(TrackerConfig.NAMESPACE, telemetryPayload.getString(TrackerConfig.NAMESPACE_CODE));
                data.put(TrackerConfig.PAYLOAD, telemetryPayload);

                // routing tags carry the originating system code when the page config defines routing tags
                JSONObject routingTags = new JSONObject();
                // Only the originating system code is sent as a routing tag, not the page config's
                // own routing tags.
                routingTags.put(TrackerConfig.ORIGINATING_SYSTEM_CODE, telemetryPayload.getString(TrackerConfig.ORIGINATING_SYSTEM_CODE));
                if(sdkParams.has("pageActivityConfig")) {
                    if ((sdkParams.getJSONObject("pageActivityConfig").has("routingTags"))) {
                        data.put("routingTags", routingTags);
                    }
                }
                JSONArray telemetryArr = new JSONArray();
                telemetryArr.put(data);

                JSONObject telemetryobj = new JSONObject();
                Log.d("TAGevents","saveTelemetryPageActions: "+sdkParams);
                if (sdkParams.has("country")) {
                    telemetryobj.put(TrackerConfig.COUNTRY_OF_ORIGIN, sdkParams.getString("country"));
                }
                telemetryobj.put(TrackerConfig.ORIGINATING_SYSTEM_CODE, telemetryPayload.getString(TrackerConfig.ORIGINATING_SYSTEM_CODE));
                telemetryobj.put("telemetry",telemetryArr);
                Log.d("TAGevents","saveTelemetryPageActions: "+telemetryobj);

                JSONObject telemeData = new JSONObject();
                telemeData.put(TrackerConfig.DATA,telemetryobj);

                message.put(TrackerConfig.TELEMETRYDATA, telemeData);
                message.put(TrackerConfig.TIMESTAMP, TrackerHelper.getISOTimestamp());

                if (isOffline == false) {

                    Log.d("get offline","offline value: "+isOffline);

                    // Creates the stored row from telemetryConfig's text; the update below then
                    // replaces it with this message.
                    offline.insertTelemetryData(pageId, telemetryConfig.toString(), TrackerHelper.getISOTimestamp());

                }


            } else {
                // Otherwise the stored message is reused, and the payload is appended to it.
                message = offline.fetchTelemetryData(pageId);

            }

            //append payload to the page actions or the page errors

            JSONArray arr = message.getJSONObject(TrackerConfig.TELEMETRYDATA).getJSONObject(TrackerConfig.DATA).getJSONArray("telemetry");
            // Takes the first telemetry entry; its payload must carry both the page action and
            // page error arrays, or getJSONArray throws JSONException.
            JSONObject telemetryMessage = arr.getJSONObject(0);
            JSONObject telemetry = telemetryMessage.getJSONObject(TrackerConfig.PAYLOAD);
            JSONArray pageActions = telemetry.getJSONArray(TrackerConfig.USERTELEMETRY_PAGE_ACTIONS);
            JSONArray pageErrors = telemetry.getJSONArray(TrackerConfig.USERTELEMETRY_PAGE_ERRORS);

            // Only TrackerConfig.EVENT goes to page actions; every other valid type is filed as a
            // page error.
            if (validType.equals(TrackerConfig.EVENT)) {
                pageActions.put(payload);
            } else {
                pageErrors.put(payload);
            }
            // Offline mode posts just the telemetryData part over REST without touching storage;
            // otherwise the grown message is written back under pageId.
            if (isOffline == true) {
                request.sendRestAPI("telemetry", message.getJSONObject("telemetryData").toString());
            } else {
                offline.updateTelemetryData(pageId, message.toString());
            }

        }

    }

    /**
     * Adds or replaces a string entry in sdkParams, which later calls here read, such as the
     * country in telemetry messages.
     */
    public void setproperty(String key,String value) throws JSONException {

        this.sdkParams.put(key,value);
    }

}
