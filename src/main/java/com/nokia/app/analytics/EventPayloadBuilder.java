package com.nokia.app.analytics;

import a.a.a_2;
import a.a.b;
import a.a.c;

import com.nokia.app.AnalyticsManager;

import java.util.ArrayList;

/**
 * This class build the event payload for an event.
 */
public final class EventPayloadBuilder {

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

    public static c buildPayload(final AnalyticsManager manager) throws b {

        /*
         * Payload layout: {"e": {"c": {context}, "h": {header}, "b": [events]}}
         * Each offline timestamp adds a sessionStart, an sdk.activation and an appClose event.
         */

        final c payload = new c();
        final c root = new c();
        // Create header
        final c header = new c();
        header.a(appIdKey, manager.getAppId());
        header.a(appTypeKey, "app");

        DebugLog.log("MIIIIIIIIII::::::" + manager.getModel());

        final c context = new c();
        context.a(deviceTypeKey, manager.getDeviceType());
        context.a(modelKey, manager.getModel());
        context.a(appVersionKey, manager.getAppVersion());
        context.a(networkVersionKey, manager.getNetworkVersion());
        context.a(appNameKey, manager.getAppName());
        context.a(packageNameKey, manager.getPackageName());
        context.a(platformVersionKey, manager.getPlatformVersion());
        root.a(contextKey, context);
        root.a(headerKey, header);

        final a_2 events = new a_2();
        final ArrayList<Long> timezone = manager.getOfflineTimestamps();

        DebugLog.log("Offline TimeZone File " + timezone.isEmpty());

        if (timezone != null && !timezone.isEmpty()) {

            for (final Long offlineTime : timezone) {
                DebugLog.log("Offline TimeZone::: " + offlineTime);
                final String sessionId = AnalyticsManager.createSessionId(manager, offlineTime.longValue());
                DebugLog.log("SSSSIIIIIIIIII::::::" + sessionId);
                final c sessionStart = new c();
                sessionStart.a(timestampKey, offlineTime);
                sessionStart.a(timezoneKey, manager.getTimezone());
                sessionStart.a(sessionKey, manager.getSession());
                sessionStart.a(eventTypeKey, 8);
                sessionStart.a(eventNameKey, "sessionStart");
                sessionStart.a(sessionIdKey, sessionId);

                final c activation = new c();
                activation.a(timestampKey, offlineTime);
                activation.a(timezoneKey, manager.getTimezone());
                activation.a(sessionKey, manager.getSession());
                activation.a(eventTypeKey, 3);
                activation.a(eventNameKey, "sdk.activation");
                activation.a(sessionIdKey, sessionId);

                final c appClose = new c();
                appClose.a(timestampKey, offlineTime);
                appClose.a(timezoneKey, manager.getTimezone());
                appClose.a(sessionKey, manager.getSession());
                appClose.a(eventTypeKey, 9);
                appClose.a(eventNameKey, "appClose");
                appClose.a(sessionIdKey, sessionId);

                events.a(sessionStart);
                events.a(activation);
                events.a(appClose);
            }

        }

        // Adding each event to batch
        root.a(batchKey, events);
        payload.a(rootKey, root);

        return payload;
    }
}
