/*
 * Sends content to the Android print framework in one of two ways. The first renders an HTML
 * fragment in an offscreen WebView and forwards that view's own print adapter. The second prints a
 * PDF produced by a caller-supplied writer. The HTML path loads the fragment under a fixed
 * stylesheet, waits for the page to finish loading, then wraps the WebView's adapter so the view
 * is destroyed when printing ends. The PDF path reports a fixed page count at layout; on each
 * write, a single background thread generates the whole PDF into a cache file, removes pages
 * outside the requested ranges with PDFBox and streams the rest to the printer.
 */
package com.alnonia.office;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
final class OfficePrint {
    private OfficePrint() {
    }

    // Escapes text for use in HTML content and double-quoted attributes.
    static String escape(String text) {
        // The ampersand must be replaced first, or the entities added by the later replacements
        // would be escaped again: "<" must become "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The html argument is appended to the document without escaping, so any plain text inside it
     * must already be escaped, for example with escape.
     */
    static void html(MainActivity activity, String title, String html) {
        PrintManager printer = activity.getSystemService(PrintManager.class);
        // getSystemService returns null when the print service is absent; stopping here avoids
        // creating a WebView that would never be used.
        if (printer == null) {
            activity.message("Cetak", "Layanan cetak Android tidak tersedia.");
            return;
        }
        WebView web;
        try {
            // Constructing a WebView can throw a RuntimeException when the system WebView cannot
            // be loaded, so that case is reported instead of crashing.
            web = new WebView(activity);
        } catch (RuntimeException ignored) {
            activity.message("Cetak", "WebView Android tidak tersedia.");
            return;
        }
        // Scripts, file and content access and network loads are all off, so only the inline
        // markup and styles passed below can render.
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setBlockNetworkLoads(true);
        web.setWebViewClient(new WebViewClient() {
            // Ensures that only one of the error and finished paths acts, because onPageFinished
            // can still arrive after a main-frame error.
            boolean handled;

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored; only a failure of the main document aborts the
                // preview.
                if (!handled && request.isForMainFrame()) {
                    handled = true;
                    view.destroy();
                    if (!activity.isDestroyed()) activity.message("Cetak", "Pratinjau tidak berhasil dibuat.");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (handled) {
                    return;
                }
                handled = true;
                // If the activity is gone, no print dialog is opened and the view is simply
                // released.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    view.destroy();
                    return;
                }
                // The WebView's adapter is wrapped rather than passed directly so that onFinish
                // can also destroy the view; the captured web reference keeps the view alive until
                // then.
                PrintDocumentAdapter source = view.createPrintDocumentAdapter(title);
                try {
                    printer.print(title, new PrintDocumentAdapter() {
                        @Override
                        public void onStart() {
                            source.onStart();
                        }

                        @Override
                        public void onLayout(PrintAttributes previous, PrintAttributes current,
                                CancellationSignal cancel,
                                PrintDocumentAdapter.LayoutResultCallback result, Bundle metadata) {
                            source.onLayout(previous, current, cancel, result, metadata);
                        }

                        @Override
                        public void onWrite(PageRange[] pages, ParcelFileDescriptor descriptor,
                                CancellationSignal cancel, PrintDocumentAdapter.WriteResultCallback result) {
                            source.onWrite(pages, descriptor, cancel, result);
                        }

                        @Override
                        public void onFinish() {
                            // The finally block destroys the WebView even if the wrapped onFinish
                            // throws.
                            try {
                                source.onFinish();
                            } finally {
                                web.destroy();
                            }
                        }
                    }, null);
                } catch (RuntimeException ignored) {
                    // If print throws, the adapter's onFinish will not run, so the view must be
                    // destroyed here.
                    view.destroy();
                    activity.message("Cetak", "Dialog cetak Android tidak dapat dibuka.");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, which keeps the view on the loaded
                // document.
                return true;
            }
        });
        // In the stylesheet, pre-wrap keeps line breaks, overflow-wrap lets long words break,
        // thead repeats on every printed page and rows are not split across pages.
        web.loadDataWithBaseURL(null, "<!doctype html><meta charset=utf-8>"
                        + "<style>body{font:11pt sans-serif;color:#152237}p{margin:0 0 7pt;white-space:pre-wrap;overflow-wrap:anywhere}table{border-collapse:collapse;width:100%;table-layout:fixed}th,td{border:1px solid #9babbe;padding:4px;white-space:pre-wrap;overflow-wrap:anywhere}th{background:#e8edf5}tr{break-inside:avoid}thead{display:table-header-group}</style>"
                        + html,
                "text/html", "UTF-8", null);
    }

    /**
     * The pages argument must equal the page count of the PDF that writer produces; otherwise
     * every write fails.
     */
    static void pdf(MainActivity activity, String title, int pages, MainActivity.DesignWriter writer) {
        PrintManager printer = activity.getSystemService(PrintManager.class);
        if (printer == null) {
            activity.message("Cetak", "Layanan cetak Android tidak tersedia.");
            return;
        }
        try {
            printer.print(title, new PrintDocumentAdapter() {
                // Each print job gets its own worker thread, so writes run one at a time; onFinish
                // shuts it down.
                final ExecutorService worker = Executors.newSingleThreadExecutor();

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                        CancellationSignal cancellation, PrintDocumentAdapter.LayoutResultCallback callback,
                        Bundle metadata) {
                    if (cancellation.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }
                    // The page count is fixed whatever the paper size; the changed flag is true
                    // when the attributes differ, which makes the framework request a new write.
                    callback.onLayoutFinished(new PrintDocumentInfo
                            .Builder(title + ".pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pages)
                            .build(), !newAttributes.equals(oldAttributes));
                }

                @Override
                public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                        CancellationSignal cancellation, PrintDocumentAdapter.WriteResultCallback callback) {
                    // Generating and parsing the PDF runs off the calling thread, and the result
                    // callbacks are invoked from the worker thread.
                    worker.execute(() -> {
                        File source = null;
                        // AutoCloseOutputStream closes the destination descriptor when the stream
                        // closes, including on the early returns.
                        try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
                            if (cancellation.isCanceled()) {
                                callback.onWriteCancelled();
                                return;
                            }
                            // PDFBox loads from this cache file, and the finally block deletes it
                            // in every outcome.
                            source = File.createTempFile("rdc-print-", ".pdf", activity.getCacheDir());
                            try (FileOutputStream generated = new FileOutputStream(source)) {
                                writer.write(generated);
                            }
                            // PDFBox on Android needs its resource loader initialised with a
                            // context before loading a document.
                            PDFBoxResourceLoader.init(activity.getApplicationContext());
                            // The temp-file-only setting keeps PDFBox buffers on disk instead of
                            // the heap.
                            try (PDDocument document = PDDocument.load(source, MemoryUsageSetting.setupTempFileOnly())) {
                                // A mismatch would make the pages differ from what layout
                                // reported, so the write fails.
                                if (document.getNumberOfPages() != pages) throw new IOException("PDF changed");
                                // Walk backwards so removing a page keeps the lower indices valid.
                                for (int page = pages - 1; page >= 0; page--) {
                                    if (cancellation.isCanceled()) {
                                        callback.onWriteCancelled();
                                        return;
                                    }
                                    boolean selected = false;
                                    // Ranges are zero-based and inclusive. For example, with pages
                                    // = 5 and the single range 1–2, the loop removes pages 4, 3
                                    // and 0 and leaves two pages. PageRange.ALL_PAGES spans 0 to
                                    // Integer.MAX_VALUE, so it keeps every page.
                                    for (PageRange range : ranges) {
                                        if (page >= range.getStart() && page <= range.getEnd()) {
                                            selected = true;
                                            break;
                                        }
                                    }
                                    if (!selected) document.removePage(page);
                                }
                                // A selection that matches no page fails the write instead of
                                // saving an empty PDF.
                                if (document.getNumberOfPages() == 0) throw new IOException("No pages");
                                document.save(output);
                                output.flush();
                            }
                            // Cancellation is checked again because the save may finish after the
                            // job was cancelled.
                            if (cancellation.isCanceled()) callback.onWriteCancelled();
                            else callback.onWriteFinished(ranges);
                        } catch (Exception ignored) {
                            // Any exception, including one from writer, is reported as a failure
                            // unless the job was cancelled.
                            if (cancellation.isCanceled()) callback.onWriteCancelled();
                            else callback.onWriteFailed("PDF tidak dapat disiapkan untuk dicetak.");
                        } finally {
                            if (source != null) source.delete();
                        }
                    });
                }

                @Override
                public void onFinish() {
                    // shutdown lets an already queued write complete before the thread ends.
                    worker.shutdown();
                }
            }, null);
        } catch (RuntimeException ignored) {
            // If print throws, the dialog never opens, so the failure is reported through
            // activity.message.
            activity.message("Cetak", "Dialog cetak Android tidak dapat dibuka.");
        }
    }
}
