/*
 * Checks that EventPayloadBuilder.buildPayload turns a config with two offline timestamps into an
 * e object holding a header h, a context c taken from the config, and an event list b.
 */
package com.nokia.app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.nokia.app.AnalyticsConfig;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EventPayloadBuilderTest {

    @Test
    public void threeEventsForEachTimestampWithContextAndHeaderFromConfig() throws Exception {
        AnalyticsConfig config = new AnalyticsConfig();
        config.setDeviceId("02-FC-00-00-00-01");
        config.setHashedImei(AnalyticsConfig.sha1Hex("02-FC-00-00-00-01"));
        config.setDeviceModel("Model Maker");
        config.setPlatformType("Windows");
        config.setPlatformVersion("10.0");
        config.setTimezoneOffset(130);
        config.setOfflineTimestamps(new ArrayList<>(Arrays.asList(1000L, 2000L)));

        JSONObject root = EventPayloadBuilder.buildPayload(config).getJSONObject("e");

        JSONObject header = root.getJSONObject("h");
        assertEquals(config.getAppKey(), header.getString("ak"));
        assertEquals("app", header.getString("at"));
        JSONObject context = root.getJSONObject("c");
        assertEquals("Windows", context.getString("dt"));
        assertEquals("Model Maker", context.getString("mi"));
        assertEquals(config.getAppVersion(), context.getString("av"));
        assertEquals(config.getNacClientVersion(), context.getString("nv"));
        assertEquals(config.getAppName(), context.getString("an"));
        assertEquals(config.getScreenName(), context.getString("pn"));
        assertEquals("10.0", context.getString("pv"));

        JSONArray events = root.getJSONArray("b");
        assertEquals(6, events.length());
        // Each timestamp yields three events whose et and ev follow these arrays by i % 3; for
        // example, event 4 is type 3, sdk.activation, at ts 2000.
        int[] types = { 8, 3, 9 };
        String[] names = { "sessionStart", "sdk.activation", "appClose" };
        for (int i = 0; i < 6; i++) {
            JSONObject event = events.getJSONObject(i);
            assertEquals(i < 3 ? 1000L : 2000L, event.getLong("ts"));
            assertEquals(types[i % 3], event.getInt("et"));
            assertEquals(names[i % 3], event.getString("ev"));
            // The timezone offset 130 is copied unchanged into every event.
            assertEquals(130, event.getLong("tz"));
            assertEquals(config.getHashedImei(), event.getString("s"));
            // i - i % 3 is the first event of the same timestamp, so the three events of one
            // session must share one si; for example, i = 5 compares with event 3.
            assertEquals(events.getJSONObject(i - i % 3).getString("si"), event.getString("si"));
        }
        // Events built from different timestamps must get different session ids.
        assertNotEquals(events.getJSONObject(0).getString("si"), events.getJSONObject(3).getString("si"));
    }
}
