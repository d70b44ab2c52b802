/*
 * Holds the constant strings of the tracker's JSON messages. The first group are message types,
 * each used both as the collector path after the url and as the array key inside "data", or as
 * schema names. The second group are field names of messages, headers and configs.
 */
package com.melvivik.autobahn.trackersdk;

public final class TrackerConfig {

    /**
     * ACTIVITIES, EVENTS and TELEMETRY are message types; EVENT and ERROR name entries of the
     * payload schema.
     */
    public static final String ACTIVITIES = "activities";
    public static final String EVENTS = "events";
    public static final String TELEMETRY = "telemetry";
    public static final String EVENT = "event";
    public static final String ERROR = "error";

    /**
     * DATA wraps every message and TELEMETRYDATA wraps a stored telemetry message.
     */
    public static final String DATA = "data";
    public static final String TELEMETRYDATA = "telemetryData";
    public static final String TIMESTAMP = "timestamp";
    public static final String PAYLOAD = "payload";
    public static final String ACTION_TYPE = "actionType";
    public static final String NAMESPACE = "namespace";
    public static final String NAMESPACE_CODE = "namespaceCode";
    public static final String MESSAGE_TYPE_CODE = "messageTypeCode";
    public static final String MESSAGE_VERSION = "messageVersion";
    public static final String MESSAGE_TRANSFER_TYPE = "messageTransferType";
    public static final String ORIGINATING_SYSTEM_CODE = "originatingSystemCode";
    public static final String COUNTRY_OF_ORIGIN = "countryOfOrigin";
    public static final String PAGE_VISIT_ID = "pageVisitId";
    public static final String USERTELEMETRY_PAGE_ACTIONS = "pageActions";
    public static final String USERTELEMETRY_PAGE_ERRORS = "pageErrors";

    private TrackerConfig() {
    }
}
