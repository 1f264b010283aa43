/*
 * Drives the vector editor through MainActivity as a user would. design opens a new design from
 * the home tile, tap and drag send touch events at page coordinates mapped through the board's own
 * fit, and save answers the editor's file request with a file. Each test then checks
 * VectorProject's encode text, its toSvg output, its item list or the dialog message. Several
 * cases also confirm that refused or undone edits leave the project text as it was.
 */
package com.alnonia.office;

import static com.alnonia.office.OfficeFiles.*;
import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VectorEditorTest {
    /**
     * Replaced by each helper that opens a screen; content, project and drag always read from
     * whichever activity is current.
     */
    private MainActivity activity;

    /** A new design from the home tile: template (0) or blank (1). */
    private VectorProject design(int choice) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> tile = new ArrayList<>();
        // The tile is found by its content description in the current language, so the lookup
        // follows the locale.
        activity.getWindow().getDecorView().findViewsWithText(tile, tr("Desain baru"), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tile.get(0).performClick();
        choose(activity, choice);
        return project();
    }

    /**
     * The editor or viewer is the first child of the content frame; the CdrPreview checks read
     * child 1 of it.
     */
    private View content() { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    private VectorProject project() { return ((VectorEditor) content()).project; }

    /** Draws the canvas (which fits the page to it), then drags between two page points. */
    private void drag(float x0, float y0, float x1, float y1) throws Exception {
        VectorEditor.Board board = ((VectorEditor) content()).board;
        // Drawing computes board.left, board.top and board.scale, which the mapping below reads.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        float[][] steps = {{x0, y0}, {(x0 + x1) / 2, (y0 + y1) / 2}, {x1, y1}, {x1, y1}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // For a tap the start and end points match, so both moves are skipped and only DOWN
            // and UP reach the board.
            if (x0 == x1 && y0 == y1 && actions[i] == MotionEvent.ACTION_MOVE) continue;
            // A page point becomes a screen point as left + x·scale and top + y·scale; with scale
            // 0.5 and left 20, page x 100 lands at screen x 70.
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], board.left + steps[i][0] * board.scale, board.top + steps[i][1] * board.scale, 0));
        }
        settle(activity);
    }

    private void tap(float x, float y) throws Exception { drag(x, y, x, y); }

    private File save(String button, String name) throws Exception {
        click(activity, button);
        File out = new File(activity.getFilesDir(), name);
        // The button starts an activity for a result; replying RESULT_OK with a file Uri makes the
        // editor write there, and settle waits for the write.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        settle(activity);
        return out;
    }

    private static File file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void blankDesignAddsMovesResizesAndColoursObjects() throws Exception {
        VectorProject project = design(1);
        // A blank design encodes to the header alone, with no item lines.
        assertEquals("RDC-VECTOR-1|0", project.encode());
        click(activity, "+ Persegi");
        VectorProject.Item rect = project.all().get(0);
        assertEquals(VectorProject.Kind.RECTANGLE, rect.kind);
        // The drag starts inside the rectangle and moves by (50, 20), so the rectangle moves by
        // the same amount.
        drag(rect.x + 60, rect.y + 40, rect.x + 110, rect.y + 60);
        assertEquals(rect.x + 50, project.all().get(0).x, .01);
        assertEquals(rect.y + 20, project.all().get(0).y, .01);
        click(activity, "Posisi & ukuran");
        // Entered in order: x 10, y 20, width 200, height 50, turn 30. They reappear in that order
        // in the encoded line.
        enter(activity, "10", "20", "200", "50", "30");
        click(activity, "Warna");
        enter(activity, "#ff0000", "00ff00", "4");
        // Colours are written as signed ints, so #ff0000 with full alpha appears as -65536. The
        // second colour was entered without '#' and is still accepted.
        assertTrue(project.encode(), project.encode().endsWith("\nRECTANGLE|10|20|200|50|30|4|" + 0xFFFF0000 + "|" + 0xFF00FF00 + "|0|||0"));
        tap(700, 20); // nothing there: no selection
        click(activity, "Ubah teks");
        assertEquals(tr("Pilih objek dulu: ketuk di kanvas atau lewat Objek."), message());
        // Inside the rectangle only as turned by 30°: its own point (195, 45).
        tap(156.4f, 156.5f);
        click(activity, "Ubah teks");
        assertEquals(tr("Objek ini bukan teks."), message());
        click(activity, "+ Elips");
        click(activity, "+ Teks");
        enter(activity, "Halo");
        click(activity, "Ubah teks");
        enter(activity, "Hai");
        // The text is the third item, after the rectangle and the ellipse.
        assertEquals("Hai", project.all().get(2).text);
        assertTrue(project.toSvg(), project.toSvg().contains("<text x=\"0\" y=\"0\" xml:space=\"preserve\" font-family=\"sans-serif\" font-size=\"48\" font-weight=\"bold\" fill=\"#2255EE\">Hai</text>"));
    }

    @Test
    public void layerDuplicateRemoveUndoRedoAndObjectList() throws Exception {
        VectorProject project = design(0);
        // The backdrop is a project flag, not an item, so all() starts with the template's two
        // texts.
        assertTrue(project.backdrop);
        String template = project.encode();
        click(activity, "Objek");
        // The list shows items front first while all() runs back to front, so choice 1 of two is
        // index 0, and Naik moves RADJA to index 1.
        choose(activity, 1); // front first: RADJA
        click(activity, "Naik");
        assertEquals("RADJA", project.all().get(1).text);
        click(activity, "Duplikat");
        assertEquals(3, project.all().size());
        assertEquals(project.all().get(1).x + 14, project.all().get(2).x, .01);
        click(activity, "Turun");
        assertEquals(102, project.all().get(1).x, .01);
        click(activity, "Hapus");
        assertEquals(2, project.all().size());
        click(activity, "Undo");
        assertEquals(3, project.all().size());
        click(activity, "Redo");
        assertEquals(2, project.all().size());
        // Redo reapplied Hapus, so four undos reverse Hapus, Turun, Duplikat and Naik and give
        // back the exact template text.
        for (int i = 0; i < 4; i++) click(activity, "Undo");
        assertEquals(template, project.encode());
    }

    @Test
    public void penTapsNodesIntoAPathThenSmoothAndNodeDrag() throws Exception {
        VectorProject project = design(1);
        click(activity, "Pen");
        tap(100, 100);
        click(activity, "Tutup path");
        assertEquals(tr("Path tertutup perlu minimal 3 titik."), message());
        tap(300, 100);
        tap(200, 250);
        click(activity, "Tutup path");
        // substring(14) drops the 14-character header. The nodes (100,100), (300,100) and
        // (200,250) give box 100, 100, 200, 150, and the nodes are stored as fractions of that
        // box: (0,0), (1,0), (0.5,1).
        assertEquals("\nPATH|100|100|200|150|0|0|" + 0xFF00CCF1 + "|" + 0xFF2255EE + "|1||0,0,1,0,0.5,1|0", project.encode().substring(14));
        click(activity, "Halus");
        assertTrue(project.all().get(0).smooth);
        // The box stays fixed, so node 1 at (340,130) becomes ((340-100)/200, (130-100)/150) =
        // (1.2, 0.2), outside 0..1. The final field is 1 once Halus is on.
        drag(300, 100, 340, 130); // the selected path's node 1
        assertEquals("\nPATH|100|100|200|150|0|0|" + 0xFF00CCF1 + "|" + 0xFF2255EE + "|1||0,0,1.2,0.2,0.5,1|1", project.encode().substring(14));
        click(activity, "Undo");
        // Undo reverts only the node drag and leaves smoothing on, so Halus and the drag are
        // separate undo steps.
        assertEquals(1f, project.all().get(0).nodes[2], 0);
        assertTrue(project.all().get(0).smooth);
        click(activity, "Pen");
        tap(10, 10);
        tap(60, 10);
        click(activity, "Selesai");
        VectorProject.Item line = project.all().get(1);
        assertEquals(3f, line.line, 0);
        // The line's nodes are relative to its own corner, giving M0 0 L50 0 with no fill and the
        // default width of 3.
        assertTrue(project.toSvg().endsWith("<path d=\"M0 0 L50 0\" fill=\"none\" stroke=\"#2255EE\" stroke-width=\"3\" stroke-linejoin=\"round\" stroke-linecap=\"round\"/></g></svg>"));
    }

    @Test
    public void savedProjectAndExportedSvgOpenAgainWithTheSameObjects() throws Exception {
        VectorProject project = design(0);
        click(activity, "+ Persegi");
        String saved = project.encode(), svg = project.toSvg();
        File rdcv = save("Simpan proyek", "design.rdcv");
        // The project file holds exactly the encode text, and the SVG file exactly the toSvg text.
        assertEquals(saved, Files.readString(rdcv.toPath()));
        File exported = save("Ekspor SVG", "design.svg");
        assertEquals(svg, Files.readString(exported.toPath()));

        activity = start(rdcv);
        assertEquals(saved, project().encode());
        click(activity, "Bagikan SVG");
        // The shared copy goes under cache/share, named after the opened file.
        assertEquals(svg, Files.readString(new File(activity.getCacheDir(), "share/design.svg").toPath()));

        activity = start(exported);
        assertTrue(((ViewGroup) content()).getChildAt(1) instanceof CdrPreview);
        click(activity, "Utuh");
        click(activity, "Edit");
        // The backdrop's rectangle and four paths, the two texts and the rectangle.
        assertEquals(tr("Objek diimpor") + ": 8, " + tr("dilewati") + ": 0", message());
        List<VectorProject.Item> items = project().all();
        assertEquals("RADJA", items.get(5).text);
        assertEquals("ADVERTISING", items.get(6).text);
        assertEquals(VectorProject.Kind.PATH, items.get(7).kind);
        // The added rectangle comes back last, as a PATH, at x 340.
        assertEquals(340, items.get(7).x, .01);

        // An open polyline with a fill and no stroke shows its fill, as a closed shape.
        activity = start(file("filled.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"><polyline points=\"0,0 10,0 10,10\" fill=\"#f00\"/></svg>"));
        click(activity, "Edit");
        assertTrue(project().all().get(0).closed);
    }

    @Test
    public void refusalsAreShown() throws Exception {
        activity = start(file("drawing.svg", "<html>not svg</html>"));
        assertEquals(tr("Hasil pembaca CDR bukan gambar SVG yang didukung."), message());
        activity = start(file("bad.rdcv", "RDC-VECTOR-2|0"));
        assertEquals(tr("Bukan proyek vektor RDC."), message());
        // 180 items load, which is exactly the limit, so adding one more is refused.
        activity = start(file("full.rdcv", "RDC-VECTOR-1|0" + "\nELLIPSE|0|0|10|10|0|0|0|0|0|||0".repeat(180)));
        assertEquals(180, project().all().size());
        click(activity, "+ Persegi");
        assertEquals(tr("Maksimal 180 objek."), message());
        click(activity, "Objek");
        choose(activity, 0);
        click(activity, "Posisi & ukuran");
        enter(activity, "0", "0", "0", "10", "0");
        assertEquals(tr("Ukuran objek tidak valid."), message());
        click(activity, "Warna");
        enter(activity, "#12345", "", "1");
        assertEquals(tr("Warna tidak valid. Contoh: #2255EE"), message());
        click(activity, "Warna");
        enter(activity, "", "", "31");
        assertEquals(tr("Tebal garis harus 0 sampai 30."), message());
        // After all three refusals the ellipse line is unchanged, so a refused dialog leaves the
        // item as it was.
        assertTrue(project().encode().endsWith("\nELLIPSE|0|0|10|10|0|0|0|0|0|||0"));
    }

    @Test
    public void aFailingPreviewIsDroppedOnce() throws Exception {
        activity = start(file("drawing.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect width=\"5\" height=\"5\"/></svg>"));
        CdrPreview preview = (CdrPreview) ((ViewGroup) content()).getChildAt(1);
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(preview).getWebViewClient().onRenderProcessGone(preview, null);
        // The second report must not act again: the preview is gone and only one new dialog
        // appears.
        shadowOf(preview).getWebViewClient().onRenderProcessGone(preview, null);
        assertNull(preview.getParent());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(tr("Pratinjau SVG tidak dapat ditampilkan."), message());
        click(activity, "Edit");
        // Edit still imports the file's single rect after the preview is dropped.
        assertEquals(1, project().all().size());
    }

    @Test
    public void backdropPathData() {
        RectF bounds = new RectF();
        // computeBounds with exact true measures the parsed path itself, so these boxes check how
        // svgPath reads the backdrop data.
        VectorEditor.svgPath(VectorProject.BACKGROUND[0]).computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 350, 105), bounds);
        VectorEditor.svgPath(VectorProject.BACKGROUND[2]).computeBounds(bounds, true);
        assertEquals(new RectF(0, 171, 800, 300), bounds);
    }
}
