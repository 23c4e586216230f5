// A stand-in for com.opensource.svgaplayer.SVGAParser, written from the app's callers: reads the
// stream to its end, closes it and hands back the bytes as an SVGAVideoEntity (onError when
// reading fails).
package com.opensource.svgaplayer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGAParser {
    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    private static final SVGAParser shared = new SVGAParser();
    private Context context;

    public static SVGAParser shareParser() { return shared; }

    public void init(Context context) { this.context = context.getApplicationContext(); }

    public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback) {
        byte[] data;
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            data = out.toByteArray();
        } catch (IOException e) {
            callback.onError();
            return;
        }
        callback.onComplete(new SVGAVideoEntity(data));
    }
}
