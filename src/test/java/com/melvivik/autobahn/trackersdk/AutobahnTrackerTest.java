/*
 * Runs the tracker under Robolectric against a local HTTP server that records the path and body of
 * every request and answers with one fixed JSON body and the status held in status. The params
 * point the collector at /collector and the geo service at /geo on that server. Tests cover
 * immediate sends, the geo lookup, stored page telemetry, invalid payloads, timer uploads and the
 * device address. Connectivity and link properties are set through Robolectric's
 * ConnectivityManager shadow.
 */
package com.melvivik.autobahn.trackersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AutobahnTrackerTest {

    /**
     * Each entry is {path, body}; a blocking queue lets tests wait for requests sent from the
     * timer thread.
     */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the server thread reads it while a test switches it between 500 and 200.
     */
    private volatile int status = 200;
    private HttpServer server;
    private JSONObject params;

    @Before
    public void startCollector() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the urls.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context catches every path, so collector and geo requests share one handler.
        server.createContext("/", exchange -> {
            received.add(new String[]{exchange.getRequestURI().getPath(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // The same answer goes to every path; getMyGeoReturnsTheAnswer reads it as the geo
            // reply.
            byte[] answer = "{\"city\": \"Pune\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        params = new JSONObject().put("url", base + "/collector").put("geoUrl", base + "/geo")
                .put("trackingID", "T-1").put("originatingSystemCode", "SHOP").put("country", "IN")
                .put("messageTypeCode", "pageTelemetry").put("messageVersion", "1").put("namespaceCode", "web")
                .put("synchMode", false);
    }

    @After
    public void stopCollector() {
        server.stop(0);
    }

    /** The "data" of the next message, which must reach the path. */
    private JSONObject data(String path) throws Exception {
        // Waits up to 5 s so timer uploads have time to arrive; a null means nothing came and the
        // assertion names the path.
        String[] request = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing reached " + path, request);
        assertEquals(path, request[0]);
        return new JSONObject(request[1]).getJSONObject("data");
    }

    private static JSONObject telemetryPayload(JSONObject data) throws Exception {
        // Reads the sent page payload at data.telemetry[0].payload.
        return data.getJSONArray("telemetry").getJSONObject(0).getJSONObject("payload");
    }

    private ConnectivityManager connect(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Offline.isConnected report disconnected.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        return manager;
    }

    private long stored(AutobahnTracker tracker) {
        // Counts rows of every kind, so it includes telemetry and tracked rows still waiting.
        return DatabaseUtils.queryNumEntries(tracker.offline.getReadableDatabase(), "store");
    }

    @Test
    public void sendsEventsActivitiesAndStreamsToTheCollector() throws Exception {
        // "streamTypes" maps "clicks" to "clickStream"; the third send names clickStream in its
        // metadata and is expected at that path and under that array key.
        AutobahnTracker tracker = new AutobahnTracker(params.put("streamTypes", new JSONObject().put("clicks", "clickStream")));
        tracker.sendEvent(new JSONObject().put("name", "login"));
        // A tracker built without a context is expected to post at once.
        JSONObject data = data("/collector/events");
        assertEquals("SHOP", data.getString("originatingSystemCode"));
        assertEquals("IN", data.getString("countryOfOrigin"));
        assertEquals("login", data.getJSONArray("events").getJSONObject(0).getString("name"));

        tracker.sendActivity(new JSONObject().put("page", "home"));
        assertEquals("home", data("/collector/activities").getJSONArray("activities").getJSONObject(0).getString("page"));

        tracker.sendEvent(new JSONObject().put("name", "tap"), new JSONObject().put("streamType", "clickStream"));
        assertEquals(1, data("/collector/clickStream").getJSONArray("clickStream").length());
    }

    @Test
    public void getMyGeoReturnsTheAnswer() throws Exception {
        assertEquals("Pune", new AutobahnTracker(params).getMyGeo().getString("city"));
        // poll needs no wait, since the handler queues the request before it answers.
        assertEquals("/geo", received.poll()[0]);
    }

    @Test
    public void pageTelemetryKeepsActionsAndErrors() throws Exception {
        // With a context and synchMode false, the two false flags below keep the page message in
        // the store, so it is read back from there.
        AutobahnTracker tracker = new AutobahnTracker(params, context);
        tracker.initTelemetry(new JSONObject().put("pageName", "home"));
        tracker.saveTelemetryPageActions(TrackerConfig.EVENT, new JSONObject().put("name", "tap").put("timestamp", "t1"), false);
        tracker.saveTelemetryPageActions(TrackerConfig.ERROR, new JSONObject().put("message", "oops").put("timestamp", "t2"), false);

        JSONObject payload = telemetryPayload(tracker.offline.fetchTelemetryData(tracker.pageId)
                .getJSONObject("telemetryData").getJSONObject("data"));
        assertEquals("home", payload.getString("pageName"));
        assertEquals("tap", payload.getJSONArray("pageActions").getJSONObject(0).getString("name"));
        assertEquals("oops", payload.getJSONArray("pageErrors").getJSONObject(0).getString("message"));

        // A true flag sends the whole page message, so both tap and swipe reach
        // /collector/telemetry.
        tracker.saveTelemetryPageActions(TrackerConfig.EVENT, new JSONObject().put("name", "swipe").put("timestamp", "t3"), true);
        assertEquals(2, telemetryPayload(data("/collector/telemetry")).getJSONArray("pageActions").length());
    }

    @Test
    public void pageTelemetryWorksWithoutAContext() throws Exception {
        AutobahnTracker tracker = new AutobahnTracker(params);
        // fetchip without a context must not throw.
        tracker.fetchip();
        tracker.initTelemetry(new JSONObject().put("pageName", "home"));
        tracker.saveTelemetryPageActions(TrackerConfig.EVENT, new JSONObject().put("name", "tap").put("timestamp", "t1"), true);
        assertEquals("tap", telemetryPayload(data("/collector/telemetry")).getJSONArray("pageActions")
                .getJSONObject(0).getString("name"));
    }

    @Test
    public void invalidPayloadsAreKeptApart() throws Exception {
        AutobahnTracker tracker = new AutobahnTracker(params, context);
        // Giving pageVisitId makes the store key known as "visit-1".
        tracker.initTelemetry(new JSONObject().put("pageVisitId", "visit-1"));
        // A numeric name fails the string type and an empty error misses both fields, so both go
        // to the invalid array, each with trackerID taken from "trackingID", and pageActions stays
        // empty.
        tracker.saveTelemetryPageActions(TrackerConfig.EVENT, new JSONObject().put("name", 7).put("timestamp", "t1"), false);
        tracker.saveTelemetryPageActions(TrackerConfig.ERROR, new JSONObject(), false);

        assertEquals(2, tracker.offline.fetchInvalidData("visit-1").length());
        assertEquals("T-1", tracker.offline.fetchInvalidData("visit-1").getJSONObject(0).getString("trackerID"));
        assertEquals(0, telemetryPayload(tracker.offline.fetchTelemetryData("visit-1").getJSONObject("telemetryData")
                .getJSONObject("data")).getJSONArray("pageActions").length());
    }

    @Test
    public void timerUploadsWhileConnectedAndDeletesWhatIsAccepted() throws Exception {
        // Disconnected first, so the roughly three 100 ms ticks during the 300 ms sleep send
        // nothing.
        connect(false);
        AutobahnTracker tracker = new AutobahnTracker(params.put("timerInterval", 100), context);
        tracker.initTelemetry(new JSONObject());
        tracker.saveTelemetryPageActions(TrackerConfig.EVENT, new JSONObject().put("name", "tap").put("timestamp", "t1"), false);
        // With a context this event is stored as a tracked row, not sent.
        tracker.sendEvent(new JSONObject().put("name", "login"));
        Thread.sleep(300);
        assertEquals(0, received.size());

        // A 500 lets requests arrive while the collector rejects them, so both rows stay: the
        // telemetry row and the tracked event.
        status = 500;
        connect(true);
        assertEquals("tap", telemetryPayload(data("/collector/telemetry")).getJSONArray("pageActions")
                .getJSONObject(0).getString("name"));
        assertEquals("login", data("/collector/events").getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals(2, stored(tracker));

        status = 200;
        // Once the collector accepts again, a later tick should delete both rows; this polls for
        // up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && stored(tracker) > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, stored(tracker));
    }

    @Test
    public void fetchipSetsTheDeviceAddress() throws Exception {
        // A connected network is needed because getip looks up link properties for the active
        // network.
        ConnectivityManager manager = connect(true);
        LinkProperties link = new LinkProperties();
        // The /24 prefix is dropped; only the host address is expected under "ip".
        link.addLinkAddress(new LinkAddress("192.168.1.23/24"));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);
        AutobahnTracker tracker = new AutobahnTracker(params, context);
        tracker.fetchip();
        assertEquals("192.168.1.23", tracker.sdkParams.getString("ip"));
    }
}
