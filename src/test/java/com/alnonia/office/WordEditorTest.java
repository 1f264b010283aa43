/*
 * Opens a generated surat.docx with the given paragraphs and drives the Word editor through its
 * tabs and dialogs. It then saves through Simpan and inspects word/document.xml or the reopened
 * sections. The checks look at what the buttons wrote into the file, not only at what the screen
 * shows.
 */
package com.alnonia.office;

import static com.alnonia.office.OfficeFiles.*;
import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Word jobs, each from the editor's own buttons, checked in the saved file. */
@RunWith(RobolectricTestRunner.class)
public class WordEditorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every call writes the same file name in the test's temporary folder, so the shared copy
     * later appears as surat.docx.
     */
    private MainActivity open(String... paragraphs) throws Exception { return start(docx(new File(folder.getRoot(), "surat.docx"), paragraphs)); }

    /** Saves through "Simpan" and returns the saved document.xml. */
    private String save(MainActivity activity) throws Exception {
        click(activity, "Simpan");
        File out = folder.newFile();
        // saved answers the save request with out; part then reads one entry of the written
        // package.
        saved(activity, out);
        return part(out, "word/document.xml");
    }

    @Test
    public void clipboardBoldItalicUnderlineRunFormatAndReadMode() throws Exception {
        MainActivity activity = open("Halo dunia", "Kedua");
        click(activity, "Halo dunia");
        click(activity, "Alat");
        click(activity, "Salin");
        assertEquals("Halo dunia", clipboard(activity));
        click(activity, "Kedua");
        click(activity, "Tempel");
        click(activity, "B");
        click(activity, "I");
        click(activity, "U");
        click(activity, "Font ▾");
        AlertDialog format = dialog();
        java.util.List<Spinner> fields = views(format.getWindow().getDecorView(), Spinner.class);
        // Spinners are taken in layout order, so picks[i] sets the i-th field; reordering the
        // dialog's fields would shift these choices.
        int[] picks = {0, 0, 0, 1, 4, 2, 1};  // family Arial, 12 pt, blue, yellow
        for (int i = 0; i < picks.length; i++) fields.get(i).setSelection(picks[i]);
        format.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(activity, "Baca");
        assertTrue(showing(activity, tr("Mode baca")));
        String xml = save(activity);
        // Starting at the first </w:p> skips paragraph one, so the checks below see only the
        // second paragraph, which holds the pasted text.
        String second = xml.substring(xml.indexOf("</w:p>"));
        assertTrue(second, second.contains(">Halo dunia</w:t>"));
        // w:sz counts half-points, so 24 means 12 pt; the colour is written as hex without '#'.
        for (String property : new String[]{"w:ascii=\"Arial\"", "<w:b w:val=\"1\"/>", "<w:i w:val=\"1\"/>", "<w:u w:val=\"single\"/>",
                "<w:sz w:val=\"24\"/>", "<w:color w:val=\"2255EE\"/>", "<w:highlight w:val=\"yellow\"/>"})
            assertTrue(property, second.contains(property));
    }

    @Test
    public void alignStyleAddParagraphsAndATable() throws Exception {
        MainActivity activity = open("Judul", "Isi");
        click(activity, "Judul");
        click(activity, "Alat");
        click(activity, "Tengah");
        click(activity, "Gaya ▾");
        choose(activity, 1);
        click(activity, "Sisipkan");
        click(activity, "Paragraf");
        // The newline splits the input into two paragraphs, Satu and Dua.
        enter(activity, "Satu\nDua");
        click(activity, "Tabel");
        enter(activity, "2 x 3");
        String xml = save(activity);
        assertTrue(xml.contains("<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/><w:jc w:val=\"center\"/></w:pPr><w:r><w:t xml:space=\"preserve\">Judul"));
        int one = xml.indexOf(">Satu<"), two = xml.indexOf(">Dua<"), table = xml.indexOf("<w:tbl>");
        // Both inserted paragraphs and the table land after Isi and before w:sectPr, in the order
        // they were added.
        assertTrue(xml.indexOf(">Isi<") < one && one < two && two < table && table < xml.indexOf("<w:sectPr>"));
        // Split pieces minus one counts each tag: 2 rows and 2 × 3 = 6 cells for "2 x 3".
        assertEquals(2, xml.split("<w:tr>").length - 1);
        assertEquals(6, xml.split("<w:tc>").length - 1);
    }

    @Test
    public void findReplaceAllAndCountWords() throws Exception {
        MainActivity activity = open("Apel merah", "Jeruk", "apel hijau apel");
        click(activity, "Cari");
        enter(activity, "APEL");
        // The search ignores case and lists paragraphs, not hits: APEL matches two paragraphs
        // holding three occurrences.
        assertEquals(2, shadowOf(dialog()).getItems().length);
        choose(activity, 1);
        click(activity, "Alat");
        click(activity, "Salin");
        // Result 1 selected the third paragraph, as the copied text shows.
        assertEquals("apel hijau apel", clipboard(activity));
        click(activity, "⋯");
        choose(activity, 3);
        enter(activity, "apel", "pir");
        // Two lowercase apel in the third paragraph are replaced, while "Apel merah" keeps its
        // capital, as the saved XML confirms.
        assertEquals("2" + tr(" kemunculan diganti."), message());
        click(activity, "⋯");
        choose(activity, 2);
        // Counted after the replace: 2 + 1 + 3 = 6 words and 10 + 5 + 13 = 28 characters for "Apel
        // merah", "Jeruk" and "pir hijau pir".
        assertEquals("6" + tr(" kata · ") + "28" + tr(" karakter dari teks isi yang dapat dibaca."), message());
        String xml = save(activity);
        assertTrue(xml.contains(">Apel merah<") && xml.contains(">pir hijau pir<"));
    }

    @Test
    public void pageSetupZoomPrintGateShareAndBack() throws Exception {
        MainActivity activity = open("Halaman");
        click(activity, "Alat");
        click(activity, "Tata Letak");
        click(activity, "Margin");
        choose(activity, 0);
        click(activity, "Orientasi");
        choose(activity, 1);
        click(activity, "Ukuran");
        choose(activity, 2);
        click(activity, "Tampilan");
        click(activity, "Perbesar");
        // One Perbesar step goes from 100% to 110%, and Paskan returns to 100%.
        assertTrue(showing(activity, "110%"));
        click(activity, "Paskan");
        assertTrue(showing(activity, "100%") && !showing(activity, "110%"));
        printAsksToSignIn(activity);
        click(activity, "Simpan");
        File out = folder.newFile();
        // Values are in twips, 1440 per inch. 20160 × 12240 is 14 × 8.5 in with the long side
        // first after the landscape choice, and each 720 margin is half an inch.
        assertArrayEquals(new int[]{20160, 12240, 720, 720, 720, 720}, OfficeLayouts.paper(saved(activity, out).sections.get(0)));
        click(activity, "Bagikan");
        // Bagikan starts a chooser wrapping an ACTION_SEND whose stream is the shared copy. That
        // copy is written under cache/share and reopens with the same text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Halaman", OfficeFiles.open(new File(activity.getCacheDir(), "share/surat.docx")).sections.get(0).blocks.get(0).preview());
        click(activity, "‹");
        // The back arrow closes the editor, so none is left on the activity.
        assertNull(editor(activity));
    }
}
