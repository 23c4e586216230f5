// A stand-in for com.just.agentweb.AgentWeb, written from the app's callers: puts a platform
// WebView (and, unless closed, a progress bar) into the given parent, with the given clients.
// go(url) loads the page and reports its start and end to the WebViewClient itself.
package com.just.agentweb;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public final class AgentWeb {
    private final WebView webView;
    private final ProgressBar progressBar;
    private final android.webkit.WebViewClient webViewClient;

    private AgentWeb(CommonBuilder b) {
        webView = new WebView(b.parent.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webViewClient = b.webViewClient != null ? b.webViewClient : new android.webkit.WebViewClient();
        webView.setWebViewClient(webViewClient);
        if (b.webChromeClient != null) webView.setWebChromeClient(b.webChromeClient);
        FrameLayout frame = new FrameLayout(b.parent.getContext());
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        if (b.indicatorColor != null) {
            progressBar = new ProgressBar(b.parent.getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            frame.addView(progressBar, new FrameLayout.LayoutParams(-1, 6));
        } else {
            progressBar = null;
        }
        b.parent.addView(frame, b.layoutParams);
    }

    /**
     * The fragment is ignored; every view built here takes its context from the parent given to
     * setAgentWebParent.
     */
    public static AgentBuilder with(Fragment fragment) { return new AgentBuilder(); }

    public static final class AgentBuilder {
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;

        public IndicatorBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return new IndicatorBuilder(this);
        }
    }

    public static final class IndicatorBuilder {
        private final AgentBuilder agentBuilder;

        IndicatorBuilder(AgentBuilder agentBuilder) { this.agentBuilder = agentBuilder; }

        public CommonBuilder closeIndicator() { return new CommonBuilder(agentBuilder, null); }

        /**
         * In this stub the color only switches the progress bar on and is never applied, unlike
         * the library's indicator, which is drawn in that color.
         */
        public CommonBuilder useDefaultIndicator(int color) { return new CommonBuilder(agentBuilder, color); }
    }

    public static final class CommonBuilder {
        private final ViewGroup parent;
        private final ViewGroup.LayoutParams layoutParams;
        private final Integer indicatorColor;
        private android.webkit.WebChromeClient webChromeClient;
        private android.webkit.WebViewClient webViewClient;

        CommonBuilder(AgentBuilder agentBuilder, Integer indicatorColor) {
            parent = agentBuilder.parent;
            layoutParams = agentBuilder.layoutParams;
            this.indicatorColor = indicatorColor;
        }

        public CommonBuilder setWebChromeClient(android.webkit.WebChromeClient client) {
            webChromeClient = client;
            return this;
        }

        public CommonBuilder setWebViewClient(android.webkit.WebViewClient client) {
            webViewClient = client;
            return this;
        }

        public PreAgentWeb createAgentWeb() { return new PreAgentWeb(new AgentWeb(this)); }
    }

    public static final class PreAgentWeb {
        private final AgentWeb agentWeb;

        PreAgentWeb(AgentWeb agentWeb) { this.agentWeb = agentWeb; }

        public PreAgentWeb ready() { return this; }

        public AgentWeb go(String url) {
            if (url != null && !url.isEmpty()) {
                WebView view = agentWeb.webView;
                // The start and finish callbacks run at once on the caller's thread around
                // loadUrl, and the bar is set to 100 straight away, whereas with the library they
                // follow the page as it really loads.
                agentWeb.webViewClient.onPageStarted(view, url, null);
                view.loadUrl(url);
                agentWeb.getIndicatorController().setProgress(100);
                agentWeb.webViewClient.onPageFinished(view, url);
            }
            return agentWeb;
        }

        public AgentWeb get() { return agentWeb; }
    }

    public WebCreator getWebCreator() { return () -> webView; }

    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public JsAccessEntrace getJsAccessEntrace() {
        return js -> webView.evaluateJavascript("javascript:" + js + "()", null);
    }

    public IndicatorController getIndicatorController() {
        return progress -> {
            if (progressBar != null) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress >= 100 ? android.view.View.GONE : android.view.View.VISIBLE);
            }
        };
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle() {
            @Override
            public void onPause() { webView.onPause(); }

            @Override
            public void onResume() { webView.onResume(); }

            @Override
            public void onDestroy() {
                if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
            }
        };
    }

    public interface WebCreator {
        WebView getWebView();
    }

    public interface JsAccessEntrace {
        void quickCallJs(String method);
    }

    public interface IndicatorController {
        void setProgress(int newProgress);
    }

    public interface WebLifeCycle {
        void onPause();

        void onResume();

        void onDestroy();
    }
}
