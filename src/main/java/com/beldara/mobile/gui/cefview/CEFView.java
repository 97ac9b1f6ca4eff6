/*
 * Hosts a web-based UI in a transparent WebView. init wires a JavaScript bridge, console logging,
 * page-load hooks and settings, then loads the configured start URL. Every resource request passes
 * through handle, which serves bundled app assets through a WebViewAssetLoader and rewrites their
 * cache headers; requests it doesn't match go to the network as usual. An optional KeyboardLift,
 * attached after construction, is notified each time a page finishes loading.
 */
package com.beldara.mobile.gui.cefview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;

import com.beldara.launcher.config.Config;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CEFView extends WebView {
    private static final String TAG = "CEF";
    /**
     * Sent for matched assets outside the /assets/cef/assets/ folder, so those files are refetched
     * on every load.
     */
    private static final String NO_CACHE_CONTROL = "no-cache, no-store, must-revalidate";
    /**
     * One year of caching (31536000 seconds), applied only to paths under /assets/cef/assets/.
     */
    private static final String IMMUTABLE_CACHE_CONTROL = "public, max-age=31536000, immutable";

    private WebViewAssetLoader assetLoader;
    private CEFView instance;
    boolean touchState = true;
    private KeyboardLift keyboardLift;

    public CEFView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        instance = this;

        setBackgroundColor(Color.TRANSPARENT);
        // The page reaches JavaScriptInterface.onEvent through the global AndroidInterface object;
        // it is registered before loadUrl so the first page already sees it.
        addJavascriptInterface(new JavaScriptInterface(context), "AndroidInterface");
        UiTelemetry.start(this);

        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
                .build();

        PackageInfo wvInfo = WebViewCompat.getCurrentWebViewPackage(context);
        Log.i(TAG, "WebView: " +
                (wvInfo != null ? wvInfo.packageName + " " + wvInfo.versionName : "unknown"));

        // Returning true marks each console message as handled; errors go to Sentry through its
        // logcat adapter, all other levels to plain logcat.
        setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm){
                String line = "JS " + cm.messageLevel() + ": " + cm.message() +
                        " (" + cm.sourceId() + ":" + cm.lineNumber() + ")";
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    SentryLogcatAdapter.e(TAG, line);
                } else {
                    Log.i(TAG, line);
                }
                return true;
            }
        });
        setWebViewClient(new WebViewClient() {
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Both overloads route into handle, covering the request-based callback and the
                // older string-based one.
                return handle(request.getUrl());
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return handle(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (keyboardLift != null) {
                    keyboardLift.onPageFinished();
                }
                UiTelemetry.onPageFinished(view);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                UiTelemetry.event("render process gone crashed=" + detail.didCrash()
                        + " priority=" + detail.rendererPriorityAtExit());
                return false;
            }
        });
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        setInitialScale(100);

        // Use the assets folder directly.
        loadUrl(Config.CLIENT_CEF);
    }

    /**
     * Returns null for URLs the asset loader doesn't match, letting WebView load them itself. For
     * a match it copies the loader's headers, adds Cache-Control and, when known, Content-Length,
     * then reports 200 OK with the loader's stream, MIME type and encoding. Example:
     * /assets/cef/assets/app.js gets the one-year immutable policy, while /assets/cef/index.html
     * gets no-cache.
     */
    private WebResourceResponse handle(Uri uri) {
        WebResourceResponse original = assetLoader.shouldInterceptRequest(uri);
        if (original == null) {
            return null;
        }
        InputStream data = original.getData();
        if (data == null) {
            // Without a body there is nothing to re-wrap, so the loader's response passes through
            // unchanged.
            return original;
        }

        String path = uri.getPath();
        boolean immutable = path != null && path.startsWith("/assets/cef/assets/");

        Map<String, String> headers = new HashMap<>();
        Map<String, String> src = original.getResponseHeaders();
        if (src != null) headers.putAll(src);
        headers.put("Cache-Control", immutable ? IMMUTABLE_CACHE_CONTROL : NO_CACHE_CONTROL);

        // Declare the length when the stream reports it.
        try {
            // A count of 0 or an IOException leaves the header out; the response is still
            // returned.
            int len = data.available();
            if (len > 0) headers.put("Content-Length", Integer.toString(len));
        } catch (IOException ignored) {}

        return new WebResourceResponse(
                original.getMimeType(),
                original.getEncoding(),
                200, "OK",
                headers, data);
    }

    public void setTouch(boolean touch) {
        touchState = touch;
    }

    /**
     * Read only in onPageFinished; while this is null, page loads skip the keyboard hook.
     */
    public void setKeyboardLift(KeyboardLift lift) {
        keyboardLift = lift;
    }
}
