package com.melvivik.autobahn.trackersdk;

/** The fields, with their JSON types, that each kind of page telemetry payload must have. */
public final class schema {

    /**
     * The top keys are the validType values passed to TrackerHelper.validPayload, which parses
     * this text on each call.
     */
    public static final String SCHEMA = "{"
            + "\"" + TrackerConfig.EVENT + "\": {\"name\": \"string\", \"timestamp\": \"string\"},"
            + "\"" + TrackerConfig.ERROR + "\": {\"message\": \"string\", \"timestamp\": \"string\"}"
            + "}";

    private schema() {
    }
}
