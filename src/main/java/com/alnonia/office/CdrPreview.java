/*
 * Shows SVG bytes inside a WebView with no network access. Every request is answered from memory
 * by shouldInterceptRequest. CdrPreviewPage.allowed decides which requests are served, and those
 * get either the fixed HTML page or the SVG. Anything else gets an empty 403. Load errors on the
 * page or its image, and a crash of the renderer, report through the failed callback.
 */
package com.alnonia.office;

import android.content.Context;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;

final class CdrPreview extends WebView {
    CdrPreview(Context context, byte[] svg, Runnable failed) {
        super(context);
        // Matches the page's own #1c2536 background, so no flash of another color shows while
        // loading.
        setBackgroundColor(0xFF1C2536);
        setContentDescription("Pratinjau vektor CDR. Cubit untuk memperbesar.");
        WebSettings settings = getSettings();
        // Scripts, DOM storage and file/content URLs are all switched off; the page needs none of
        // them.
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Wide viewport plus overview mode makes the page open zoomed out to fit the view, with
        // pinch zoom still available.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
            ) {
                // A main-frame request receives the HTML page and every other allowed request
                // receives the SVG, so the page's single img tag is what fetches the drawing.
                boolean page = request.isForMainFrame();
                if (!CdrPreviewPage.allowed(
                        request.getUrl().toString(),
                        request.getMethod(),
                        page
                )) {
                    return new WebResourceResponse(
                            "text/plain",
                            "utf-8",
                            403,
                            "Blocked",
                            Collections.emptyMap(),
                            new ByteArrayInputStream(new byte[0])
                    );
                }
                // Served with no-store and nosniff. The page's CSP admits only the one image URL.
                // The SVG carries its own policy that allows inline styles and nothing else.
                return new WebResourceResponse(
                        page ? "text/html" : "image/svg+xml",
                        "utf-8",
                        200,
                        "OK",
                        Map.of(
                                "Cache-Control", "no-store",
                                "X-Content-Type-Options", "nosniff",
                                "Content-Security-Policy",
                                page
                                        ? CdrPreviewPage.PAGE_CSP
                                        : "default-src 'none'; style-src 'unsafe-inline'"
                        ),
                        new ByteArrayInputStream(page ? CdrPreviewPage.HTML : svg)
                );
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                // Errors on other URLs are ignored; only failures of the page or its image count
                // as a failed preview.
                if (request.isForMainFrame() || CdrPreviewPage.IMAGE.equals(request.getUrl().toString())) {
                    failed.run();
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse response
            ) {
                if (request.isForMainFrame() || CdrPreviewPage.IMAGE.equals(request.getUrl().toString())) {
                    failed.run();
                }
            }

            @Override
            public boolean onRenderProcessGone(
                    WebView view,
                    RenderProcessGoneDetail detail
            ) {
                // Returning true marks the crash as handled, so the app keeps running instead of
                // being killed along with the renderer.
                failed.run();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is cancelled, so links inside the page go nowhere.
                return true;
            }
        });
        fit();
    }

    void fit() {
        // Scale 0 returns to the default initial scale, so the reload starts fitted again after
        // any zoom.
        setInitialScale(0);
        loadUrl(CdrPreviewPage.PAGE);
    }
}
