// A stand-in for com.just.agentweb.WebChromeClient, written from the app's callers: the platform's
// WebChromeClient.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
