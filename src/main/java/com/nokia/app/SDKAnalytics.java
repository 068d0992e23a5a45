/*
 * Runs one analytics report from the command line. main loads an AnalyticsConfig, turns on debug
 * logging when a registry value matches, fills the device, platform, timezone and hashed-id
 * fields, and reads any offline timestamps before configuring RequestSender. A GET built from the
 * config returns JSON whose server.uri names the endpoint. The event payload is posted there as a
 * URL-encoded form field, and the timestamp file is emptied afterwards. The config must be filled
 * before buildRequestUrl and EventPayloadBuilder read it, and any exception ends the run after a
 * log line.
 */
package com.nokia.app;

import org.json.JSONObject;
import org.json.JSONTokener;

import com.nokia.app.network.RequestSender;
import com.nokia.app.analytics.DebugLog;
import com.nokia.app.analytics.EventPayloadBuilder;
import com.sun.servicetag.SystemEnvironment;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.TimeZone;

/**
* The main class for Analytics Client<br>
* Send the event to backend<br>
* 
* @see <code><b>AnalyticsConfig</b></code>
*/
public class SDKAnalytics {

	/**
	 * Configurations for the Analytics Service
	 */
    private AnalyticsConfig config = null;

    /**
     * One and the only constructor<br>
     * The caller shall init the config object properly
     * 
     * @param config the configurations for the Analytics Service
     */
    private SDKAnalytics(AnalyticsConfig config) {
        this.config = config;
    }

    /**
     * A client application shall call this main method
     * @param args
     * 			args[0]: offline timestamps file path + "," + platformType
     */
    public static void main(String[] args) {

    	try {

    		// The constructor throws IOException if the properties resource cannot be read, and
    		// the first catch below logs it.
    		AnalyticsConfig config = new AnalyticsConfig();

            SDKAnalytics analytics = new SDKAnalytics(config);

            // check value from registry
            if (analytics.isAnalyticsEnabled()) {
                DebugLog.enable(true);
            }
            DebugLog.openLogFile();
            DebugLog.log("main" + args.length);
            // The argument has the form "path,platform", so "ts.dat,win" gives file path "ts.dat"
            // and platform "win". Without a comma, substring(0, -1) throws and the generic catch
            // ends the run. An empty or missing argument leaves filePath and platformType null.
            String argument = args.length > 0 ? args[0] : "";
            DebugLog.log("argument: " + argument);
            if (argument.length() > 0) {
            	int delimiterIndex = argument.indexOf(",");
            	String platformName = argument.substring(delimiterIndex+1);
            	config.setFilePath(argument.substring(0, delimiterIndex));
            	DebugLog.log("File path: " + argument.substring(0, delimiterIndex));
            	config.setPlatformType(platformName);
            	DebugLog.log("PlatformName: " + platformName);
            }

            SystemEnvironment env = SystemEnvironment.getSystemEnvironment();
            DebugLog.log("MODEL: " + env.getSystemModel() + " " + env.getSystemManufacturer());

            String imei = AnalyticsConfig.getMacAddress();
            config.setDeviceId(imei);
            config.setDeviceModel(env.getSystemModel() + " " + env.getSystemManufacturer());
            config.setPlatformVersion(System.getProperty("os.version"));
            // getRawOffset gives milliseconds without daylight saving, and dividing by 60000
            // yields minutes. The next line stores them as hours times 100 plus minutes: +5:30 is
            // 330 minutes, stored as 5 * 100 + 30 = 530, and -3:30 gives -330.
            long timeZoneOffset = TimeZone.getDefault().getRawOffset() / 60000;
            config.setTimezoneOffset(timeZoneOffset / 60 * 100 + timeZoneOffset % 60);
            // Reads back the address just stored; a null address leaves the hashed id null.
            imei = config.getDeviceId();
            String hashedImei;
            if (imei != null) {
                DebugLog.logDebug("IMEI: " + imei);
                // The stored hashed id is the 36-character hex form from sha1Hex.
                hashedImei = AnalyticsConfig.sha1Hex(imei);
            } else {
                hashedImei = null;
            }
            config.setHashedImei(hashedImei);

            // Timestamps are read only when the argument supplied a path.
            if (config.getFilePath() != null) {
            	config.setOfflineTimestamps(AnalyticsConfig.readOfflineTimestamps(config.getFilePath()));
            }

            // RequestSender receives the config before either request. buildRequestUrl relies on
            // the platformType and platformVersion set above.
            RequestSender.configure(config);

            // Build Request and get the address of backend
            String response = RequestSender.sendGet(config.buildRequestUrl());

            Hashtable paramtable = new Hashtable();
            // A response that is not a JSON object makes this cast throw, which ends the run
            // through the generic catch. Only uri, version and expiration are copied from the
            // server object, all as strings, and only uri is used below.
            JSONObject jsonResObj = (JSONObject)(new JSONTokener(response)).nextValue();
            if (jsonResObj.has("server")) {
                JSONObject serverObj = jsonResObj.getJSONObject("server");
                String address = serverObj.has("uri") ? serverObj.getString("uri") : null;
                if (address != null) {
                	paramtable.put("uri", address);
                }
                String version = serverObj.has("version") ? serverObj.getString("version") : null;
                if (version != null) {
                	paramtable.put("version", version);
                }
                Integer expiration = serverObj.has("expiration") ? serverObj.getInt("expiration") : null;
                if (expiration != null) {
                	paramtable.put("expiration", "" + expiration);
                }
            }

            String server_address = (String)paramtable.get("uri");

            if (server_address != null) {
        		 JSONObject eventJson = EventPayloadBuilder.buildPayload(config);
	        	 String postJsonPayload = eventJson.toString();
	        	 DebugLog.logDebug("Decoded JSON: "+postJsonPayload);
                 // urlEncode is static and is called here through the instance. Every byte of the
                 // JSON other than ASCII letters, digits, . - _ * and space becomes %xx, so the
                 // body is a single form field named e.
                 String  urlEncodedJson = config.urlEncode(postJsonPayload);
                 String json =  "e="+urlEncodedJson;
                
                 DebugLog.logDebug("JSON: "+json);
                 
                 // Send the payload
                 RequestSender.sendPost(server_address, json.getBytes(), false);

                // The file is emptied only after sendPost returns; if sendPost throws, the catch
                // skips this step and the timestamps stay in the file.
                if (analytics.config.getFilePath() != null) {
                	AnalyticsConfig.clearOfflineTimestamps(analytics.config.getFilePath());
                }

            } else {
            	DebugLog.log("Invalid backend address");
            	return;
            }

        } catch (IOException ioex) {
         DebugLog.log("IOException: " + ioex.getMessage());
        } catch (Exception e) {
        	DebugLog.log("Exception: " + e.toString());
        	return;
        }
    }

    /**
     * Reads the string value analytics_val under the configured registry key through WinRegistry.
     * Returns true only when that value equals the expected text, ignoring case. Reflection
     * failures are logged and leave the result false.
     */
    private boolean isAnalyticsEnabled() {
        boolean enabled = false;
        try {
            DebugLog.log("WinRegistry: " + config.getWinRegistry());
            // -2147483647 is HKEY_CURRENT_USER
            String analyticsVal = WinRegistry.readString(-2147483647, config.getWinRegistry(), "analytics_val");

            DebugLog.log("analyticsVal " + analyticsVal);
            if (analyticsVal != null && analyticsVal.equalsIgnoreCase("fdae")) {
                DebugLog.log("analyticsVal is matched");
                enabled = true;
            }

        } catch (IllegalArgumentException e) {
            DebugLog.log(e.getMessage());
        } catch (IllegalAccessException e) {
            DebugLog.log(e.getMessage());
        } catch (InvocationTargetException e) {
            DebugLog.log(e.getMessage());
        }

        return enabled;
    }

}
