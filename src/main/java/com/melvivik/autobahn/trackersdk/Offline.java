/*
 * Keeps every row of three kinds in one SQLite table, "store", where the kind column separates
 * them and the key column holds a page visit id (telemetry, invalid) or a message type (tracked).
 * Telemetry and invalid rows are written, read back and rewritten in place by key. initiateTimer
 * starts a daemon timer whose ticks call upload only while isConnected is true. upload walks
 * telemetry and tracked rows oldest first, sends each to the collector and deletes just the rows
 * the collector accepted, so rejected rows wait for a later tick. Invalid rows are never uploaded.
 */
package com.melvivik.autobahn.trackersdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracker's offline store: page telemetry messages and invalid payloads by page visit id,
 * and tracked messages kept by type, uploaded on a timer while the device is connected.
 * With no context it keeps them in memory.
 */
public class Offline extends SQLiteOpenHelper {

    /**
     * Values of the kind column: telemetry rows hold a whole page message whose "telemetryData"
     * object is what gets sent, invalid rows hold JSON array text, and tracked rows hold a ready
     * message.
     */
    static final String TELEMETRY = "telemetry";
    static final String INVALID = "invalid";
    static final String TRACKED = "tracked";

    private final Context context;
    private final HttpRequest request;

    public Offline(Context context, JSONObject sdkParams) {
        // A null database name makes SQLiteOpenHelper open an in-memory database, which is why no
        // context still works; version 1 means onUpgrade is never reached yet.
        super(context, context == null ? null : "autobahn_tracker.db", null, 1);
        this.context = context;
        this.request = new HttpRequest(sdkParams);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id gives upload its insertion order and is the handle it deletes by.
        db.execSQL("CREATE TABLE store (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL,"
                + " key TEXT NOT NULL, data TEXT NOT NULL, timestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isConnected() {
        if (context == null) {
            // Returning true lets the timer upload without asking a ConnectivityManager, which
            // needs a context.
            return true; // no context to ask: the tracker sends at once, as TrackEvent does
        }
        NetworkInfo info = manager().getActiveNetworkInfo();
        // A null active network counts as disconnected, so rows stay stored until a later tick
        // sees a connection.
        return info != null && info.isConnected();
    }

    /**
     * Writes into the sdkParams passed in, not a copy; without link properties or addresses it
     * leaves "ip" unset.
     */
    public void getip(JSONObject sdkParams) throws JSONException {
        if (context == null) {
            return;
        }
        ConnectivityManager manager = manager();
        LinkProperties link = manager.getLinkProperties(manager.getActiveNetwork());
        if (link != null && !link.getLinkAddresses().isEmpty()) {
            sdkParams.put("ip", link.getLinkAddresses().get(0).getAddress().getHostAddress());
        }
    }

    public void initiateTimer(JSONObject sdkParams) {
        // The interval is both the first delay and the period, in milliseconds: the default 30000
        // ticks first after 30 s, and a "timerInterval" of 100 ticks every 100 ms.
        long interval = sdkParams.optLong("timerInterval", 30000);
        // A daemon thread, so the timer never keeps the process alive by itself.
        new Timer("autobahn-upload", true).schedule(new TimerTask() {
            @Override
            public void run() {
                if (isConnected()) {
                    upload();
                }
            }
        }, interval, interval);
    }

    /** Sends each stored telemetry message and kept tracked message, deleting those the collector accepted. */
    void upload() {
        // Only telemetry and tracked rows are selected, ordered by id so the oldest are sent
        // first.
        try (Cursor cursor = getReadableDatabase().query("store", new String[]{"id", "kind", "key", "data"},
                "kind IN (?, ?)", new String[]{TELEMETRY, TRACKED}, null, null, "id")) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(3);
                try {
                    // A telemetry row sends only its "telemetryData" object to the telemetry path,
                    // while a tracked row is sent as stored to the path named by its key, for
                    // example "events".
                    boolean accepted = TELEMETRY.equals(cursor.getString(1))
                            ? request.sendRestAPI(TrackerConfig.TELEMETRY,
                                    new JSONObject(data).getJSONObject(TrackerConfig.TELEMETRYDATA).toString())
                            : request.sendRestAPI(cursor.getString(2), data);
                    // A row the collector rejected or never reached stays and is tried again on
                    // the next tick.
                    if (accepted) {
                        getWritableDatabase().delete("store", "id = ?", new String[]{cursor.getString(0)});
                    }
                } catch (JSONException e) {
                    // A telemetry row lacking a "telemetryData" object is logged and kept, and the
                    // loop goes on to the next row.
                    Log.e("Offline", "upload: " + e);
                }
            }
        }
    }

    public void insertTelemetryData(String pageId, String data, String timestamp) {
        insert(TELEMETRY, pageId, data, timestamp);
    }

    /**
     * True only when a row of this kind and page id exists; call it before the fetch methods,
     * since those parse whatever fetch returns.
     */
    public boolean checkTelemetryData(String pageId) {
        return fetch(TELEMETRY, pageId) != null;
    }

    public JSONObject fetchTelemetryData(String pageId) throws JSONException {
        return new JSONObject(fetch(TELEMETRY, pageId));
    }

    /**
     * Replaces the data of the matching rows and keeps their timestamp; with no matching row
     * nothing changes.
     */
    public void updateTelemetryData(String pageId, String data) {
        update(TELEMETRY, pageId, data);
    }

    public void insertInvalidData(String pageId, String data, String timestamp) {
        insert(INVALID, pageId, data, timestamp);
    }

    public boolean checkInvalidData(String pageId) {
        return fetch(INVALID, pageId) != null;
    }

    public JSONArray fetchInvalidData(String pageId) throws JSONException {
        return new JSONArray(fetch(INVALID, pageId));
    }

    public void updateInvalidData(String pageId, String data) {
        update(INVALID, pageId, data);
    }

    /** Keeps a tracked message for the timer to send to its type's path. */
    public void insertTrackedData(String type, String data, String timestamp) {
        // The type is stored as the key so upload can rebuild the collector path from it.
        insert(TRACKED, type, data, timestamp);
    }

    private ConnectivityManager manager() {
        // Needs a non-null context; isConnected and getip check for that before calling.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void insert(String kind, String key, String data, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("key", key);
        values.put("data", data);
        values.put("timestamp", timestamp);
        // Always adds a new row, even when one with this kind and key exists; existing rows are
        // changed through update instead.
        getWritableDatabase().insert("store", null, values);
    }

    private String fetch(String kind, String key) {
        try (Cursor cursor = getReadableDatabase().query("store", new String[]{"data"}, "kind = ? AND key = ?",
                new String[]{kind, key}, null, null, null)) {
            // Null when no row matches; only the first row of the result is read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void update(String kind, String key, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        getWritableDatabase().update("store", values, "kind = ? AND key = ?", new String[]{kind, key});
    }
}
