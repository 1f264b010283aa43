package com.alnonia.office;

import static com.alnonia.office.OfficeFiles.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class OfficePackageTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name) { return new File(folder.getRoot(), name); }

    private static OfficePackage reopen(OfficePackage book) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        return OfficePackage.open(new ByteArrayInputStream(out.toByteArray()));
    }

    /** A workbook of one sheet "Satu" with the given sheetData rows and shared strings "Apel", rich "A|pel" + phonetic. */
    private OfficePackage sheet(String rows) throws IOException {
        return open(zip(file("t.xlsx"), "[Content_Types].xml", types("xl/workbook.xml", "spreadsheetml.sheet.main"), "_rels/.rels", root("/xl/workbook.xml"),
                "xl/_rels/workbook.xml.rels", rels("rId1", "worksheet", "/xl/worksheets/s.xml", "rId2", "sharedStrings", "strings.xml"),
                "xl/workbook.xml", "<workbook " + S + " " + R + "><sheets><sheet name=\"Satu\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
                "xl/strings.xml", "<sst " + S + "><si><t>Apel</t></si><si><r><t>A</t></r><r><t>pel</t></r><rPh sb=\"0\" eb=\"1\"><t>x</t></rPh></si></sst>",
                "xl/worksheets/s.xml", "<worksheet " + S + "><sheetData>" + rows + "</sheetData></worksheet>"));
    }

    @Test
    public void wordOpensFromTheAppAndSavesACopyWithTheEdit() throws Exception {
        MainActivity activity = start(docx(file("surat.docx"), "Halo", "Kedua"));
        assertNotNull(editor(activity));
        click(activity, "Halo");
        click(activity, "Edit");
        click(activity, "Edit teks");
        enter(activity, "Halo baru");
        click(activity, "⋯");
        choose(activity, 0);
        OfficePackage copy = saved(activity, file("salinan.docx"));
        assertEquals(OfficePackage.Kind.WORD, copy.kind);
        assertEquals("Halo baru", copy.sections.get(0).blocks.get(0).preview());
    }

    @Test
    public void workbookSavesTheEditWithFreshCachedResults() throws Exception {
        MainActivity activity = start(xlsx(file("nilai.xlsx")));
        assertNotNull(editor(activity));
        click(activity, "⋯");
        choose(activity, 4);
        enter(activity, "B2");
        views(editor(activity), android.widget.EditText.class).get(0).setText("15");
        click(activity, "✓");
        click(activity, "Simpan");
        OfficePackage copy = saved(activity, file("copy.xlsx"));
        OfficePackage.Section data = copy.sections.get(0);
        assertEquals("15", copy.cellValue(data, "B2"));
        assertEquals("35.0", OfficePackage.first(data.cells.get("B4"), "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "v").getTextContent());
        assertEquals("Ringkas", copy.sections.get(1).label);
    }

    @Test
    public void presentationSavesANewTextBox() throws Exception {
        MainActivity activity = start(pptx(file("talk.pptx")));
        assertNotNull(editor(activity));
        click(activity, "Kotak teks");
        enter(activity, "Baru");
        click(activity, "Simpan");
        OfficePackage copy = saved(activity, file("copy.pptx"));
        List<OfficePackage.Block> blocks = copy.sections.get(0).blocks;
        assertEquals(2, copy.sections.size());
        assertEquals("Baru", blocks.get(blocks.size() - 1).preview());
    }

    @Test
    public void refusesWhatIsNotAnOfficePackage() throws Exception {
        File text = file("catatan.docx");
        Files.writeString(text.toPath(), "bukan zip");
        MainActivity activity = start(text);
        assertNull(editor(activity));
        assertEquals(UiLanguage.tr("File ini bukan dokumen Office (.docx, .xlsx, .pptx) yang valid."), message());
        byte[] ole = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1, 0};
        assertTrue(assertThrows(IOException.class, () -> OfficePackage.open(new ByteArrayInputStream(ole))).getMessage().contains("kata sandi"));
        assertEquals("Bagian utama dokumen tidak ditemukan.", assertThrows(IOException.class,
                () -> open(zip(file("kosong.docx"), "word/document.xml", "<w:document " + W + "/>"))).getMessage());
        assertThrows(IOException.class, () -> open(zip(file("dtd.docx"), "_rels/.rels", root("word/document.xml"),
                "word/document.xml", "<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><w:document " + W + "><w:body/></w:document>")));
    }

    @Test
    public void addressesAreBijectiveBase26WithinTheSheetLimits() {
        String[] names = {"A1", "Z1", "AA1", "AZ1", "ZZ1", "AAA1", "AB12", "XFD1048576"};
        int[][] places = {{1, 1}, {1, 26}, {1, 27}, {1, 52}, {1, 702}, {1, 703}, {12, 28}, {1048576, 16384}};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], places[i][0], OfficePackage.position(names[i])[0]);
            assertEquals(names[i], places[i][1], OfficePackage.position(names[i])[1]);
            assertEquals(names[i], OfficePackage.address(places[i][0], places[i][1]));
        }
        for (int column = 1; column <= 16384; column++) assertEquals(column, OfficePackage.position(OfficePackage.address(7, column))[1]);
        for (String bad : new String[]{"", "A", "12", "A0", "A01", "XFE1", "ZZZ1", "A1048577", "$A$1", " A1", "a1", "AAAA1", "A1B"})
            assertNotNull(bad, assertThrows(bad, IllegalArgumentException.class, () -> OfficePackage.position(bad)).getMessage());
    }

    @Test
    public void cellValueGivesTheEditableTextOfEachCellType() throws Exception {
        OfficePackage book = sheet("<row r=\"1\"><c r=\"A1\" t=\"s\"><v>1</v></c><c r=\"B1\" t=\"inlineStr\"><is><t>Teks</t></is></c>"
                + "<c r=\"C1\" t=\"str\"><v>hasil</v></c><c r=\"D1\" t=\"b\"><v>1</v></c><c r=\"E1\" t=\"b\"><v>0</v></c>"
                + "<c r=\"F1\" t=\"e\"><v>#DIV/0!</v></c><c r=\"G1\"><v>1.5E3</v></c><c r=\"H1\" t=\"n\"><v>2</v></c>"
                + "<c r=\"I1\"><f>H1*2</f><v>4</v></c><c r=\"J1\"><f t=\"shared\" si=\"0\"/><v>6</v></c><c r=\"K1\" s=\"1\"/></row>"
                + "<row><c><v>7</v></c><c t=\"s\"><v>0</v></c></row>");
        OfficePackage.Section sheet = book.sections.get(0);
        String[] expected = {"Apel", "Teks", "hasil", "TRUE", "FALSE", "#DIV/0!", "1.5E3", "2", "=H1*2", "6", "", "", ""};
        String[] cells = {"A1", "B1", "C1", "D1", "E1", "F1", "G1", "H1", "I1", "J1", "K1", "Z99", "bad"};
        for (int i = 0; i < cells.length; i++) assertEquals(cells[i], expected[i], book.cellValue(sheet, cells[i]));
        assertEquals("7", book.cellValue(sheet, "A2"));
        assertEquals("Apel", book.cellValue(sheet, "B2"));
        assertEquals("B2", sheet.cells.get("B2").getAttribute("r"));
    }

    @Test
    public void changeCellKeepsStyleDropsStaleResultsAndKeepsRowsInOrder() throws Exception {
        OfficePackage book = open(xlsx(file("b.xlsx")));
        OfficePackage.Section data = book.sections.get(0);
        assertFalse(book.changed());
        book.changeCell(data, "A4", "");
        assertEquals("1", data.cells.get("A4").getAttribute("s"));
        assertFalse(data.cells.get("A4").hasChildNodes());
        assertTrue(book.changed());
        book.changeCell(data, "A2", "12.5");
        book.changeCell(data, "B3", "12a");
        assertEquals("", data.cells.get("A2").getAttribute("t"));
        assertEquals("12.5", book.cellValue(data, "A2"));
        assertEquals("inlineStr", data.cells.get("B3").getAttribute("t"));
        assertTrue(book.entries.containsKey("xl/calcChain.xml"));
        book.changeCell(data, "B4", "=MAX(B2:B3)");
        assertEquals("=MAX(B2:B3)", book.cellValue(data, "B4"));
        assertNull(OfficePackage.first(data.cells.get("B4"), "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "v"));
        assertFalse(book.entries.containsKey("xl/calcChain.xml"));
        assertEquals("Alamat sel tidak valid.", assertThrows(IllegalArgumentException.class, () -> book.changeCell(data, "A0", "1")).getMessage());
        for (String address : new String[]{"C9", "A9", "B1", "C7", "AA7"}) book.ensureCell(data, address);
        StringBuilder order = new StringBuilder();
        for (Element row : OfficePackage.desc(data.document, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "row"))
            for (Element cell : OfficePackage.children(row, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "c")) order.append(cell.getAttribute("r")).append(' ');
        assertEquals("A1 B1 A2 B2 A3 B3 A4 B4 C7 AA7 A9 C9 ", order.toString());
        assertTrue(data.cells.containsKey("AA7"));
        File saved = write(book);
        assertNull(part(saved, "xl/calcChain.xml"));
        assertFalse(part(saved, "xl/_rels/workbook.xml.rels").contains("calcChain"));
        assertFalse(part(saved, "[Content_Types].xml").contains("calcChain"));
        assertEquals("12a", open(saved).cellValue(open(saved).sections.get(0), "B3"));
    }

    private File write(OfficePackage book) throws IOException {
        File out = file("w" + System.nanoTime() + ".zip");
        try (var stream = new java.io.FileOutputStream(out)) { book.write(stream); }
        return out;
    }

    @Test
    public void relationshipsResolveRelativeAndAbsoluteTargetsByExactType() throws Exception {
        OfficePackage book = open(zip(file("r.docx"), "_rels/.rels", root("word/document.xml"),
                "word/document.xml", "<w:document " + W + "><w:body/></w:document>",
                "word/_rels/document.xml.rels", rels("rId1", "stylesWithEffects", "stylesWithEffects.xml", "rId2", "styles", "/word/styles.xml",
                        "rId3", "image", "../media/./a.png", "rId4", "hyperlink", "https://contoh.id")
                        .replace("https://contoh.id\"", "https://contoh.id\" TargetMode=\"External\"")));
        assertEquals("word/styles.xml", book.relatedByType("word/document.xml", "styles"));
        assertNull(book.relatedByType("word/document.xml", "numbering"));
        Map<String, OfficePackage.Relationship> links = book.relationships("word/document.xml");
        assertEquals("media/a.png", links.get("rId3").path);
        assertNull(links.get("rId4").path);
        assertTrue(book.relationships("word/styles.xml").isEmpty());
        assertEquals("xl/_rels/workbook.xml.rels", OfficePackage.relsOf("xl/workbook.xml"));
    }

    @Test
    public void replaceSheetTextChangesOnlyTextCellsAndNeverASharedItem() throws Exception {
        OfficePackage book = open(xlsx(file("s.xlsx")));
        OfficePackage.Section data = book.sections.get(0), summary = book.sections.get(1);
        book.changeCell(data, "C1", "=\"Apel\"");
        assertEquals(2, book.replaceSheetText(data, "e", "E"));
        assertEquals("ApEl", book.cellValue(data, "A2"));
        assertEquals("JEruk", book.cellValue(data, "A3"));
        assertEquals("=\"Apel\"", book.cellValue(data, "C1"));
        assertEquals("Apel", book.cellValue(summary, "A2"));
        assertFalse(part(write(book), "xl/sharedStrings.xml").contains("ApEl"));
        assertEquals(0, book.replaceSheetText(data, "Kiwi", "Pir"));
    }

    @Test
    public void newPartsAreWrittenWithTheirNamespaces() throws Exception {
        OfficePackage book = open(xlsx(file("n.xlsx")));
        OfficeLayouts.addSheet(book, "Baru");
        book.changeCell(book.sections.get(2), "B2", "isi");
        OfficePackage copy = reopen(book);
        assertEquals("Baru", copy.sections.get(2).label);
        assertEquals("isi", copy.cellValue(copy.sections.get(2), "B2"));
        OfficePackage slides = open(pptx(file("n.pptx")));
        OfficeLayouts.addSlide(slides);
        OfficeLayouts.slideInsert(slides, slides.sections.get(2), "text", "Tiga");
        OfficePackage deck = reopen(slides);
        assertEquals(3, deck.sections.size());
        assertEquals("Tiga", deck.sections.get(2).blocks.get(0).preview());
        assertEquals("ppt/slideLayouts/slideLayout1.xml", deck.relatedByType(deck.sections.get(2).path, "slideLayout"));
    }
}
