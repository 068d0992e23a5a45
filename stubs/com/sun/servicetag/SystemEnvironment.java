// Stand-in for com.sun.servicetag.SystemEnvironment, which today's JDKs no longer ship:
// the model and manufacturer are read from the machine itself (on Linux from /sys/class/dmi/id), empty where it has none.
package com.sun.servicetag;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SystemEnvironment {

    private final String systemModel = read("/sys/class/dmi/id/product_name");
    private final String systemManufacturer = read("/sys/class/dmi/id/sys_vendor");

    public static SystemEnvironment getSystemEnvironment() {
        return new SystemEnvironment();
    }

    public String getSystemModel() {
        return systemModel;
    }

    public String getSystemManufacturer() {
        return systemManufacturer;
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path))).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
