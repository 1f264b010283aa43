/*
 * Shows a PDF as a list of page thumbnails and sends each page to reordering, raster markup, text
 * replacement or vector editing, then writes the result on save, share or print. open renders
 * every page once at 240 px, and list rebuilds the whole screen from the PdfEdits state after each
 * change. Per-page order, marks and text revisions live in edits, while the single shapes field
 * holds the one page under vector edit. Every full-size render and every write re-reads the cached
 * file, and writer snapshots the current state so save, share and print all emit the same combined
 * document.
 */
package com.alnonia.office;

import static com.alnonia.office.UiLanguage.tr;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF page list: reorder, delete and undo the order, mark up or turn a page, replace a line of
 * text, edit a page's shapes, then save, share or print. The cached original is never changed:
 * every step re-reads it and PdfEdits.write applies all edits on save.
 */
final class PdfScreen {
    private static final int ACCENT = 0xffc62f3a;
    private final MainActivity activity;
    private final File file;
    private final String name;
    /**
     * Holds the page order, per-page raster state and text revisions, sized from the page count
     * rendered in open.
     */
    private final PdfEdits edits;
    /** Page renders by source page. */
    private final Bitmap[] thumbs;
    /** The live vector edit of one page; every later save writes it. */
    private Shapes shapes;

    /**
     * Pairs a source page index with the PdfVector.read result and a 1600 px render of the
     * background PDF that the read wrote; source is what vector compares to decide whether the
     * edit can be reopened.
     */
    private record Shapes(int source, PdfVector.Result result, Bitmap background) { }

    private PdfScreen(MainActivity activity, File file, String name, Bitmap[] thumbs) {
        this.activity = activity; this.file = file; this.name = name; this.thumbs = thumbs;
        edits = new PdfEdits(thumbs.length);
    }

    static void open(MainActivity activity, File file, String name) {
        // Both streams close when the try block ends, so the screen keeps only the thumbnail
        // bitmaps, not the open document; the second step receives the array and builds the
        // screen.
        activity.work(() -> {
            try (InputStream in = new FileInputStream(file); PDDocument document = PdfEdits.open(activity, in)) {
                Bitmap[] thumbs = new Bitmap[document.getNumberOfPages()];
                PDFRenderer renderer = new PDFRenderer(document);
                // Thumbnails are rendered at 240 px on their longest side, indexed by source page
                // so reordering never needs a re-render.
                for (int i = 0; i < thumbs.length; i++) thumbs[i] = render(renderer, document, i, 240);
                return thumbs;
            }
        }, thumbs -> new PdfScreen(activity, file, name, thumbs).list());
    }

    /** The crop box with the page's /Rotate applied, as PdfEdits.overlay expects; longest side size px. */
    private static Bitmap render(PDFRenderer renderer, PDDocument document, int index, int size) throws IOException {
        PDRectangle box = document.getPage(index).getCropBox();
        // The scale fits the longest crop-box side to size: a 612 by 792 point page at size 1600
        // gives 1600 / 792 ≈ 2.02, about 1236 by 1600 pixels.
        return renderer.renderImage(index, size / Math.max(box.getWidth(), box.getHeight()));
    }

    /**
     * Opens a fresh document for one render; used for the original in markup, the preview output
     * in text and the vector background alike.
     */
    private Bitmap render(File pdf, int index, int size) throws IOException {
        try (InputStream in = new FileInputStream(pdf); PDDocument document = PdfEdits.open(activity, in)) {
            return render(new PDFRenderer(document), document, index, size);
        }
    }

    /**
     * Rebuilds everything from edits, so each order change calls list again to refresh row
     * numbers, the page count and which buttons get actions.
     */
    private void list() {
        LinearLayout screen = activity.col();
        screen.setBackgroundColor(0xfff4f6fa);
        EditorChrome chrome = new EditorChrome(activity, ACCENT);
        // The count is the current pages list, so it drops after a delete and returns after
        // undoing the order.
        chrome.bar(screen, name, edits.pages.size() + " " + tr("halaman"), activity::home, tr("Simpan"), this::save, this::share);
        LinearLayout tools = activity.row();
        tools.addView(chrome.button(tr("Cetak"), false, this::print));
        tools.addView(chrome.button(tr("Urungkan urutan"), false, () -> { edits.undoOrder(); list(); }));
        screen.addView(tools);
        LinearLayout pages = activity.col();
        // Rows follow current position, not source page.
        for (int i = 0; i < edits.pages.size(); i++) pages.addView(row(chrome, i));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(pages);
        screen.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.show(screen);
    }

    private LinearLayout row(EditorChrome chrome, int index) {
        PdfEdits.Page page = edits.pages.get(index);
        int last = edits.pages.size() - 1;
        LinearLayout row = activity.row();
        row.setPadding(activity.d(8), activity.d(6), activity.d(8), activity.d(6));
        ImageView image = new ImageView(activity);
        // The marks in page.edits.state are flattened onto the stored thumbnail, so markup shows
        // here without re-rendering the page; text revisions are not drawn into it.
        image.setImageBitmap(RasterEdits.flatten(thumbs[page.source], page.edits.state));
        image.setBackgroundColor(0xffffffff);
        row.addView(image, new LinearLayout.LayoutParams(activity.d(90), activity.d(120)));
        LinearLayout side = activity.col();
        side.setPadding(activity.d(8), 0, 0, 0);
        // Shows position and source, both 1-based: after moving source page 3 to the top, the row
        // reads Halaman 1 (asal 3).
        side.addView(activity.label(tr("Halaman") + " " + (index + 1) + " (" + tr("asal") + " " + (page.source + 1) + ")", 14, 0xff0b1b37, true));
        LinearLayout order = activity.row();
        // Up gets no action on the first row, Down none on the last, and Delete none when only one
        // page is left, since last is then 0.
        order.addView(chrome.button(tr("Naik"), false, index > 0 ? () -> { edits.move(index, -1); list(); } : null));
        order.addView(chrome.button(tr("Turun"), false, index < last ? () -> { edits.move(index, 1); list(); } : null));
        order.addView(chrome.button(tr("Hapus"), false, last > 0 ? () -> { edits.delete(index); list(); } : null));
        side.addView(order);
        LinearLayout tools = activity.row();
        tools.addView(chrome.button(tr("Tandai"), false, () -> markup(page)));
        tools.addView(chrome.button(tr("Ganti teks"), false, () -> text(page)));
        tools.addView(chrome.button(tr("Edit vektor"), false, () -> vector(page)));
        side.addView(tools);
        activity.weighted(row, side);
        return row;
    }

    private void markup(PdfEdits.Page page) {
        // The page is rendered at 1600 px from the original, and RasterWorkspace works on
        // page.edits directly, so returning to the list shows the new marks in the thumbnail.
        activity.work(() -> render(file, page.source, 1600), bitmap -> {
            LinearLayout screen = activity.col();
            // The page's current position is looked up rather than captured, so the title matches
            // the list even after earlier reordering.
            new EditorChrome(activity, ACCENT).bar(screen, name, tr("Halaman") + " " + (edits.pages.indexOf(page) + 1),
                    this::list, tr("Simpan"), this::save, this::share);
            screen.addView(new RasterWorkspace(activity, bitmap, page.edits, true, false, name),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            activity.show(screen);
        });
    }

    /** Checks a replacement by writing a preview; only a preview that succeeds joins the page's revisions. */
    private void text(PdfEdits.Page page) {
        LinearLayout form = activity.col();
        form.setPadding(activity.d(16), activity.d(8), activity.d(16), 0);
        EditText old = new EditText(activity), replacement = new EditText(activity);
        old.setHint(tr("Teks lama"));
        replacement.setHint(tr("Teks baru"));
        form.addView(old);
        form.addView(replacement);
        new AlertDialog.Builder(activity).setTitle(tr("Ganti teks")).setView(form).setNegativeButton(tr("Batal"), null)
                .setPositiveButton(tr("Pratinjau"), (dialog, which) -> {
                    PdfTextPatch.Revision revision = new PdfTextPatch.Revision(old.getText().toString(), replacement.getText().toString());
                    // Copies page.revisions so the preview applies the earlier revisions plus the
                    // new one without touching the page's own list.
                    List<PdfTextPatch.Revision> all = new ArrayList<>(page.revisions);
                    all.add(revision);
                    // A fixed cache name: each preview overwrites the last one.
                    File out = new File(activity.getCacheDir(), "pratinjau.pdf");
                    activity.work(() -> {
                        try (InputStream in = new FileInputStream(file)) { PdfEdits.preview(activity, in, out, page.source, all); }
                        return render(out, page.source, 1600);
                    }, bitmap -> {
                        // Runs only in the success step, after the preview wrote and rendered,
                        // which is what keeps a failing replacement out of later saves.
                        page.revisions.add(revision);
                        ImageView shown = new ImageView(activity);
                        shown.setAdjustViewBounds(true);
                        shown.setImageBitmap(bitmap);
                        new AlertDialog.Builder(activity).setTitle(tr("Pratinjau")).setView(shown).setPositiveButton("OK", null).show();
                    });
                }).show();
    }

    /**
     * Reopens the live vector edit of the same page, or reads the page anew. Since a save writes one
     * page's vector edit, another page's changed edit is kept, and every later save still writes it: the
     * user is told to save it and open the saved file to edit this page's vectors.
     */
    private void vector(PdfEdits.Page page) {
        // Same source page: reuse the held edit so unsaved vector changes survive leaving and
        // returning.
        if (shapes != null && shapes.source() == page.source) { show(shapes); return; }
        // A held edit with no changes falls through and is replaced by a fresh read of this page.
        if (shapes != null && shapes.result().patch().changed(shapes.result().project().all())) {
            activity.message(tr("Edit vektor"), tr("Simpan perubahan vektor di halaman lain, lalu buka file hasil simpan untuk mengedit vektor halaman ini."));
            return;
        }
        activity.work(() -> {
            File background = new File(activity.getCacheDir(), "vektor.pdf");
            try (InputStream in = new FileInputStream(file)) {
                // The page's text revisions go into the read, and the background PDF it writes is
                // rendered at 1600 px below.
                PdfVector.Result result = PdfVector.read(activity, in, page.source, background, page.revisions);
                return new Shapes(page.source, result, render(background, page.source, 1600));
            }
        }, read -> { shapes = read; show(read); });
    }

    private void show(Shapes shapes) {
        LinearLayout screen = activity.col();
        LinearLayout top = activity.row();
        top.setBackgroundColor(ACCENT);
        top.addView(new EditorChrome(activity, ACCENT).button("‹ " + tr("Halaman"), false, this::list));
        // Reports how many page objects the read imported and how many it skipped.
        top.addView(activity.label(tr("Objek diambil") + ": " + shapes.result().imported() + " · " + tr("dilewati") + ": "
                + shapes.result().skipped(), 12, 0xffffffff, false));
        screen.addView(top);
        // The editor works on the project held in shapes and saves through this::save, so writer
        // picks up its items.
        screen.addView(new VectorEditor(activity, shapes.result().project(), name, shapes.background(), this::save),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.show(screen);
    }

    /** Writes the original with the current order, marks, turns, text revisions and vector edit. */
    private MainActivity.DesignWriter writer() {
        // Copies the page order and the item list when writer() is called, so later UI changes do
        // not alter a write already handed off; List.copyOf is shallow, so the Page objects are
        // shared.
        List<PdfEdits.Page> order = List.copyOf(edits.pages);
        Shapes live = shapes;
        List<VectorProject.Item> items = live == null ? List.of() : List.copyOf(live.result().project().all());
        return out -> {
            try (InputStream in = new FileInputStream(file)) {
                // With no vector edit open, only order, marks and revisions are written; otherwise
                // the held page's patch and items go in as well.
                if (live == null) PdfEdits.write(activity, in, out, order);
                else PdfEdits.write(activity, in, out, order, live.source(), live.result().patch(), items);
            }
        };
    }

    private void save() { activity.saveAs(name, "application/pdf", writer()); }

    private void share() { activity.share(name, "application/pdf", writer()); }

    private void print() {
        // The page count given to printing is the current list size, after deletes.
        activity.requireAccess(() -> OfficePrint.pdf(activity, name, edits.pages.size(), writer()));
    }
}
