// A stand-in for com.just.agentweb.WebViewClient, written from the app's callers: the platform's
// WebViewClient.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
