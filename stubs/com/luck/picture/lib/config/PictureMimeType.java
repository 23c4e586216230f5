// A stand-in for com.luck.picture.lib.config.PictureMimeType, written from the app's callers.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private PictureMimeType() { }

    public static int ofImage() { return 1; }
}
