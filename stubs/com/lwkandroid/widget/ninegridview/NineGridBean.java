// A stand-in for com.lwkandroid.widget.ninegridview.NineGridBean, written from the app's callers.
package com.lwkandroid.widget.ninegridview;

public class NineGridBean {
    private final String originUrl;

    public NineGridBean(String originUrl) { this.originUrl = originUrl; }

    public String getOriginUrl() { return originUrl; }
}
