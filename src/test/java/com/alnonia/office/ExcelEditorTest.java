/*
 * Robolectric tests, on a screen 1000 dp tall, that run the spreadsheet editor's jobs on the
 * workbook xlsx() writes as nilai.xlsx. Each test opens a fresh copy with open() and works through
 * toolbar clicks and dialogs. It taps the SheetGrid with MotionEvents placed in dp, so taps land
 * on the same cells at any density. Results are checked either in the grid's private model, rows
 * and flags read by field(), or after save() in the reopened OfficePackage. There xf, number,
 * underline and cached walk the SpreadsheetML cell, style and value elements.
 */
package com.alnonia.office;

import static com.alnonia.office.OfficeFiles.*;
import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

/** The Excel jobs, each from the editor's own buttons, checked in the grid's model or the saved file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ExcelEditorTest {
    /**
     * SpreadsheetML main namespace in which the style and cell elements are looked up.
     */
    private static final String S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes the workbook again into the test's own temporary folder.
     */
    private MainActivity open() throws Exception { return start(xlsx(new File(folder.getRoot(), "nilai.xlsx"))); }

    private OfficePackage save(MainActivity activity) throws Exception {
        click(activity, "Simpan");
        // saved() takes the save request and writes the result into a new temporary file, which is
        // read back as an OfficePackage.
        return saved(activity, folder.newFile());
    }

    @Test
    public void zoomColumnJumpsFreezeGridlinesHeadersAndFilter() throws Exception {
        MainActivity activity = open();
        click(activity, "Alat");
        click(activity, "Tampilan");
        // Zoom moves in steps of 10 %: 100 → 90, then two steps up to 110, and "100%" resets it.
        click(activity, "− Zoom");
        assertTrue(showing(activity, " · 90%"));
        click(activity, "+ Zoom");
        click(activity, "+ Zoom");
        assertTrue(showing(activity, " · 110%"));
        click(activity, "100%");
        assertTrue(showing(activity, " · 100%"));
        click(activity, "Kolom ›");
        // "Kolom ›" moves the first visible column from 1 to 7, and "‹ Kolom" brings it back.
        assertEquals(7, grid(activity).firstCol());
        click(activity, "‹ Kolom");
        assertEquals(1, grid(activity).firstCol());
        click(activity, "Bekukan baris pertama");
        assertTrue(showing(activity, tr(" · Baris 1 beku")) && (Boolean) field(grid(activity), "freeze"));
        click(activity, "Garis kisi");
        assertFalse(field(grid(activity), "lines"));
        // More than one view reads "Data"; clickLast takes the last, which opens the data tools
        // holding the filter.
        clickLast(activity, "Data");
        click(activity, "Filter tampilan");
        enter(activity, "jeruk");
        SheetRows rows = field(grid(activity), "rows");
        assertTrue(showing(activity, tr(" · Filter aktif")));
        // Matching ignores case, so "jeruk" keeps row 3, Jeruk, along with row 1 at the top, two
        // rows in all.
        assertArrayEquals(new int[]{1, 3}, new int[]{rows.at(0), rows.at(1)});
        assertEquals(2, rows.size());
        click(activity, "Hapus filter");
        // Clearing the filter gives back the full row range, ROW_LIMIT rows.
        assertEquals(SheetRows.ROW_LIMIT, OfficeFiles.<SheetRows>field(grid(activity), "rows").size());
        click(activity, "Tampilan");
        click(activity, "Judul baris/kolom");
        // Without headers the frozen row 1 starts at the top left corner, so this point is in B1, not in a header.
        float dp = activity.getResources().getDisplayMetrics().density;
        // With columns 108 dp wide from the left edge, x 160 dp falls in B, which spans 108 to
        // 216.
        tap(activity, dp * 160, dp * 10);
        assertEquals("B1 ▾", address(activity).getText().toString());
    }

    @Test
    public void selectEditCopyPasteClearAndReadMode() throws Exception {
        MainActivity activity = open();
        // The first tap selects B2; a second tap on the selected cell opens its entry dialog,
        // filled with 12.
        tapCell(activity, 2, 2);
        assertEquals("B2 ▾", address(activity).getText().toString());
        tapCell(activity, 2, 2);
        enter(activity, "12");
        tapCell(activity, 3, 2);
        // Selecting B3 puts its content, 20, in the formula bar, and IME_ACTION_DONE commits the
        // new formula, giving 2 × 12 = 24.
        EditText bar = views(editor(activity), EditText.class).get(0);
        assertEquals("20", bar.getText().toString());
        bar.setText("=B2*2");
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(activity);
        assertEquals("24", shown(activity, 3, 2));
        tapCell(activity, 2, 2);
        click(activity, "Alat");
        click(activity, "Salin");
        // Copy puts the cell's shown text on the clipboard; paste writes it to C2, and "Bersihkan
        // isi" empties A3.
        assertEquals("12", clipboard(activity));
        tapCell(activity, 2, 3);
        click(activity, "Tempel");
        tapCell(activity, 3, 1);
        click(activity, "Bersihkan isi");
        click(activity, "Baca");
        // Read mode drops the formula bar and taps open no new dialog; Edit is switched back on
        // before saving.
        assertTrue(views(editor(activity), EditText.class).isEmpty());
        AlertDialog before = dialog();
        tapCell(activity, 2, 1);
        tapCell(activity, 2, 1);
        assertSame("read mode opens no cell dialog", before, dialog());
        click(activity, "Edit");
        OfficePackage book = save(activity);
        OfficePackage.Section data = book.sections.get(0);
        assertEquals("12", book.cellValue(data, "B2"));
        assertEquals("=B2*2", book.cellValue(data, "B3"));
        // Saved formulas keep their cached results as doubles, and B4's sum is recomputed as 12 +
        // 24 = 36.
        assertEquals("24.0", cached(data, "B3"));
        assertEquals("12", book.cellValue(data, "C2"));
        assertEquals("", book.cellValue(data, "A3"));
        assertEquals("36.0", cached(data, "B4"));
    }

    @Test
    public void theRangeHandleHeldPastALongPressKeepsTheAnchor() throws Exception {
        MainActivity activity = open();
        // x 92 dp is inside column A and y 87 dp is row 2's middle (35 × 2 + 17); dragging to row
        // 3 selects A2:A3.
        hold(activity, 92, 87, 3);
        assertEquals("A2:A3 ▾", address(activity).getText().toString());
        // Down on the handle at A3's corner: the long press that follows leaves the anchor at A2.
        hold(activity, 142, 136, 5);
        assertEquals("A2:A5 ▾", address(activity).getText().toString());
    }

    @Test
    public void fontFillAlignmentAndNumberFormats() throws Exception {
        MainActivity activity = open();
        tapCell(activity, 2, 1);
        click(activity, "Alat");
        for (String tool : new String[]{"B", "I", "U", "Bungkus teks", "Tengah"}) click(activity, tool);
        click(activity, "Warna teks");
        choose(activity, 1);
        click(activity, "Isi ▾");
        List<Spinner> fields = views(dialog().getWindow().getDecorView(), Spinner.class);  // bold, fill, alignment, number
        fields.get(1).setSelection(1);  // yellow
        fields.get(3).setSelection(2);  // two decimals
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        tapCell(activity, 2, 2);
        click(activity, "Rupiah");
        tapCell(activity, 3, 2);
        click(activity, "%");
        OfficePackage book = save(activity);
        OfficePackage.Section data = book.sections.get(0);
        OfficeStyles.CellLook look = OfficeStyles.cellLook(book, data, "A2");
        assertTrue(look.bold && look.italic && look.underline && look.wrap);
        assertEquals("single", underline(book, data, "A2"));
        assertTrue(OfficeFiles.<SheetGrid.Model>field(grid(activity), "model").cell(2, 1).look().underline);
        // Fill, alignment and text colour come back from the saved styles as FFF1A6, center and
        // C72039.
        assertEquals("FFF1A6|center|C72039", look.fill + "|" + look.align + "|" + look.textColor);
        // 2 and 9 are the built-in SpreadsheetML formats 0.00 and 0%, set by the two-decimals
        // choice and by "%" on B3; Rupiah adds a custom numFmt whose id B2 now uses.
        assertEquals("2", number(book, data, "A2"));
        assertEquals("9", number(book, data, "B3"));
        Element rupiah = OfficePackage.first(OfficePackage.first(book.styleDocument.getDocumentElement(), S, "numFmts"), S, "numFmt");
        assertEquals(rupiah.getAttribute("numFmtId"), number(book, data, "B2"));
        assertEquals("\"Rp \"#,##0", rupiah.getAttribute("formatCode"));
        assertEquals("Apel", book.cellValue(data, "A2"));
        tapCell(activity, 2, 1);
        // Tapping U on an underlined cell turns it off in the model, and the saved font then
        // carries u val="none".
        click(activity, "U");
        assertFalse(OfficeFiles.<SheetGrid.Model>field(grid(activity), "model").cell(2, 1).look().underline);
        book = save(activity);
        assertEquals("none", underline(book, book.sections.get(0), "A2"));
        assertFalse(OfficeStyles.cellLook(book, book.sections.get(0), "A2").underline);
    }

    @Test
    public void functionsShowFormulasRangeCopyFindReplaceGoToAndInfo() throws Exception {
        MainActivity activity = open();
        click(activity, "Alat");
        click(activity, "Rumus");
        // Goes to C2 and sums B2:B3, 10 + 20 = 30.
        go(activity, "C2");
        click(activity, "Σ AutoSum");
        enter(activity, "B2:B3");
        // Functions 1 to 4 of the list fill C3 to C6 with 15, 10, 20 and 2 from the values 10 and
        // 20; C3 averages and C4 takes the minimum, as the formula checks show, and lower-case
        // ranges are accepted.
        for (int i = 1; i <= 4; i++) {
            go(activity, "C" + (i + 2));
            click(activity, "ƒx Fungsi");
            choose(activity, i);
            enter(activity, "b2:b3");
        }
        String[] results = {"30", "15", "10", "20", "2"};
        for (int i = 0; i < 5; i++) assertEquals(results[i], shown(activity, i + 2, 3));
        // Showing formulas makes the grid's text the formula itself; the second click restores the
        // values.
        click(activity, "Tampilkan rumus");
        assertEquals("=AVERAGE(B2:B3)", shown(activity, 3, 3));
        click(activity, "Tampilkan rumus");
        // "Blok" twice and then a1:c3 select that range, whose copy comes out as tab-separated
        // rows; the empty C1 leaves a trailing tab.
        click(activity, "Blok");
        click(activity, "Blok");
        enter(activity, "a1:c3");
        click(activity, "Salin");
        assertEquals("Nama\tNilai\t\nApel\t10\t30\nJeruk\t20\t15", clipboard(activity));
        click(activity, "Cari");
        // The search ignores case and lists each match as address · text; choosing it jumps to
        // that cell.
        enter(activity, "JERUK");
        assertArrayEquals(new CharSequence[]{"A3 · Jeruk"}, shadowOf(dialog()).getItems());
        choose(activity, 0);
        assertEquals("A3 ▾", address(activity).getText().toString());
        clickLast(activity, "Data");
        click(activity, "Ganti");
        // Only text cells change: one Apel becomes Pir, formulas are left alone, and the second
        // sheet's Apel stays, as the last check shows.
        enter(activity, "Apel", "Pir");
        assertEquals("1" + tr(" sel teks diubah. Rumus tidak diubah."), message());
        click(activity, "Ke alamat sel");
        enter(activity, "a2");
        click(activity, "Tinjau");
        click(activity, "Info sel");
        // The dialog's title is the address and its message the cell's value.
        assertEquals("A2|Pir", shadowOf(dialog()).getTitle() + "|" + message());
        OfficePackage book = save(activity);
        OfficePackage.Section data = book.sections.get(0);
        // The saved caches hold all five results as doubles.
        for (int i = 0; i < 5; i++) assertEquals(results[i] + ".0", cached(data, "C" + (i + 2)));
        assertEquals("=MIN(B2:B3)", book.cellValue(data, "C4"));
        assertEquals("Apel", book.cellValue(book.sections.get(1), "A2"));
    }

    @Test
    public void insertRowAndColumnAddSwitchSheetsAndGatedPrint() throws Exception {
        MainActivity activity = open();
        // Cell row 6, column 1 is A6; the formula referencing another workbook's Data sheet is
        // typed there, and after the row insert it is saved in A7.
        tapCell(activity, 6, 1);
        EditText bar = views(editor(activity), EditText.class).get(0);
        bar.setText("=[1]Data!B3:B4");
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(activity);
        tapCell(activity, 3, 2);
        click(activity, "Alat");
        click(activity, "Sisipkan");
        click(activity, "+ Baris");
        // Inserting a row at B3 keeps B3 selected while the old row 3 moves down to 4.
        choose(activity, 0);
        assertEquals("B3 ▾", address(activity).getText().toString());
        go(activity, "A3");
        click(activity, "+ Kolom");
        // The column dialog names the selected column A; choice 1 puts the new column after A, so
        // A keeps its cells while B's values move to C.
        assertEquals(tr("Sisipkan ") + tr("kolom") + tr(" di ") + "A", String.valueOf(shadowOf(dialog()).getTitle()));
        choose(activity, 1);
        assertEquals("B3 ▾", address(activity).getText().toString());
        // The new sheet is appended after Data and Ringkas and shown.
        click(activity, "Sheet baru");
        enter(activity, "Catatan");
        assertTrue(showing(activity, "Catatan ▾"));
        printAsksToSignIn(activity);
        click(activity, "Data");
        assertTrue(showing(activity, "Data ▾"));
        OfficePackage book = save(activity);
        assertEquals("Data|Ringkas|Catatan", String.join("|", book.sections.stream().map(sheet -> sheet.label).toList()));
        OfficePackage.Section data = book.sections.get(0);
        assertEquals("", book.cellValue(data, "B2") + book.cellValue(data, "C3"));
        // After a new row at 3 and a new column at B, 10 sits in C2, 20 in C4 and Jeruk in A4, and
        // the sum in C5 covers C2:C4.
        assertEquals("10|20|Jeruk|=SUM(C2:C4)", book.cellValue(data, "C2") + "|" + book.cellValue(data, "C4") + "|" + book.cellValue(data, "A4")
                + "|" + book.cellValue(data, "C5"));
        assertEquals("=Data!C5", book.cellValue(book.sections.get(1), "A1"));
        // Another workbook's sheet of the same name keeps its rows and columns.
        assertEquals("=[1]Data!B3:B4", book.cellValue(data, "A7"));
    }

    @Test
    public void shareAndBack() throws Exception {
        MainActivity activity = open();
        click(activity, "Bagikan");
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND; the shared copy is written
        // to share/nilai.xlsx in the cache directory.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        OfficePackage shared = OfficeFiles.open(new File(activity.getCacheDir(), "share/nilai.xlsx"));
        assertEquals("Jeruk", shared.cellValue(shared.sections.get(0), "A3"));
        // The back arrow closes the editor, so no editor view remains.
        click(activity, "‹");
        assertNull(editor(activity));
    }

    /**
     * First SheetGrid inside the editor view.
     */
    private static SheetGrid grid(MainActivity activity) { return views(editor(activity), SheetGrid.class).get(0); }

    /** What the grid shows in a cell. */
    private static String shown(MainActivity activity, int row, int column) throws Exception {
        // The model's text is what the cell displays, which is the formula while formulas are
        // shown.
        return OfficeFiles.<SheetGrid.Model>field(grid(activity), "model").cell(row, column).text();
    }

    private static void tap(MainActivity activity, float x, float y) throws Exception {
        SheetGrid grid = grid(activity);
        // Event times come from SystemClock so the grid's gesture handling sees a tap 40 ms long.
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        settle(activity);
    }

    /** Taps a cell of the grid at 100 %, with headers and nothing frozen or scrolled (going to a cell scrolls). */
    private static void tapCell(MainActivity activity, int row, int column) throws Exception {
        float dp = activity.getResources().getDisplayMetrics().density;
        // Headers are 38 dp wide, columns 108 dp and rows 35 dp, so the offsets hit each cell's
        // middle: B2 is x 38 + 216 − 54 = 200 dp, y 70 + 17 = 87 dp.
        tap(activity, dp * (38 + 108 * column - 54), dp * (35 * row + 17));
    }

    /** Holds a point of the grid past the long-press timeout, then drags it down column A to a row. */
    private static void hold(MainActivity activity, float x, float y, int toRow) throws Exception {
        SheetGrid grid = grid(activity);
        float dp = activity.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, dp * x, dp * y, 0));
        // Advancing the main looper's clock by 1 s lets the pending long press fire before the
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        now = SystemClock.uptimeMillis();
        // Move and up both stay at x 92 dp, in column A, at the middle of the target row.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, dp * 92, dp * (35 * toRow + 17), 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, dp * 92, dp * (35 * toRow + 17), 0));
        settle(activity);
    }

    /** Goes to a cell through the address button of the formula bar. */
    private static void go(MainActivity activity, String address) throws Exception {
        // Clicking the address label opens the go-to dialog, which enter() fills and confirms.
        address(activity).performClick();
        enter(activity, address);
    }

    private static TextView address(MainActivity activity) {
        // The address label is the text shaped like "B2 ▾" or "A2:A5 ▾"; get() throws when none is
        // shown.
        return views(editor(activity), TextView.class).stream().filter(view -> view.getText().toString().matches("[A-Z]+[0-9]+(:[A-Z]+[0-9]+)? ▾")).findFirst().get();
    }

    private static String number(OfficePackage book, OfficePackage.Section sheet, String address) {
        // numFmtId of the cell's style record.
        return xf(book, sheet, address).getAttribute("numFmtId");
    }

    private static String underline(OfficePackage book, OfficePackage.Section sheet, String address) {
        // The xf's fontId indexes the fonts list, and that font's u element's val gives the
        // underline.
        Element font = OfficePackage.children(OfficePackage.first(book.styleDocument.getDocumentElement(), S, "fonts"), S, "font")
                .get(Integer.parseInt(xf(book, sheet, address).getAttribute("fontId")));
        return OfficePackage.first(font, S, "u").getAttribute("val");
    }

    private static Element xf(OfficePackage book, OfficePackage.Section sheet, String address) {
        // The cell's s attribute indexes the cellXfs list.
        return OfficePackage.children(OfficePackage.first(book.styleDocument.getDocumentElement(), S, "cellXfs"), S, "xf")
                .get(Integer.parseInt(sheet.cells.get(address).getAttribute("s")));
    }

    private static String cached(OfficePackage.Section sheet, String address) {
        // The v child holds, as text, the value the file last cached.
        return OfficePackage.first(sheet.cells.get(address), S, "v").getTextContent();
    }
}
