/*
 * Holds the analytics client's settings and supplies the helpers that gather and encode them. The
 * constructor fills the static settings from a bundled properties resource. Device, platform, file
 * and timestamp fields stay null or zero until a caller sets them, and buildRequestUrl then joins
 * these fields into a query string. Static helpers find a hardware address, read and empty a
 * hidden timestamp file through the attrib command, and percent-encode text. They also derive
 * hashes from a hand-written SHA-1, which feeds both a 27-character URL-safe Base64 form and a
 * 36-character hex form.
 */
package com.nokia.app;

import com.nokia.app.analytics.DebugLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

/**
* All Analytics configurations are defined and fetched here<br>
*/
public class AnalyticsConfig {

    /**
     * The base URL of the address request.<br>
     * The query parameters are appended by buildRequestUrl()<br>
     */
    private String requestUrl;

    /**
     * Key of the client application
     */
    private String appKey;
    
    /**
     * Name of the client application
     */
    private String appName;

	/**
	 * Read from the app_version property and sent as the appVersion query parameter.
	 */
	private String appVersion;

    /**
     * Version of the NAC client
     */
    private String nacClientVersion;

    /**
     * Name of the launched screen<br>
     */
    private String screenName;

    /**
     * Name of the device<br>
     */
    private String deviceName;

    /**
     * Type of application<br>
     */
    private String appType;

    /**
     * Identifier of the device, the MAC address of the local host<br>
     */
    private String deviceId;

    /**
     * Identifier of the device - hashed<br>
     */
    private String hashedImei;

    /**
     * Model and manufacturer of the device<br>
     */
    private String deviceModel;

    /**
     * The platform type<br>
     */
    private String platformType;

    /**
     * The version of the platform<br>
     */
    private String platformVersion;

    /**
     * The timezone offset
     */
    private long timezoneOffset;

    /**
     * Registry key path read from the winregistry property; SDKAnalytics reads the analytics_val
     * value under it to decide whether debug logging is turned on.
     */
    private String winRegistry;
    
    /**
     * Path of the offline timestamps file
     */
	private String filePath;

	/**
	 * All the offline timestamps
	 */
    private ArrayList offlineTimestamps;

    /**
     * Reads the configuration from the Analytics.properties resource<br>
     */
    public AnalyticsConfig() throws IOException{

        InputStream inputStream = null;
        Properties properties = new Properties();

        // The resource is looked up on the class path through this class's loader, so it must be
        // packaged at com/nokia/app/Analytics.properties.
        inputStream = this.getClass().getClassLoader().getResourceAsStream("com/nokia/app/Analytics.properties");

        if (inputStream != null) {
            properties.load(inputStream);

            // Every key read here must be present, since getProperty returns null for a missing
            // key and the trim call would then throw a NullPointerException out of the
            // constructor. Trimming keeps stray whitespace from the file out of the request URL.
            this.requestUrl = properties.getProperty("address_req_url").trim();
            this.appKey = properties.getProperty("app_key").trim();
            this.appName = properties.getProperty("app_name").trim();
            this.appVersion = properties.getProperty("app_version").trim();
            this.nacClientVersion = properties.getProperty("nac_client_version").trim();
            this.screenName = properties.getProperty("screen_name").trim();
            this.deviceName = properties.getProperty("device_name").trim();
            this.appType = properties.getProperty("app_type").trim();
            this.winRegistry = properties.getProperty("winregistry").trim();

            return;

        } else {

            // When the resource is absent, only a message is printed and the object is still built
            // with every string field null, so buildRequestUrl would then emit the text "null" for
            // each value.
            System.out.println("Error :Property File not Found");

        }

    }


    public final String getDeviceModel() {
        return deviceModel;
    }

    public final void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public final String getPlatformType() {
        return platformType;
    }

    public final void setPlatformType(String platformType) {
        this.platformType = platformType;
    }

    public final String getPlatformVersion() {
        return platformVersion;
    }

    public final void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public final long getTimezoneOffset() {
        return timezoneOffset;
    }

    public final void setTimezoneOffset(long timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public final String getHashedImei() {
        return hashedImei;
    }

    public final void setHashedImei(String hashedImei) {
        this.hashedImei = hashedImei;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String deviceId) {
    	this.deviceId = deviceId;
    }

    public final String getAppKey() {
        return appKey;
    }

    public final String getAppName() {
        return appName;
    }

    public final String getAppVersion() {
        return appVersion;
    }

    public final String getNacClientVersion() {
        return nacClientVersion;
    }

    public final String getScreenName() {
        return screenName;
    }


	public final String getWinRegistry() {
		return this.winRegistry;
	}

	public final String getFilePath() {
		return filePath;
	}

	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Holds Long values as produced by readOfflineTimestamps; it is null until
	 * setOfflineTimestamps is called.
	 */
	public final ArrayList getOfflineTimestamps() {
		return offlineTimestamps;
	}

	public final void setOfflineTimestamps(ArrayList offlineTimestamps) {
		this.offlineTimestamps = offlineTimestamps;
	}


    /**
     * Build address request url
     * @return the request url with spaces escaped as %20
     */
    public final String buildRequestUrl() {

        // No separator is added between the base URL and the first parameter, so the query
        // separator has to come with address_req_url. Any field still null is appended as the text
        // "null".
        StringBuilder request = new StringBuilder().append(requestUrl);
        request.append("protocolVersion=").append("2");


        request.append("&device=")
                .append(deviceName)
        		.append("&appName=")
                .append(appKey)
                .append("&appVersion=")
                .append(appVersion)
                .append("&appType=")
                .append(appType)
                .append("&nacVersion=")
                .append(nacClientVersion)
                .append("&platformType=")
                .append(platformType)
                .append("&platformVersion=")
                .append(platformVersion);
        

        // Only spaces are escaped; other reserved characters in the values pass unchanged. For
        // example, a platformVersion of "6.1 SP1" becomes "6.1%20SP1".
        return request.toString().replaceAll(" ", "%20");
    }



    /**
     * Percent-encodes text in form style by walking its UTF-8 bytes one by one. ASCII letters,
     * digits and . - _ * pass through, a space becomes '+', and every other byte becomes '%' plus
     * two lower-case hex digits. Returns null only if UTF-8 is unsupported.
     */
    public static String urlEncode(String text) {
        StringBuffer encoded = new StringBuffer(text.length());

        char digits[] = "0123456789abcdef".toCharArray();

        try {
          byte[] bytes = text.getBytes("utf-8");

          for (int i = 0; i < bytes.length; i++) {
                
              char c = (char) bytes[i];

              if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'z'))
                    || ((c >= 'A') && (c <= 'Z')) || (c == '.')
                    || (c == '-') || (c == '_') || (c == '*')) {
                  encoded.append(c);
              } else if (c == ' ') {
                  encoded.append('+');
              } else {                                                                                      
                  encoded.append('%');
                  encoded.append(digits[(c >> 4) & 0xf]);
                  encoded.append(digits[(c & 0xf)]);
              }
            }
         } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
               return null;
          }

        return encoded.toString();
   }


    /**
     * Builds a session id from the device id, the start timestamp and five pseudo-random numbers,
     * then hashes the whole text with encodeBase64Url into 27 URL-safe characters. The part of
     * deviceId after its first '-' must parse as a UUID, or UUID.fromString throws
     * IllegalArgumentException. With no '-' at all, indexOf returns -1 and the whole id is used.
     */
    public static String createSessionId(AnalyticsConfig config, long initTimestamp) {

        // Seeding with the timestamp makes the random part repeat for equal timestamps, so the
        // same device id and timestamp always give the same session id.
        Random random = new Random(initTimestamp);

        StringBuilder sb = new StringBuilder();
        sb.append(UUID.fromString(config.deviceId.substring(config.deviceId.indexOf("-") + 1)).toString())
                .append(initTimestamp)
                .append(random.nextLong())
                .append(random.nextInt())
                .append(random.nextLong())
                .append(random.nextLong())
                .append(random.nextLong());

        return encodeBase64Url(sb.toString());
    }


	/**
	 * Returns the hardware address as upper-case hex pairs joined by '-', for example six bytes
	 * give "00-1A-2B-3C-4D-5E". Returns null when no suitable interface has an address. The
	 * interface bound to the local host address is tried first.
	 */
	public static String getMacAddress() throws SocketException, UnknownHostException {

	    InetAddress ip = InetAddress.getLocalHost();
	    NetworkInterface network = NetworkInterface.getByInetAddress(ip);
	    byte[] mac = network != null ? network.getHardwareAddress() : null;
	    // the local host may resolve to loopback: take the first interface that is up and has a MAC
	    for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); mac == null && interfaces.hasMoreElements();) {
	        network = interfaces.nextElement();
	        // Down and loopback interfaces are skipped, and the loop condition stops at the first
	        // non-null address.
	        mac = network.isUp() && !network.isLoopback() ? network.getHardwareAddress() : null;
	    }
	    if (mac == null) {
	        return null;
	    }

	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < mac.length; i++) {
	        // %02X on a byte prints its unsigned value, so 0xAF gives "AF" rather than a negative
	        // number; no dash follows the last byte.
	        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
	    }

		return sb.toString();
	}

    /**
     * Read offline timestamps
     * @param path
     * @return
     */
	public static ArrayList readOfflineTimestamps(String path) {

		// Each line of the file is one decimal timestamp, and lines that fail to parse after
		// trimming are logged and skipped, so "1700", " abc ", "42" yields [1700, 42]. The list is
		// returned even when the file is missing or an IOException cuts reading short, holding
		// whatever was parsed by then.
		ArrayList offlineTS = new ArrayList();

		FileInputStream fin = null;
		DataInputStream din = null;
		BufferedReader in = null;

		File file = new File(path);

		try {

			if (file.exists()) {

				boolean isHidden = file.isHidden();

				if (isHidden) {
					// The hidden attribute is cleared with attrib first. exec does not wait for
					// the process to finish, so the one-second sleep gives it time before the file
					// is opened.
					Runtime.getRuntime().exec(new String[] { "attrib", "-h", file.getAbsolutePath() });
					Thread.sleep(1000);
				}

				fin = new FileInputStream(file);
				din = new DataInputStream(fin);
				in = new BufferedReader(new InputStreamReader(din));

				String record;
				while ((record = in.readLine()) != null) {
					Long timestamp;
					try {
						record = record.trim();
						DebugLog.log(String.valueOf(timestamp = Long.parseLong(record)));
						offlineTS.add(timestamp);
					} catch ( Exception e ) {
						DebugLog.log("getOfflineTS Exception:" + e.toString());
					}
				}

				DebugLog.logDebug("Timestamp File read " + offlineTS.size());
			}
		} catch (InterruptedException iex) {
			//
		} catch (IOException io) {
			//
		} finally {
			try {
				try {
					// The file is marked hidden again whether or not it existed, was hidden or was
					// read, and a failure to start attrib is ignored.
					Runtime.getRuntime().exec(new String[] { "attrib", "+h", file.getAbsolutePath() });
				} catch (IOException ioex) {
					//
				}
				if (din != null) {
					// Closing din also closes fin beneath it.
					din.close();
				}
				if (in != null) {
					in.close();
				}
				if (fin != null) {
					fin.close();
				}
			} catch (IOException ioex) {
				//
			}
		}

		return offlineTS;
	}

    /**
     * Clear the offline timestamps file
     * @param path
     */
    public static void clearOfflineTimestamps(String path) {

    	FileOutputStream fileOutputStream = null;

    	File file = new File(path);

    	try {
    		if (file.exists()) {

    			boolean isHidden = file.isHidden();

    			DebugLog.log("emptyFile hidden " + isHidden);

    			if (isHidden) {
    				// Same unhide-then-wait step as in readOfflineTimestamps, taken before the
    				// file is opened for writing.
    				Runtime.getRuntime().exec(new String[] { "attrib", "-h", file.getAbsolutePath() });
    				Thread.sleep(1000);
    			}

    			// Opening a FileOutputStream without append truncates the file to zero length, and
    			// the empty write adds nothing, so the file is left existing but empty. Any
    			// exception, including an interrupted sleep, is only logged.
    			fileOutputStream = new FileOutputStream(file);
    			fileOutputStream.write("".getBytes());
    			fileOutputStream.flush();
    		}
    	} catch (Exception e) {
    		DebugLog.log("Exception: " + e.getMessage());
    	} finally {
    		try {
    			// Re-hides the file on every path, as readOfflineTimestamps does.
    			Runtime.getRuntime().exec(new String[] { "attrib", "+h", file.getAbsolutePath() });
    		} catch (IOException ioex) {
    			//
    		}
    		try {
    			if (fileOutputStream != null) {
    				fileOutputStream.close();
    			}
    		} catch (IOException ioex) {
    			//
    		}
    	}
    }

    /**
     * Computes the SHA-1 digest of the text as five ints, followed by a zero
     */
    private static int[] sha1Digest(String text) {
        // These are the SHA-1 initial chaining values. digest carries them from one 512-bit block
        // to the next, and its sixth slot stays zero so encodeBase64Url can read one int past the
        // hash.
        int h0 = 0x67452301;
        int h1 = 0xEFCDAB89;
        int h2 = 0x98BADCFE;
        int h3 = 0x10325476;
        int h4 = 0xC3D2E1F0;
        int[] digest = new int[] { h0, h1, h2, h3, h4, 0 };

        byte[] bytes = text.getBytes();
        int bitlen = bytes.length * 8;
        // Gives the padded length in 32-bit words, a multiple of 16 with room for the 0x80 marker
        // and the length. For 10 bytes, ((18 >> 6) + 1) * 16 = 16 words, one block. For 56 bytes,
        // ((64 >> 6) + 1) * 16 = 32 words, two blocks, because the marker and length no longer fit
        // in the first.
        int length = ((bytes.length + 8 >> 6) + 1) * 16;
        int[] x = new int[length];
        int k;
        for (k = 0; k < bytes.length; k++)
        {
            // Packs the bytes big-endian, four per int: byte k lands in word k >> 2, shifted by
            // 24, 16, 8 or 0 bits as k % 4 goes from 0 to 3.
            x[k >> 2] |= (bytes[k] & 0xff) << (24 - ((k % 4) * 8));
        }
        // k now equals the byte count, so the 0x80 marker goes right after the last byte. Only the
        // low 32 bits of the bit length are stored, in the final word.
        x[k >> 2] |= (0x80 << (24 - ((k % 4) * 8)));
        x[x.length - 1] = bitlen;

        int[] w = new int[80];

        // Each pass hashes one 16-word block, and the update clause reloads the working variables
        // from digest for the next block.
        for (int i = 0; i < x.length; i += 16, h0 = digest[0], h1 = digest[1],
                h2 = digest[2], h3 = digest[3], h4 = digest[4])
        {
            for (int j = 0; j < 80; j++)
            {
                if (j < 16)
                {
                    // The first 16 schedule words are the block itself; the remaining ones are
                    // expanded from earlier words with a one-bit rotation.
                    w[j] = x[i + j];
                }
                else
                {
                    w[j] = rotateLeft(w[j - 3] ^ w[j - 8] ^ w[j - 14]
                            ^ w[j - 16], 1);
                }

                // The added constant and mixing function change every 20 rounds. The four int
                // literals are the SHA-1 round constants, with the last two written as signed
                // values.
                int temp = rotateLeft(h0, 5) + h4
                        + w[j]
                        + ((j < 20) ? 1518500249 + ((h1 & h2) | (~h1 & h3))
                                : (j < 40) ? 1859775393 + (h1 ^ h2 ^ h3)
                                        : (j < 60) ? -1894007588
                                                + ((h1 & h2) | (h1 & h3) | (h2 & h3))
                                                : -899497514 + (h1 ^ h2 ^ h3));
                h4 = h3;
                h3 = h2;
                h2 = rotateLeft(h1, 30);
                h1 = h0;
                h0 = temp;
            }

            // Adds the block result to the previous chaining values; int overflow wraps, which
            // gives the modulo 2^32 addition SHA-1 uses.
            h0 += digest[0];
            h1 += digest[1];
            h2 += digest[2];
            h3 += digest[3];
            h4 += digest[4];

            digest[0] = h0;
            digest[1] = h1;
            digest[2] = h2;
            digest[3] = h3;
            digest[4] = h4;
        }

        return digest;
    }

    /**
     * Valid for n from 1 to 31; for example, rotateLeft(0x80000001, 1) is 0x00000003.
     */
    private static int rotateLeft(int x, int n)
    {
        return (x << n) | (x >>> (32 - n));
    }

	/**
	 * Encodes the input string as sha-1/base64 (url variant).
	 */
	public static String encodeBase64Url(String text) {
		if (text == null) {
			return null;
		}
		int[] x = sha1Digest(text);
		byte[] encoding = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();
		byte[] result = new byte[28];
		// Produces 27 characters of six bits each, 162 bits in all, so the last character takes
		// the final 4 hash bits plus 2 zero bits from the sixth digest slot.
		for (int k = 0; k < result.length - 1; k++)
		{
			int offset = k * 6;
			int pos = offset >> 5;
			// off is the bit position inside the int. Because 6k is even, off is at most 26 (all
			// six bits in x[pos]), or else 28 or 30 (bits split across x[pos] and x[pos + 1]). For
			// example, k = 5 gives offset 30, so the low 2 bits of x[0] join the top 4 of x[1].
			int off = offset & 31;
			if (off <= 26)
			{
				result[k] = encoding[(x[pos] >> (26 - off)) & 0x3F];
			}
			else if (off == 28)
			{
				result[k] = encoding[((x[pos] & 0xF) << 2) | ((x[pos + 1] >> 30) & 0x3) & 0x3F];
			}
			else
			{
				result[k] = encoding[((x[pos] & 0x3) << 4) | ((x[pos + 1] >> 28) & 0xF) & 0x3F];
			}
		}

		result[result.length - 1] = 61;

		// Only the first 27 bytes become the string; the last slot of result is left out.
		return new String(result, 0, result.length - 1);
	}

	/**
	 * Returns the first 18 bytes of the sha-1 digest of the input as lower-case hex.
	 */
	public static String sha1Hex(String text) {
        if (text == null) {
            return null;
        }

        // The five digest ints are split big-endian into 20 bytes; for example, i = 5 takes h[1]
        // shifted right by 16.
        byte[] digest = new byte[20];
        int[] h = sha1Digest(text);
        for (int i = 0; i < digest.length; i++)
        {
            digest[i] = (byte)(h[i >> 2] >>> ((3 - (i & 3)) << 3));
        }

        StringBuffer hex = new StringBuffer();
        char c1, c2, d1, d2;

        // Only 18 of the 20 bytes are written, so the result is always 36 characters. The
        // arithmetic maps 0-9 to '0'-'9' (base 48) and 10-15 to 'a'-'f' (base 97).
        for (int i = 0; i < 18; i++) {
        	c1 = (char) ((digest[i] >>> 4) & 0x0F);
        	c2 = (char) (digest[i] & 0x0F);
        	d1 = (char) (c1 > 9 ? c1 - 10 + 97 : c1 + 48);
        	d2 = (char) (c2 > 9 ? c2 - 10 + 97 : c2 + 48);
        	hex.append(d1);
        	hex.append(d2);
        }

        return hex.toString();
    }
}
