/*
 * Builds the JSON batch for offline activity from an AnalyticsConfig, made of a header with the
 * app key, a context describing the device and app, and an event array. For each stored offline
 * timestamp it emits three events that share that time and one session id. Two timestamps
 * therefore give six events.
 */
package com.nokia.app.analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nokia.app.AnalyticsConfig;

import java.util.ArrayList;

/**
 * This class build the event payload for an event.
 */
public final class EventPayloadBuilder {

    /**
     * These short names are the keys of the emitted JSON, so changing any of them changes the
     * payload layout.
     */
    private static String rootKey = "e";
    private static String headerKey = "h";
    private static String appIdKey = "ak";
    private static String appTypeKey = "at";
    private static String contextKey = "c";

    private static String deviceTypeKey = "dt";
    private static String modelKey = "mi";
    private static String appVersionKey = "av";
    private static String appNameKey = "an";
    private static String networkVersionKey = "nv";
    private static String batchKey = "b";
    private static String timestampKey = "ts";
    private static String timezoneKey = "tz";
    private static String sessionKey = "s";
    private static String eventTypeKey = "et";
    private static String eventNameKey = "ev";
    private static String sessionIdKey = "si";
    private static String packageNameKey = "pn";
    private static String platformVersionKey = "pv";

    public static JSONObject buildPayload(final AnalyticsConfig config) throws JSONException {

        /*
         * Payload layout: {"e": {"c": {context}, "h": {header}, "b": [events]}}
         * Each offline timestamp adds a sessionStart, an sdk.activation and an appClose event.
         */

        final JSONObject payload = new JSONObject();
        final JSONObject root = new JSONObject();
        // Create header
        final JSONObject header = new JSONObject();
        // The header identifies the app by its configured key, and the app type is always the
        // literal "app".
        header.put(appIdKey, config.getAppKey());
        header.put(appTypeKey, "app");

        DebugLog.log("MIIIIIIIIII::::::" + config.getDeviceModel());

        final JSONObject context = new JSONObject();
        context.put(deviceTypeKey, config.getPlatformType());
        context.put(modelKey, config.getDeviceModel());
        context.put(appVersionKey, config.getAppVersion());
        context.put(networkVersionKey, config.getNacClientVersion());
        context.put(appNameKey, config.getAppName());
        context.put(packageNameKey, config.getScreenName());
        context.put(platformVersionKey, config.getPlatformVersion());
        // The context and header sit side by side under the root object, and the batch is added
        // beside them later.
        root.put(contextKey, context);
        root.put(headerKey, header);

        // The array is added to the root even when there are no offline timestamps, so "b" is then
        // an empty array.
        final JSONArray events = new JSONArray();
        final ArrayList<Long> offlineTimestamps = config.getOfflineTimestamps();

        DebugLog.log("Offline TimeZone File " + offlineTimestamps.isEmpty());

        // With timestamps [t1, t2], the loop appends sessionStart, sdk.activation and appClose for
        // t1, then the same three for t2, in that order.
        if (offlineTimestamps != null && !offlineTimestamps.isEmpty()) {

            for (final Long offlineTime : offlineTimestamps) {
                DebugLog.log("Offline TimeZone::: " + offlineTime);
                // The session id is computed once per timestamp and reused by all three events for
                // that timestamp.
                final String sessionId = AnalyticsConfig.createSessionId(config, offlineTime.longValue());
                DebugLog.log("SSSSIIIIIIIIII::::::" + sessionId);
                final JSONObject sessionStart = new JSONObject();
                sessionStart.put(timestampKey, offlineTime);
                sessionStart.put(timezoneKey, config.getTimezoneOffset());
                // The session field carries the config's hashed IMEI, while the session id goes
                // under its own "si" key.
                sessionStart.put(sessionKey, config.getHashedImei());
                // The event type codes 8, 3 and 9 are paired with the names sessionStart,
                // sdk.activation and appClose.
                sessionStart.put(eventTypeKey, 8);
                sessionStart.put(eventNameKey, "sessionStart");
                sessionStart.put(sessionIdKey, sessionId);

                final JSONObject activation = new JSONObject();
                activation.put(timestampKey, offlineTime);
                activation.put(timezoneKey, config.getTimezoneOffset());
                activation.put(sessionKey, config.getHashedImei());
                activation.put(eventTypeKey, 3);
                activation.put(eventNameKey, "sdk.activation");
                activation.put(sessionIdKey, sessionId);

                final JSONObject appClose = new JSONObject();
                appClose.put(timestampKey, offlineTime);
                appClose.put(timezoneKey, config.getTimezoneOffset());
                appClose.put(sessionKey, config.getHashedImei());
                appClose.put(eventTypeKey, 9);
                appClose.put(eventNameKey, "appClose");
                appClose.put(sessionIdKey, sessionId);

                events.put(sessionStart);
                events.put(activation);
                events.put(appClose);
            }

        }

        // Adding each event to batch
        root.put(batchKey, events);
        // Wrapping the root under "e" gives the returned object a single top-level key.
        payload.put(rootKey, root);

        return payload;
    }
}
