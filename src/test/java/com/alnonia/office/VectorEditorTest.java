package com.alnonia.office;

import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VectorEditorTest {
    private MainActivity activity;

    private void start(File file) throws Exception {
        activity = (file == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))).setup().get();
        settle();
    }

    private void settle() throws Exception {
        for (int i = 0; i < 3; i++) { activity.worker.submit(() -> { }).get(); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /** A new design from the home tile: template (0) or blank (1). */
    private VectorEditor design(int choice) throws Exception {
        start(null);
        click(tr("Desain baru"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        settle();
        return editor();
    }

    private VectorEditor editor() { return (VectorEditor) content(); }

    private View content() { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /** Clicks the view whose text or description is exactly this. */
    private void click(String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found)
            if (text.contentEquals(view instanceof TextView t ? t.getText() : view.getContentDescription())) { view.performClick(); settle(); return; }
        throw new AssertionError(text);
    }

    /** Fills the latest dialog's fields in order and presses OK. */
    private void answer(String... values) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText edit) out.add(edit);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    private static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    /** Draws the canvas (which fits the page to it), then drags between two page points. */
    private void drag(float x0, float y0, float x1, float y1) throws Exception {
        VectorEditor.Board board = editor().board;
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        float[][] steps = {{x0, y0}, {(x0 + x1) / 2, (y0 + y1) / 2}, {x1, y1}, {x1, y1}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            if (x0 == x1 && y0 == y1 && actions[i] == MotionEvent.ACTION_MOVE) continue;
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], board.left + steps[i][0] * board.scale, board.top + steps[i][1] * board.scale, 0));
        }
        settle();
    }

    private void tap(float x, float y) throws Exception { drag(x, y, x, y); }

    private File save(String button, String name) throws Exception {
        click(tr(button));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        settle();
        return out;
    }

    private static File file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void blankDesignAddsMovesResizesAndColoursObjects() throws Exception {
        VectorEditor editor = design(1);
        VectorProject project = editor.project;
        assertEquals("RDC-VECTOR-1|0", project.encode());
        click(tr("+ Persegi"));
        VectorProject.Item rect = project.all().get(0);
        assertEquals(VectorProject.Kind.RECTANGLE, rect.kind);
        drag(rect.x + 60, rect.y + 40, rect.x + 110, rect.y + 60);
        assertEquals(rect.x + 50, project.all().get(0).x, .01);
        assertEquals(rect.y + 20, project.all().get(0).y, .01);
        click(tr("Posisi & ukuran"));
        answer("10", "20", "200", "50", "30");
        click(tr("Warna"));
        answer("#ff0000", "00ff00", "4");
        assertTrue(project.encode(), project.encode().endsWith("\nRECTANGLE|10|20|200|50|30|4|" + 0xFFFF0000 + "|" + 0xFF00FF00 + "|0|||0"));
        tap(700, 20); // nothing there: no selection
        click(tr("Ubah teks"));
        assertEquals(tr("Pilih objek dulu: ketuk di kanvas atau lewat Objek."), message());
        // Inside the rectangle only as turned by 30°: its own point (195, 45).
        tap(156.4f, 156.5f);
        click(tr("Ubah teks"));
        assertEquals(tr("Objek ini bukan teks."), message());
        click(tr("+ Elips"));
        click(tr("+ Teks"));
        answer("Halo");
        click(tr("Ubah teks"));
        answer("Hai");
        assertEquals("Hai", project.all().get(2).text);
        assertTrue(project.toSvg(), project.toSvg().contains("<text x=\"0\" y=\"0\" xml:space=\"preserve\" font-family=\"sans-serif\" font-size=\"48\" font-weight=\"bold\" fill=\"#2255EE\">Hai</text>"));
    }

    @Test
    public void layerDuplicateRemoveUndoRedoAndObjectList() throws Exception {
        VectorEditor editor = design(0);
        VectorProject project = editor.project;
        assertTrue(project.backdrop);
        String template = project.encode();
        click(tr("Objek"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // front first: RADJA
        click(tr("Naik"));
        assertEquals("RADJA", project.all().get(1).text);
        click(tr("Duplikat"));
        assertEquals(3, project.all().size());
        assertEquals(project.all().get(1).x + 14, project.all().get(2).x, .01);
        click(tr("Turun"));
        assertEquals(102, project.all().get(1).x, .01);
        click(tr("Hapus"));
        assertEquals(2, project.all().size());
        click("Undo");
        assertEquals(3, project.all().size());
        click("Redo");
        assertEquals(2, project.all().size());
        for (int i = 0; i < 4; i++) click("Undo");
        assertEquals(template, project.encode());
    }

    @Test
    public void penTapsNodesIntoAPathThenSmoothAndNodeDrag() throws Exception {
        VectorProject project = design(1).project;
        click(tr("Pen"));
        tap(100, 100);
        click(tr("Tutup path"));
        assertEquals(tr("Path tertutup perlu minimal 3 titik."), message());
        tap(300, 100);
        tap(200, 250);
        click(tr("Tutup path"));
        assertEquals("\nPATH|100|100|200|150|0|0|" + 0xFF00CCF1 + "|" + 0xFF2255EE + "|1||0,0,1,0,0.5,1|0", project.encode().substring(14));
        click(tr("Halus"));
        assertTrue(project.all().get(0).smooth);
        drag(300, 100, 340, 130); // the selected path's node 1
        assertEquals("\nPATH|100|100|200|150|0|0|" + 0xFF00CCF1 + "|" + 0xFF2255EE + "|1||0,0,1.2,0.2,0.5,1|1", project.encode().substring(14));
        click("Undo");
        assertEquals(1f, project.all().get(0).nodes[2], 0);
        assertTrue(project.all().get(0).smooth);
        click(tr("Pen"));
        tap(10, 10);
        tap(60, 10);
        click(tr("Selesai"));
        VectorProject.Item line = project.all().get(1);
        assertEquals(3f, line.line, 0);
        assertTrue(project.toSvg().endsWith("<path d=\"M0 0 L50 0\" fill=\"none\" stroke=\"#2255EE\" stroke-width=\"3\" stroke-linejoin=\"round\" stroke-linecap=\"round\"/></g></svg>"));
    }

    @Test
    public void savedProjectAndExportedSvgOpenAgainWithTheSameObjects() throws Exception {
        VectorProject project = design(0).project;
        click(tr("+ Persegi"));
        String saved = project.encode(), svg = project.toSvg();
        File rdcv = save("Simpan proyek", "design.rdcv");
        assertEquals(saved, Files.readString(rdcv.toPath()));
        File exported = save("Ekspor SVG", "design.svg");
        assertEquals(svg, Files.readString(exported.toPath()));

        start(rdcv);
        assertEquals(saved, editor().project.encode());

        start(exported);
        assertTrue(((ViewGroup) content()).getChildAt(1) instanceof CdrPreview);
        click(tr("Utuh"));
        click(tr("Edit"));
        // The backdrop's rectangle and four paths, the two texts and the rectangle.
        assertEquals(tr("Objek diimpor") + ": 8, " + tr("dilewati") + ": 0", message());
        List<VectorProject.Item> items = editor().project.all();
        assertEquals("RADJA", items.get(5).text);
        assertEquals("ADVERTISING", items.get(6).text);
        assertEquals(VectorProject.Kind.PATH, items.get(7).kind);
        assertEquals(340, items.get(7).x, .01);
    }

    @Test
    public void refusalsAreShown() throws Exception {
        start(file("drawing.svg", "<html>not svg</html>"));
        assertEquals(tr("Hasil pembaca CDR bukan gambar SVG yang didukung."), message());
        start(file("bad.rdcv", "RDC-VECTOR-2|0"));
        assertEquals(tr("Bukan proyek vektor RDC."), message());
        start(file("full.rdcv", "RDC-VECTOR-1|0" + "\nELLIPSE|0|0|10|10|0|0|0|0|0|||0".repeat(180)));
        assertEquals(180, editor().project.all().size());
        click(tr("+ Persegi"));
        assertEquals(tr("Maksimal 180 objek."), message());
        click(tr("Objek"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(tr("Posisi & ukuran"));
        answer("0", "0", "0", "10", "0");
        assertEquals(tr("Ukuran objek tidak valid."), message());
        click(tr("Warna"));
        answer("#12345", "", "1");
        assertEquals(tr("Warna tidak valid. Contoh: #2255EE"), message());
        click(tr("Warna"));
        answer("", "", "31");
        assertEquals(tr("Tebal garis harus 0 sampai 30."), message());
        assertTrue(editor().project.encode().endsWith("\nELLIPSE|0|0|10|10|0|0|0|0|0|||0"));
    }

    @Test
    public void aFailingPreviewIsDroppedOnce() throws Exception {
        start(file("drawing.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect width=\"5\" height=\"5\"/></svg>"));
        CdrPreview preview = (CdrPreview) ((ViewGroup) content()).getChildAt(1);
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(preview).getWebViewClient().onRenderProcessGone(preview, null);
        shadowOf(preview).getWebViewClient().onRenderProcessGone(preview, null);
        assertNull(preview.getParent());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(tr("Pratinjau SVG tidak dapat ditampilkan."), message());
        click(tr("Edit"));
        assertEquals(1, editor().project.all().size());
    }

    @Test
    public void backdropPathDataAndColourText() {
        RectF bounds = new RectF();
        VectorEditor.svgPath(VectorProject.BACKGROUND[2]).computeBounds(bounds, true);
        assertEquals(new RectF(0, 171, 800, 300), bounds);
        VectorEditor.svgPath("M0 0 L10 5 20 40 Z").computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 20, 40), bounds);
        assertThrows(IllegalArgumentException.class, () -> VectorEditor.svgPath("M0 0 Z 5 5"));
        assertEquals(Integer.valueOf(0xFF2255EE), VectorEditor.color(" #2255ee "));
        assertEquals(Integer.valueOf(0), VectorEditor.color(""));
        assertNull(VectorEditor.color("#2255e"));
    }
}
