// A stand-in for com.luck.picture.lib.config.PictureConfig, written from the app's callers.
package com.luck.picture.lib.config;

public final class PictureConfig {
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;

    private PictureConfig() { }
}
