package com.alnonia.office;

import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PdfScreenTest {
    private MainActivity activity;

    @Before
    public void fonts() { PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication()); }

    /** One page per line of text (Helvetica), each with a red filled rectangle; opened from a VIEW intent. */
    private void open(String... lines) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "surat.pdf");
        try (PDDocument document = new PDDocument()) {
            for (String line : lines) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.setNonStrokingColor(1f, 0f, 0f);
                    stream.addRect(100, 100, 200, 100);
                    stream.fill();
                    stream.beginText();
                    stream.setFont(PDType1Font.HELVETICA, 14);
                    stream.newLineAtOffset(72, 700);
                    stream.showText(line);
                    stream.endText();
                }
            }
            document.save(file);
        }
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        settle();
    }

    private void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            activity.worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View find(String text, int index) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(index);
    }

    private void click(String text, int index) throws Exception {
        find(text, index).performClick();
        settle();
    }

    /** Clicks Simpan, answers the save picker and reads the written PDF back. */
    private PDDocument save() throws Exception {
        click(tr("Simpan"), 0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File out = new File(activity.getCacheDir(), "hasil.pdf");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        settle();
        return PDDocument.load(out);
    }

    private static String text(PDDocument document, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        return stripper.getText(document).trim();
    }

    private static <T> T child(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) { T found = child(group.getChildAt(i), type); if (found != null) return found; }
        return null;
    }

    @Test
    public void pagesMoveDeleteAndUndoReachTheSavedFile() throws Exception {
        open("Satu", "Dua", "Tiga");
        click(tr("Turun"), 0);
        click(tr("Hapus"), 2);
        click(tr("Hapus"), 0);
        assertFalse(find(tr("Hapus"), 0).isEnabled());
        click(tr("Urungkan urutan"), 0);
        try (PDDocument saved = save()) {
            assertEquals(2, saved.getNumberOfPages());
            assertEquals("Dua", text(saved, 0));
            assertEquals("Satu", text(saved, 1));
        }
    }

    @Test
    public void markDrawnAndTurnOnlyTouchTheirPage() throws Exception {
        open("Satu", "Dua");
        click(tr("Tandai"), 1);
        View art = child(activity.getWindow().getDecorView(), RasterWorkspace.class).getChildAt(2);
        art.layout(0, 0, 800, 1000);
        art.draw(new Canvas(Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888)));
        click(tr("Kotak"), 0);
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
            art.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], step[1], step[1], 0));
        click(tr("Putar 90°"), 0);
        try (PDDocument saved = save()) {
            assertEquals(0, saved.getPage(0).getRotation());
            assertEquals(90, saved.getPage(1).getRotation());
            assertFalse(saved.getPage(0).getResources().getXObjectNames().iterator().hasNext());
            COSName mark = saved.getPage(1).getResources().getXObjectNames().iterator().next();
            assertTrue(saved.getPage(1).getResources().isImageXObject(mark));
        }
    }

    private void replace(String old, String replacement) throws Exception {
        click(tr("Ganti teks"), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(old);
        ((EditText) form.getChildAt(1)).setText(replacement);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void lineReplacedAfterAPreviewAndAMissingLineRefused() throws Exception {
        open("Halo dunia", "Dua");
        replace("Tidak ada", "Apa pun");
        assertEquals(tr("Teks tidak ditemukan sebagai satu bagian yang dapat diedit. Coba kata yang lebih pendek. PDF hasil scan, teks kurva, dan bagian teks yang terpisah tidak bisa diganti di sini."),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        replace("Halo dunia", "Halo kota");
        assertEquals(tr("Pratinjau"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        try (PDDocument saved = save()) {
            assertEquals("Halo kota", text(saved, 0));
            assertEquals("Dua", text(saved, 1));
        }
    }

    @Test
    public void shapeRecolouredThroughTheVectorPageEdit() throws Exception {
        open("Satu", "Dua");
        click(tr("Turun"), 0);
        click(tr("Edit vektor"), 1);
        find(tr("Objek diambil") + ": 1 · " + tr("dilewati") + ": 0", 0);
        VectorProject project = child(activity.getWindow().getDecorView(), VectorEditor.class).project;
        VectorProject.Item shape = project.all().get(0);
        project.change(shape.appearance(0xff0000ff, shape.stroke, shape.line));
        try (PDDocument saved = save()) {
            assertEquals("Dua", text(saved, 0));
            assertEquals("Satu", text(saved, 1));
            assertTrue(blueFill(saved.getPage(1)));
            assertFalse(blueFill(saved.getPage(0)));
        }
    }

    private static boolean blueFill(PDPage page) throws Exception {
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        List<Object> tokens = parser.getTokens();
        for (int i = 3; i < tokens.size(); i++)
            if (tokens.get(i) instanceof Operator op && op.getName().equals("rg")
                    && ((COSNumber) tokens.get(i - 3)).floatValue() == 0 && ((COSNumber) tokens.get(i - 1)).floatValue() == 1) return true;
        return false;
    }

    @Test
    public void printWaitsForTheAccessGate() throws Exception {
        open("Satu");
        ShadowLog.clear();
        click(tr("Cetak"), 0);
        // PrintManager logs on every print call here (no print service); nothing may reach it without access.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isEmpty());
    }
}
