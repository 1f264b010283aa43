/*
 * Robolectric tests that build small PDFs with PDFBox, open them in MainActivity, drive the PDF
 * screen through its buttons and touch events, then save and check the written file. open() writes
 * one A4 page per line and stores the started activity in the shared field, so each test calls it
 * before any click. save() answers the ACTION_CREATE_DOCUMENT request with a cache file and loads
 * it back, and text() and blueFill() inspect single saved pages.
 */
package com.alnonia.office;

import static com.alnonia.office.OfficeFiles.button;
import static com.alnonia.office.OfficeFiles.choose;
import static com.alnonia.office.OfficeFiles.click;
import static com.alnonia.office.OfficeFiles.clickLast;
import static com.alnonia.office.OfficeFiles.dialog;
import static com.alnonia.office.OfficeFiles.enter;
import static com.alnonia.office.OfficeFiles.message;
import static com.alnonia.office.OfficeFiles.settle;
import static com.alnonia.office.OfficeFiles.showing;
import static com.alnonia.office.OfficeFiles.start;
import static com.alnonia.office.OfficeFiles.views;
import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PdfScreenTest {
    private MainActivity activity;

    /**
     * PDFBox needs its resources initialised with a context before it writes or strips text, and
     * doing it before each test uses that test's application.
     */
    @Before
    public void fonts() { PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication()); }

    /** One page per line of text (Helvetica), each with a red filled rectangle; opened from a VIEW intent. */
    private void open(String... lines) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "surat.pdf");
        try (PDDocument document = new PDDocument()) {
            for (String line : lines) {
                // On the 595 × 842 point A4 page, the text at (72, 700) sits near the top and the
                // rectangle sits near the bottom.
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    // The red fill is written as an rg of 1 0 0, which blueFill rejects, so only a
                    // recolouring can make a page count as blue.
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
        activity = start(file);
    }

    /** Clicks Simpan, answers the save picker and reads the written PDF back. */
    private PDDocument save() throws Exception {
        click(activity, "Simpan");
        // Taking the intent from the shadow checks the picker's action and also gives the exact
        // intent that the result must answer.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File out = new File(activity.getCacheDir(), "hasil.pdf");
        // settle runs before loading, so the file is read only after the screen has handled the
        // picked destination.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        settle(activity);
        return PDDocument.load(out);
    }

    /**
     * page is zero-based while PDFTextStripper counts from 1, so page 0 becomes pages 1 to 1, and
     * trim drops the trailing line break.
     */
    private static String text(PDDocument document, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        return stripper.getText(document).trim();
    }

    @Test
    public void pagesMoveDeleteAndUndoReachTheSavedFile() throws Exception {
        open("Satu", "Dua", "Tiga");
        // Starting from Satu, Dua, Tiga, the save below must hold two pages, Dua then Satu, so
        // these moves, deletions and the undo all have to reach the file.
        click(activity, "Turun");
        clickLast(activity, "Hapus");
        click(activity, "Hapus");
        // button() fails with an AssertionError when it finds no such button, so this checks that
        // no Hapus remains after the second click.
        assertThrows(AssertionError.class, () -> button(activity, "Hapus"));
        click(activity, "Urungkan urutan");
        try (PDDocument saved = save()) {
            assertEquals(2, saved.getNumberOfPages());
            assertEquals("Dua", text(saved, 0));
            assertEquals("Satu", text(saved, 1));
        }
    }

    @Test
    public void markDrawnAndTurnOnlyTouchTheirPage() throws Exception {
        open("Satu", "Dua");
        clickLast(activity, "Tandai");
        // The first RasterWorkspace's child at index 2 takes the drawing, and laying it out and
        // drawing it once gives it a size before the touches arrive.
        View art = views(activity.getWindow().getDecorView(), RasterWorkspace.class).get(0).getChildAt(2);
        art.layout(0, 0, 800, 1000);
        art.draw(new Canvas(Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888)));
        click(activity, "Kotak");
        long now = SystemClock.uptimeMillis();
        // Each step gives an action and one coordinate used for both x and y, so the box is
        // dragged diagonally from (300, 300) to (400, 400).
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
            art.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], step[1], step[1], 0));
        click(activity, "Putar 90°");
        try (PDDocument saved = save()) {
            assertEquals(0, saved.getPage(0).getRotation());
            assertEquals(90, saved.getPage(1).getRotation());
            // Page 0 must have no XObjects, while page 1, where Tandai was chosen through
            // clickLast, carries the mark as an image.
            assertFalse(saved.getPage(0).getResources().getXObjectNames().iterator().hasNext());
            COSName mark = saved.getPage(1).getResources().getXObjectNames().iterator().next();
            assertTrue(saved.getPage(1).getResources().isImageXObject(mark));
        }
    }

    @Test
    public void lineReplacedAfterAPreviewAndAMissingLineRefused() throws Exception {
        open("Halo dunia", "Dua");
        click(activity, "Ganti teks");
        enter(activity, "Tidak ada", "Apa pun");
        assertEquals(tr("Teks tidak ditemukan sebagai satu bagian yang dapat diedit. Coba kata yang lebih pendek. PDF hasil scan, teks kurva, dan bagian teks yang terpisah tidak bisa diganti di sini."),
                message());
        click(activity, "Ganti teks");
        enter(activity, "Halo dunia", "Halo kota");
        assertEquals(tr("Pratinjau"), shadowOf(dialog()).getTitle().toString());
        try (PDDocument saved = save()) {
            assertEquals("Halo kota", text(saved, 0));
            assertEquals("Dua", text(saved, 1));
        }
    }

    @Test
    public void shapeRecolouredThroughTheVectorPageEdit() throws Exception {
        open("Satu", "Dua");
        click(activity, "Turun");
        clickLast(activity, "Edit vektor");
        // One object taken and none skipped means the project holds a single item, which is the
        // one all().get(0) returns.
        assertTrue(showing(activity, tr("Objek diambil") + ": 1 · " + tr("dilewati") + ": 0"));
        VectorProject project = views(activity.getWindow().getDecorView(), VectorEditor.class).get(0).project;
        VectorProject.Item shape = project.all().get(0);
        // 0xff0000ff is opaque ARGB blue, which is saved as the rg of 0 0 1 that blueFill finds;
        // stroke and line stay as they were.
        project.change(shape.appearance(0xff0000ff, shape.stroke, shape.line));
        try (PDDocument saved = save()) {
            assertEquals("Dua", text(saved, 0));
            assertEquals("Satu", text(saved, 1));
            // The blue fill follows Satu to index 1, so the edit stays with its page after the
            // reorder.
            assertTrue(blueFill(saved.getPage(1)));
            assertFalse(blueFill(saved.getPage(0)));
        }
    }

    @Test
    public void anotherPagesVectorEditWaitsWhileOnePageHoldsAChange() throws Exception {
        open("Satu", "Dua");
        clickLast(activity, "Edit vektor");
        assertThrows(AssertionError.class, () -> button(activity, "Duplikat"));
        assertThrows(AssertionError.class, () -> button(activity, "+ Persegi"));
        click(activity, "‹ " + tr("Halaman"));
        click(activity, "Edit vektor");  // page 2 unchanged: page 1 opens
        click(activity, "Objek");
        choose(activity, 0);
        click(activity, "Warna");
        enter(activity, "#0000ff", "#000000", "1");
        click(activity, "‹ " + tr("Halaman"));
        // Page 1 holds an unsaved vector change, so opening the second page is refused, and the
        // save keeps the change on page 0 only.
        clickLast(activity, "Edit vektor");
        assertEquals(tr("Simpan perubahan vektor di halaman lain, lalu buka file hasil simpan untuk mengedit vektor halaman ini."), message());
        try (PDDocument saved = save()) {
            assertTrue(blueFill(saved.getPage(0)));
            assertFalse(blueFill(saved.getPage(1)));
        }
    }

    /**
     * An rg operator is preceded by its red, green and blue operands at i - 3 to i - 1, and
     * starting the loop at 3 keeps i - 3 in range. A stream with 0 0 1 rg returns true and one
     * with 1 0 0 rg does not; green is never checked.
     */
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
        // Clearing drops the lines logged while the file was opening, so only what the Cetak click
        // logs is checked.
        ShadowLog.clear();
        click(activity, "Cetak");
        // PrintManager logs on every print call here (no print service); nothing may reach it without access.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isEmpty());
    }
}
