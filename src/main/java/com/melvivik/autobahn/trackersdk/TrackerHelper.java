/*
 * Builds a page's telemetry header from sdkParams with empty action and error arrays, then lays
 * any "pageActivityConfig" fields over it. validPayload checks a payload against one named entry
 * of a schema JSON string and reports every missing or mistyped field as text. getISOTimestamp
 * supplies the timestamps stored with offline rows.
 */
package com.melvivik.autobahn.trackersdk;

import java.time.Instant;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackerHelper {

    /**
     * Copied from sdkParams by opt; an absent key yields null, and org.json put with a null value
     * leaves the key out.
     */
    private static final String[] HEADER_KEYS = {TrackerConfig.MESSAGE_TYPE_CODE, TrackerConfig.MESSAGE_VERSION,
            TrackerConfig.NAMESPACE_CODE, TrackerConfig.ORIGINATING_SYSTEM_CODE};

    private TrackerHelper() {
    }

    /** A page visit's telemetry header from sdkParams and its "pageActivityConfig". */
    public static JSONObject getTelemetryPayload(JSONObject sdkParams) throws JSONException {
        JSONObject header = new JSONObject();
        for (String key : HEADER_KEYS) {
            header.put(key, sdkParams.opt(key));
        }
        header.put(TrackerConfig.MESSAGE_TRANSFER_TYPE, "OfflineCacheUpload");
        // Fresh arrays that page actions and errors are appended to later.
        header.put(TrackerConfig.USERTELEMETRY_PAGE_ACTIONS, new JSONArray());
        header.put(TrackerConfig.USERTELEMETRY_PAGE_ERRORS, new JSONArray());
        JSONObject config = sdkParams.optJSONObject("pageActivityConfig");
        // For example, a config {"pageName": "home"} adds pageName; a config key equal to a header
        // key replaces the header's value.
        return config == null ? header : mergeTelemetryPayloadNParams(header, config);
    }

    /** Puts the fields of params over those of the header. */
    public static JSONObject mergeTelemetryPayloadNParams(JSONObject header, JSONObject params) throws JSONException {
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Changes the header in place and returns that same object.
            header.put(key, params.get(key));
        }
        return header;
    }

    public static String getISOTimestamp() {
        // ISO-8601 in UTC, ending in "Z".
        return Instant.now().toString();
    }

    /** {"result": "true"}, or {"result": "false", "errors": [...]} when the payload doesn't meet the schema of validType. */
    public static JSONObject validPayload(JSONObject payload, String validType, String schema) throws JSONException {
        JSONArray errors = new JSONArray();
        // The schema is parsed on every call; a type with no schema entry gives one error and no
        // field checks.
        JSONObject fields = new JSONObject(schema).optJSONObject(validType);
        if (fields == null) {
            errors.put("unknown payload type: " + validType);
        } else {
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!payload.has(key)) {
                    errors.put("missing field: " + key);
                } else if (!fields.getString(key).equals(jsonType(payload.get(key)))) {
                    errors.put("field " + key + " is not of type " + fields.getString(key));
                }
            }
        }
        JSONObject result = new JSONObject();
        // The result is the string "true" or "false", not a boolean, and "errors" is present only
        // when false.
        result.put("result", String.valueOf(errors.length() == 0));
        if (errors.length() > 0) {
            result.put("errors", errors);
        }
        return result;
    }

    /**
     * Integer, Long and Double all map to "number"; JSONObject.NULL and any other type map to
     * "null", so they fail every schema type.
     */
    private static String jsonType(Object value) {
        if (value instanceof String) {
            return "string";
        } else if (value instanceof Number) {
            return "number";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof JSONArray) {
            return "array";
        } else if (value instanceof JSONObject) {
            return "object";
        }
        return "null";
    }
}
