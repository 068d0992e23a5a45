package com.nokia.app;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Reads the Windows registry through the registry natives of java.util.prefs<br>
 */
public class WinRegistry {

    /**
     * Windows' KEY_READ access mask: the key is opened for reading only.
     */
    private static final int KEY_READ = 0x20019;

    private static final long REG_SUCCESS = 0;

    /**
     * Reads a string value
     * @param hkey the root key, such as -2147483647 for HKEY_CURRENT_USER
     * @return the value, or null where the key or the value is missing
     */
    public static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Class<?> prefs = Preferences.userRoot().getClass();
        Method openKey;
        Method queryValue;
        Method closeKey;
        try {
            // The natives are looked up by name and exact parameter types (handles as long); a
            // prefs class that declares none of them ends in IllegalArgumentException.
            openKey = prefs.getDeclaredMethod("WindowsRegOpenKey", long.class, byte[].class, int.class);
            queryValue = prefs.getDeclaredMethod("WindowsRegQueryValueEx", long.class, byte[].class);
            closeKey = prefs.getDeclaredMethod("WindowsRegCloseKey", long.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No registry natives in " + prefs.getName());
        }
        // The natives are private, so each must be made accessible before invoke.
        openKey.setAccessible(true);
        queryValue.setAccessible(true);
        closeKey.setAccessible(true);

        // handles[0] is the key handle and handles[1] the error code; when the open fails there is
        // no handle to close.
        long[] handles = (long[]) openKey.invoke(null, (long) hkey, toCstr(key), KEY_READ);
        if (handles[1] != REG_SUCCESS) {
            return null;
        }
        byte[] value = (byte[]) queryValue.invoke(null, handles[0], toCstr(valueName));
        closeKey.invoke(null, handles[0]);
        // Registry string data ends in a NUL byte, which trim() removes along with surrounding
        // whitespace.
        return value != null ? new String(value).trim() : null;
    }

    private static byte[] toCstr(String text) {
        // The natives expect a NUL-terminated string in the platform's default charset.
        return (text + "\0").getBytes();
    }
}
