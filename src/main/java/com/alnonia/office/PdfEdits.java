/*
 * Keeps an editable page list for a PDF and writes it back into a new file. Each Page holds the
 * index of its page in the loaded document, its raster marks and quarter turns, and its text
 * revisions. move and delete push a copy of the list onto an undo stack of at most 20 entries
 * before changing it, and undoOrder pops the newest copy. write reopens the original stream and
 * applies every edit in list order, then rebuilds the page tree if pages were moved or dropped;
 * preview applies text revisions to one page only.
 */
package com.alnonia.office;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PdfEdits {
    final ArrayList<Page> pages = new ArrayList<>();
    /**
     * Snapshots copy the list but share the Page objects, so undoOrder restores order and
     * membership, not per-page edits.
     */
    private final ArrayDeque<List<Page>> undo = new ArrayDeque<>();

    static final class Page {
        final int source;
        final RasterEdits edits = new RasterEdits();
        final List<PdfTextPatch.Revision> revisions = new ArrayList<>();
        Page(int source) { this.source = source; }
    }

    PdfEdits(int count) {
        for (int i = 0; i < count; ++i) pages.add(new Page(i));
    }

    private void remember() {
        // Drops the oldest snapshot first, so the stack holds at most 20 entries.
        if (undo.size() >= 20) undo.removeFirst();
        undo.addLast(new ArrayList<>(pages));
    }

    boolean changed() {
        // Any snapshot counts as a change, even a move that was later swapped back by hand.
        if (!undo.isEmpty()) return true;
        for (Page page : pages) if (page.edits.changed() || !page.revisions.isEmpty()) return true;
        return false;
    }

    void move(int index, int delta) {
        int target = index + delta;
        // An out-of-range target returns before a snapshot is taken, so a rejected move leaves no
        // undo entry; index 2 with delta -1 swaps pages 2 and 1.
        if (target < 0 || target >= pages.size()) return;
        remember();
        Collections.swap(pages, index, target);
    }

    void delete(int index) {
        // Keeps at least one page in the list.
        if (pages.size() <= 1) return;
        remember();
        pages.remove(index);
    }

    void undoOrder() {
        if (!undo.isEmpty()) {
            pages.clear();
            pages.addAll(undo.removeLast());
        }
    }

    static int turn(int rotation) {
        // Normalises to 0..359 even for negatives: -90 gives (-90 + 360) % 360 = 270, and 450
        // gives 90.
        return ((rotation % 360) + 360) % 360;
    }

    static void write(Context context, InputStream input, OutputStream output, List<Page> order) throws IOException {
        write(context, input, output, order, -1, null, Collections.emptyList());
    }

    static void write(Context context, InputStream input, OutputStream output, List<Page> order, int vectorPageIndex, PdfVector.Patch patch, List<VectorProject.Item> inserts) throws IOException {
        try (PDDocument document = open(context, input)) {
            ensureEditable(document);
            int count = document.getNumberOfPages();
            ArrayList<PDPage> source = new ArrayList<>(count);
            for (PDPage page : document.getPages()) source.add(page);
            // A different page count also forces the rebuild, because deleted pages must leave the
            // page tree.
            boolean reordered = order.size() != count;
            for (int newIndex = 0; newIndex < order.size(); ++newIndex) {
                Page item = order.get(newIndex);
                // The flag is cumulative: once one page is out of place, every later page is
                // detached as well.
                reordered |= item.source != newIndex;
                if (item.source < 0 || item.source >= source.size()) throw new IOException("Urutan halaman tidak valid.");
                PDPage page = source.get(item.source);
                // Detaching comes before the edits, so the rotation and crop box read below are
                // the page's own values.
                if (reordered || order.size() != count) detachInheritance(page);
                if (patch != null && item.source == vectorPageIndex) patch.apply(document, page, inserts, false);
                for (PdfTextPatch.Revision revision : item.revisions) PdfTextPatch.replace(document, page, revision);
                RasterEdits.State rasterState = item.edits.state;
                if (!rasterState.marks().isEmpty()) overlay(document, page, rasterState.marks());
                // Quarter turns are added to the existing rotation: 270 plus one turn gives 360,
                // stored as 0.
                if (rasterState.turns() != 0) page.setRotation(turn(page.getRotation() + rasterState.turns() * 90));
            }
            if (reordered) {
                // Removing every page from the end keeps the indexes stable, then only the listed
                // pages are added back, in the new order.
                for (Page item : order) detachInheritance(source.get(item.source));
                for (int i = count - 1; i >= 0; --i) document.removePage(i);
                for (Page item : order) document.addPage(source.get(item.source));
            }
            document.save(output);
        }
    }

    static PDDocument open(Context context, InputStream input) throws IOException {
        PDFBoxResourceLoader.init(context.getApplicationContext());
        // Buffers the parsed document in temp files under the cache directory, capped at 256 MiB,
        // rather than in the Java heap.
        MemoryUsageSetting isolatedMemory = MemoryUsageSetting.setupTempFileOnly(256L * 1024L * 1024L).setTempDir(context.getCacheDir());
        return PDDocument.load(input, isolatedMemory);
    }

    static void ensureEditable(PDDocument document) throws IOException {
        // Rejects encrypted files, files without modify permission and signed files, throwing
        // IOException before any edit is made.
        if (document.isEncrypted() || !document.getCurrentAccessPermission().canModify()
                || !document.getSignatureDictionaries().isEmpty()) throw new IOException("PDF terkunci atau bertanda tangan tidak diubah.");
    }

    static void preview(Context context, InputStream input, File output, int pageIndex, List<PdfTextPatch.Revision> revisions) throws IOException {
        try (PDDocument document = open(context, input)) {
            ensureEditable(document);
            PDPage page = document.getPage(pageIndex);
            for (PdfTextPatch.Revision revision : revisions) PdfTextPatch.replace(document, page, revision);
            document.save(output);
        }
    }

    // Copies inherited attributes onto the page itself so it survives being moved in the page tree.
    private static void detachInheritance(PDPage page) {
        if (page.getResources() != null) page.setResources(page.getResources());
        page.setMediaBox(page.getMediaBox());
        page.setCropBox(page.getCropBox());
        page.setRotation(page.getRotation());
    }

    private static void overlay(PDDocument document, PDPage page, List<RasterEdits.Overlay> marks) throws IOException {
        PDRectangle box = page.getCropBox();
        float width = box.getWidth(), height = box.getHeight(), x = box.getLowerLeftX(), y = box.getLowerLeftY();
        // Rejects zero, negative or infinite sizes before they can reach the bitmap dimensions.
        if (width <= 0 || height <= 0 || !Float.isFinite(width) || !Float.isFinite(height)) throw new IOException("Ukuran halaman tidak valid.");
        int rotation = turn(page.getRotation());
        boolean vertical = rotation == 90 || rotation == 270;
        float displayWidth = vertical ? height : width, displayHeight = vertical ? width : height;
        // Scale is capped at 2 and at the point where the longer side reaches 1600 px: a 595x842
        // crop box gives 1600/842 ≈ 1.90, so 1131x1600, while 612x792 is capped at 2, so
        // 1224x1584.
        float scale = Math.min(2f, 1_600f / Math.max(displayWidth, displayHeight));
        int bitmapWidth = Math.max(1, Math.round(displayWidth * scale)), bitmapHeight = Math.max(1, Math.round(displayHeight * scale));
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        try {
            RasterEdits.marks(new Canvas(bitmap), marks, bitmapWidth, bitmapHeight);
            // Maps the displayed (rotated) bitmap back onto the unrotated crop box.
            com.tom_roush.pdfbox.util.Matrix matrix = switch (rotation) {
                // For 90, image corner (1,0) lands at (x+width, y+height) and corner (0,1) at (x,
                // y).
                case 90 -> new com.tom_roush.pdfbox.util.Matrix(0, height, -width, 0, x + width, y);
                case 180 -> new com.tom_roush.pdfbox.util.Matrix(-width, 0, 0, -height, x + width, y + height);
                case 270 -> new com.tom_roush.pdfbox.util.Matrix(0, -height, width, 0, x, y + height);
                default -> new com.tom_roush.pdfbox.util.Matrix(width, 0, 0, height, x, y);
            };
            // Appends with a reset graphics state, so the page's own content cannot shift or clip
            // the overlay.
            try (PDPageContentStream stream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.drawImage(LosslessFactory.createFromImage(document, bitmap), matrix);
            }
        } finally { bitmap.recycle(); }
    }
}
