/*
 * Defines the fixed page that CdrPreview serves from memory: its URLs, its CSP, the HTML bytes,
 * and the check that decides which requests get an answer.
 */
package com.alnonia.office;

import java.nio.charset.StandardCharsets;

final class CdrPreviewPage {
    static final String ROOT = "https://appassets.androidplatform.net/rdc-cdr-preview/";
    static final String PAGE = ROOT + "index.html";
    static final String IMAGE = ROOT + "drawing.svg";
    /**
     * Images may come only from the exact drawing URL and styles only inline. Base URLs and form
     * targets are blocked.
     */
    static final String PAGE_CSP =
            "default-src 'none'; img-src " + IMAGE +
                    "; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'";
    /**
     * object-fit: contain scales the drawing to fit the padded box while keeping its aspect ratio,
     * on a white backing.
     */
    static final byte[] HTML =
            ("<!doctype html><meta charset=utf-8>"
                    + "<meta name=viewport content='width=device-width,initial-scale=1,"
                    + "maximum-scale=10,user-scalable=yes'>"
                    + "<style>html,body{margin:0;background:#1c2536;height:100%}"
                    + "main{box-sizing:border-box;padding:12px;height:100%;display:flex;"
                    + "align-items:center;justify-content:center}"
                    + "img{display:block;width:100%;height:100%;background:white;"
                    + "object-fit:contain}</style>"
                    + "<main><img alt='Pratinjau vektor RDC Corel' src='" + IMAGE + "'></main>")
                    .getBytes(StandardCharsets.UTF_8);

    private CdrPreviewPage() {
    }

    /** Only GET requests for the page itself or its single image are served. */
    static boolean allowed(String requestUrl, String method, boolean mainFrame) {
        // An exact string match, so any query string, fragment or other casing is refused. The
        // page URL is allowed only as the main frame, and the image URL only as a sub-request.
        return "GET".equals(method) && (mainFrame ? PAGE : IMAGE).equals(requestUrl);
    }
}
