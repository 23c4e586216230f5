// A stand-in for com.opensource.svgaplayer.SVGAVideoEntity, written from the app's callers: the
// animation file's bytes as read by SVGAParser (no frames are decoded).
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
    private final byte[] data;

    public SVGAVideoEntity(byte[] data) { this.data = data; }

}
