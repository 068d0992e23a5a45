// Stand-in for the Windows registry, which this machine hasn't. Chosen only with
// -Djava.util.prefs.PreferencesFactory=registry.FileRegistryPreferencesFactory: its user root's class declares
// the three registry natives that WinRegistry reflects on, answering from the properties file that the system
// property winregistry.file names, one "<key path>\<value name>=<data>" line a value (backslashes doubled there).
package registry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class FileRegistryPreferencesFactory implements PreferencesFactory {

    private static final Preferences ROOT = new FileRegistry();

    public Preferences userRoot() {
        return ROOT;
    }

    public Preferences systemRoot() {
        return ROOT;
    }

    static class FileRegistry extends AbstractPreferences {

        private static final int ERROR_SUCCESS = 0;
        private static final int ERROR_FILE_NOT_FOUND = 2;

        private static final Map<Long, String> openKeys = new HashMap<>();
        private static long lastHandle = 0;

        FileRegistry() {
            super(null, "");
        }

        /**
         * hKey and securityMask are ignored, so every root key reads the same file, unlike the
         * Windows registry. A key also opens only when some value lies under it, whereas the
         * registry opens an existing key that holds no values.
         */
        private static synchronized long[] WindowsRegOpenKey(long hKey, byte[] subKey, int securityMask) throws IOException {
            String keyPrefix = text(subKey) + "\\";
            for (String name : values().stringPropertyNames()) {
                if (name.startsWith(keyPrefix)) {
                    openKeys.put(++lastHandle, keyPrefix);
                    return new long[] { lastHandle, ERROR_SUCCESS };
                }
            }
            return new long[] { 0, ERROR_FILE_NOT_FOUND };
        }

        private static synchronized byte[] WindowsRegQueryValueEx(long hKey, byte[] valueName) throws IOException {
            String data = values().getProperty(openKeys.get(hKey) + text(valueName));
            return data == null ? null : (data + "\0").getBytes();
        }

        private static synchronized int WindowsRegCloseKey(long hKey) {
            openKeys.remove(hKey);
            return ERROR_SUCCESS;
        }

        private static String text(byte[] cstr) {
            return new String(cstr, 0, cstr.length - 1);
        }

        private static Properties values() throws IOException {
            Properties values = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("winregistry.file"))) {
                values.load(in);
            }
            return values;
        }

        // The registry holds no preferences of its own.
        protected void putSpi(String key, String value) {
            // Writes fail in this stub, whereas on Windows the JDK's registry-backed preferences
            // store the value.
            throw new UnsupportedOperationException();
        }

        protected String getSpi(String key) {
            return null;
        }

        protected void removeSpi(String key) {
        }

        protected void removeNodeSpi() {
        }

        protected String[] keysSpi() {
            return new String[0];
        }

        protected String[] childrenNamesSpi() {
            return new String[0];
        }

        protected AbstractPreferences childSpi(String name) {
            throw new UnsupportedOperationException();
        }

        protected void syncSpi() {
        }

        protected void flushSpi() {
        }
    }
}
