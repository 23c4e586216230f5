// A stand-in for com.luck.picture.lib.entity.LocalMedia, written from the app's callers: one chosen
// file.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private String path;
    private String realPath;

    public LocalMedia(String path) {
        this.path = path;
        this.realPath = path;
    }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getRealPath() { return realPath; }

    public void setRealPath(String realPath) { this.realPath = realPath; }
}
