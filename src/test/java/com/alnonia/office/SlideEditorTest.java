/*
 * Drives the slide editor of MainActivity on a 1000dp-high Robolectric screen and checks the PPTX
 * it writes. open() takes the two-slide deck from the pptx helper, appends a fade transition to
 * every slide part and starts the activity on the rezipped talk.pptx. save() clicks Simpan and
 * lets saved() answer with a fresh temporary file. Canvas gestures go through touch() and tap(),
 * which turn slide coordinates in EMU into screen pixels. shape() and xfrm() walk the reopened
 * package down to the geometry under test.
 */
package com.alnonia.office;

import static com.alnonia.office.OfficeFiles.*;
import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

/** The PowerPoint jobs, each from the editor's own buttons and the slide canvas, checked in the saved file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SlideEditorTest {
    /**
     * These are the namespace URIs for the a: and p: prefixes, which OfficePackage.first and
     * children match together with the local name.
     */
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main", P = "http://schemas.openxmlformats.org/presentationml/2006/main";
    private static final String FADE = "<p:transition spd=\"slow\"><p:fade/></p:transition>";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The two-slide deck, each slide with a fade transition. */
    private MainActivity open() throws Exception {
        File plain = pptx(new File(folder.getRoot(), "plain.pptx"));
        List<String> pairs = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(plain))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Pairs are stored flat as name, then content. Only entries whose names start with
                // ppt/slides/slide, such as ppt/slides/slide1.xml, get FADE after their closing
                // cSld, so entries under ppt/slides/_rels/ stay as they were.
                pairs.addAll(List.of(entry.getName(), entry.getName().startsWith("ppt/slides/slide") ? xml.replace("</p:cSld>", "</p:cSld>" + FADE) : xml));
            }
        }
        return start(zip(new File(folder.getRoot(), "talk.pptx"), pairs.toArray(new String[0])));
    }

    private File save(MainActivity activity) throws Exception {
        click(activity, "Simpan");
        File out = folder.newFile();
        saved(activity, out);
        return out;
    }

    @Test
    public void thumbnailsNavigationSelectDragEditAndFormatText() throws Exception {
        MainActivity activity = open();
        // A thumbnail's label is the slide number and its title on two lines.
        click(activity, "2\nJudul 2");
        assertTrue(showing(activity, "Slide 2 / 2"));
        clickLast(activity, "‹");
        assertTrue(showing(activity, "Slide 1 / 2"));
        click(activity, "›");
        clickLast(activity, "‹");
        click(activity, "Tampilan");
        click(activity, "Panel miniatur");
        assertFalse(showing(activity, "\nJudul"));
        click(activity, "Panel miniatur");
        assertTrue(showing(activity, "1\nJudul 1"));
        // The body text box: a tap selects it, a drag moves it by 1 × 0.5 inch, a tap on the selected box edits its text.
        tap(activity, 4572000, 2171700);
        // 914400 EMU is one inch and 457200 is half an inch. The tap point is the box's centre,
        // for example x = 457200 + 8229600 / 2 = 4572000.
        touch(activity, 4572000, 2171700, 4572000 + 914400, 2171700 + 457200);
        tap(activity, 4572000 + 914400, 2171700 + 457200);
        enter(activity, "Isi baru");
        click(activity, "Beranda");
        click(activity, "Format teks");
        List<Spinner> fields = views(dialog().getWindow().getDecorView(), Spinner.class);
        int[] picks = {1, 6, 3};  // bold on, 36 pt, red
        for (int i = 0; i < picks.length; i++) fields.get(i).setSelection(picks[i]);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        // Format teks turned bold on, so this B click turns it off again, which is why the saved
        // run expects b = 0.
        click(activity, "B");
        click(activity, "Tinjau");
        click(activity, "Daftar teks");
        // The slide's text list has two entries, and item 0 becomes the first saved block, Judul
        // baru.
        assertEquals(2, shadowOf(dialog()).getItems().length);
        choose(activity, 0);
        enter(activity, "Judul baru");
        OfficePackage book = OfficeFiles.open(save(activity));
        OfficePackage.Section slide = book.sections.get(0);
        assertEquals("Judul baru|Isi baru", slide.blocks.get(0).preview() + "|" + slide.blocks.get(1).preview());
        Element box = shape(slide, 1), run = OfficePackage.first(OfficePackage.first(box, P, "txBody"), A, "p");
        // The offset must grow by exactly the drag, 457200 + 914400 = 1371600, within 2 EMU to
        // allow for pixel rounding. Meanwhile cx stays 8229600, so the box moved without resizing.
        assertEquals(457200 + 914400, Integer.parseInt(xfrm(box, "off").getAttribute("x")), 2);
        assertEquals(1600200 + 457200, Integer.parseInt(xfrm(box, "off").getAttribute("y")), 2);
        assertEquals("8229600", xfrm(box, "ext").getAttribute("cx"));
        Element font = OfficePackage.first(OfficePackage.first(run, A, "r"), A, "rPr");
        // sz is in hundredths of a point, so the 36 pt pick saves as 3600, and BA173D is the red
        // chosen at index 3.
        assertEquals("3600|0", font.getAttribute("sz") + "|" + font.getAttribute("b"));
        assertEquals("BA173D", OfficePackage.first(OfficePackage.first(font, A, "solidFill"), A, "srgbClr").getAttribute("val"));
    }

    @Test
    public void addSlideTextBoxShapesDeleteBackgroundAndTransitions() throws Exception {
        MainActivity activity = open();
        click(activity, "Slide baru");
        assertTrue(showing(activity, "Slide 3 / 3"));
        click(activity, "Sisipkan");
        click(activity, "Kotak teks");
        enter(activity, "Catatan");
        click(activity, "Persegi");
        click(activity, "Elips");
        tap(activity, 1700000, 1800000);  // inside the rectangle, left of the ellipse above it
        click(activity, "Beranda");
        click(activity, "Hapus objek");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        click(activity, "Desain");
        click(activity, "Warna latar");
        choose(activity, 1);
        click(activity, "Transisi");
        click(activity, "Pudar");
        click(activity, "1\nJudul 1");
        click(activity, "Dorong");
        click(activity, "2\nJudul 2");
        click(activity, "Pudar");
        click(activity, "Tanpa efek");
        File out = save(activity);
        OfficePackage book = OfficeFiles.open(out);
        assertEquals(3, book.sections.size());
        OfficePackage.Section added = book.sections.get(2);
        assertEquals("Catatan", added.blocks.get(0).preview());
        // Two p:sp remain, the Catatan text box and the ellipse at index 1, so the tapped
        // rectangle was the deleted object.
        assertEquals(2, OfficePackage.children(OfficeLayouts.slideTree(added), P, "sp").size());
        assertEquals("ellipse", OfficePackage.first(OfficePackage.first(shape(added, 1), P, "spPr"), A, "prstGeom").getAttribute("prst"));
        assertTrue(part(out, added.path).contains("<p:bg><p:bgPr><a:solidFill><a:srgbClr val=\"E9F3FF\"/>"));
        // One transition each: the one set here replaces the fade, and none removes it.
        String first = part(out, book.sections.get(0).path);
        // Splitting on <p:transition and subtracting one counts its openings. A count of one means
        // push replaced the fade, whereas keeping both would give 3 parts and a count of 2. Slide
        // 2 got Pudar and then Tanpa efek, which leaves no transition, and the new slide keeps its
        // fade.
        assertEquals("push|1|false|fade", OfficeLayouts.transition(book.sections.get(0)) + "|" + (first.split("<p:transition").length - 1)
                + "|" + part(out, book.sections.get(1).path).contains("transition") + "|" + OfficeLayouts.transition(added));
        click(activity, "‹");
        assertNull(editor(activity));
    }

    @Test
    public void presentCollapseRibbonFileTabShareAndClose() throws Exception {
        MainActivity activity = open();
        click(activity, "Peragaan");
        click(activity, "Dari awal");
        Dialog show = ShadowDialog.getLatestDialog();
        // The show runs in its own dialog, so its TextViews are searched with inside() rather than
        // among the activity's views.
        assertTrue(show.isShowing() && inside(show, "Slide 1 / 2") != null);
        inside(show, "›").performClick();
        assertTrue(inside(show, "Slide 2 / 2") != null);
        inside(show, tr("Tutup")).performClick();
        assertFalse(show.isShowing());
        click(activity, "2\nJudul 2");
        click(activity, "Dari slide aktif");
        assertTrue(inside(ShadowDialog.getLatestDialog(), "Slide 2 / 2") != null);
        ShadowDialog.getLatestDialog().dismiss();
        // ▴ collapses the ribbon so that Dari awal is no longer shown, and ▾ brings it back.
        click(activity, "▴");
        assertFalse(showing(activity, tr("Dari awal")));
        click(activity, "▾");
        assertTrue(showing(activity, tr("Dari awal")));
        click(activity, "File");
        click(activity, "Info");
        assertEquals("talk.pptx|Editor PowerPoint" + tr(" · Penyimpanan lokal. Perintah yang redup belum tersedia."), shadowOf(dialog()).getTitle() + "|" + message());
        click(activity, "Simpan salinan");
        assertEquals(2, saved(activity, folder.newFile()).sections.size());
        click(activity, "Bagikan");
        // Bagikan starts a chooser whose EXTRA_INTENT is the ACTION_SEND. The copy it shares is
        // written to share/talk.pptx in the cache directory and is reopened here to check its
        // content.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Isi pertama", OfficeFiles.open(new File(activity.getCacheDir(), "share/talk.pptx")).sections.get(0).blocks.get(1).preview());
        click(activity, "Tutup");
        assertNull(editor(activity));
    }

    /** A finger down at one slide point (EMU) and up at another, moving between them when they differ. */
    private static void touch(MainActivity activity, int x, int y, int toX, int toY) throws Exception {
        SlideCanvas canvas = views(editor(activity), SlideCanvas.class).get(0);
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        float factor = field(canvas, "factor"), left = field(canvas, "left"), top = field(canvas, "top");
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + x * factor, top + y * factor, 0));
        if (x != toX || y != toY) canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, left + toX * factor, top + toY * factor, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, left + toX * factor, top + toY * factor, 0));
        settle(activity);
    }

    private static void tap(MainActivity activity, int x, int y) throws Exception { touch(activity, x, y, x, y); }

    /**
     * Returns the first TextView whose whole text equals the given string, or null when none
     * matches, which is what callers test against.
     */
    private static TextView inside(Dialog dialog, String text) {
        return views(dialog.getWindow().getDecorView(), TextView.class).stream().filter(view -> view.getText().toString().equals(text)).findFirst().orElse(null);
    }

    /**
     * index counts only the p:sp children of the slide tree, so pictures or groups among them do
     * not shift it.
     */
    private static Element shape(OfficePackage.Section slide, int index) {
        return OfficePackage.children(OfficeLayouts.slideTree(slide), P, "sp").get(index);
    }

    /**
     * Follows p:spPr, then a:xfrm, then a:off or a:ext, which are the elements holding x and y or
     * cx and cy.
     */
    private static Element xfrm(Element shape, String name) {
        return OfficePackage.first(OfficePackage.first(OfficePackage.first(shape, P, "spPr"), A, "xfrm"), A, name);
    }
}
