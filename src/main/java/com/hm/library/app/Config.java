package com.hm.library.app;

/**
 * Server environment switch: 1 = online, 2 = test (read by the app's URL table).
 */
public class Config {
    public static int Mode = 1;

    public static void setMode(int mode) {
        Mode = mode;
    }

    public static String EnvironmentName() {
        return Mode == 1 ? "online" : Mode == 2 ? "test" : "mode " + Mode;
    }
}
