/*
 * Opens a gap of one row or one column in a worksheet of an Excel package by moving everything at
 * or after a position by one. apply first checks the request and the sheet. It then visits the
 * formulas of every section, the workbook's defined names, and the target sheet's rows, cells,
 * range attributes and col entries, and queues each new value as a Change. Writing, rebuilding the
 * cell map and marking parts happen only after every shift has been computed, and so after any
 * limit error could have been thrown. Reference text is rewritten by refs, which runs whole-row or
 * whole-column ranges through wholeRanges and then moves single cell references with shift.
 */
package com.alnonia.office;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SheetInsert {
    private static final String NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    /**
     * Top-level worksheet children for tables, drawings, pivots, controls and similar linked
     * objects; a sheet holding any of them is refused because their anchors and ranges are not
     * renumbered by this code.
     */
    private static final Set<String> NON_LOCAL = Set.of("drawing", "legacyDrawing", "legacyDrawingHF",
            "tableParts", "pivotTableParts", "extLst", "oleObjects", "controls");

    /**
     * index is 1-based and is the row or column number the gap takes; rows picks the axis.
     * Example: rows true with index 3 moves row 3 to 4 and leaves rows 1 and 2. A non-Excel book,
     * a sheet outside the book or an index beyond the axis limit throws IllegalArgumentException.
     */
    static void apply(OfficePackage book, OfficePackage.Section sheet, boolean rows, int index) {
        if (book.kind != OfficePackage.Kind.EXCEL || !book.sections.contains(sheet)
                || index < 1 || index > (rows ? SheetRows.ROW_LIMIT : SheetRows.COLUMN_LIMIT))
            throw new IllegalArgumentException("Posisi sisip tidak valid.");
        // Every write is deferred into this list, so a rejection or limit error found midway
        // leaves all documents untouched.
        List<Change> edits = new ArrayList<>();
        // Sections whose content changes, in insertion order and without duplicates; the target
        // sheet is included from the start because its own cells move.
        Set<OfficePackage.Section> dirty = new LinkedHashSet<>();
        dirty.add(sheet);
        Element data = sheet.document.getDocumentElement();
        // Only direct children of the worksheet root are checked.
        for (Node part = data.getFirstChild(); part != null; part = part.getNextSibling())
            if (part instanceof Element && NON_LOCAL.contains(part.getLocalName()))
                throw new IllegalArgumentException("Sheet ini memiliki tabel, gambar atau objek terkait yang belum aman digeser.");
        if (OfficePackage.first(data, NS, "sheetProtection") != null)
            throw new IllegalArgumentException("Sheet dilindungi.");
        for (OfficePackage.Section workpage : book.sections) {
            Document document = workpage.document;
            for (Element formula : OfficePackage.desc(document, NS, "f")) {
                // Shared and array formulas on the target sheet are refused; a formula with no t
                // attribute, or with t equal to normal, passes.
                if (workpage == sheet && formula.hasAttribute("t") && !formula.getAttribute("t").equals("normal"))
                    throw new IllegalArgumentException("Rumus bersama atau array belum bisa digeser di sheet ini.");
                String before = formula.getTextContent();
                // workpage.label is the sheet that bare references in this formula belong to, so a
                // bare B2 on the target sheet moves while a bare B2 on another sheet stays.
                String after = refs(before, workpage.label, sheet.label, rows, index, true);
                if (!after.equals(before)) {
                    edits.add(new Change(formula, null, after));
                    dirty.add(workpage);
                }
            }
            // Same rewrite for formula text in elements named formula, formula1 and formula2,
            // without the shared-formula check.
            for (String tag : new String[]{"formula", "formula1", "formula2"})
                for (Element formula : OfficePackage.desc(document, NS, tag)) {
                    String before = formula.getTextContent();
                    String after = refs(before, workpage.label, sheet.label, rows, index, true);
                    if (!after.equals(before)) {
                        edits.add(new Change(formula, null, after));
                        dirty.add(workpage);
                    }
                }
        }
        // Bare references in a defined name resolve against the sheet at position localSheetId in
        // the workbook's sheet list.
        for (Element name : OfficePackage.desc(book.mainDocument, NS, "definedName")) {
            String local = name.getAttribute("localSheetId");
            String scope = "";
            if (!local.isEmpty()) {
                // A non-numeric localSheetId makes parseInt throw NumberFormatException; an
                // out-of-range one leaves the scope empty, so bare references in that name are
                // compared with an empty sheet name.
                int id = Integer.parseInt(local);
                List<Element> sheets = OfficePackage.desc(book.mainDocument, NS, "sheet");
                scope = id >= 0 && id < sheets.size() ? sheets.get(id).getAttribute("name") : "";
            }
            String before = name.getTextContent();
            String after = refs(before, scope, sheet.label, rows, index, true);
            // Names are not added to dirty because the workbook part is marked separately at the
            // end.
            if (!after.equals(before)) edits.add(new Change(name, null, after));
        }
        // Only the inserted axis moves: in a column insert the row r values stay and only the cell
        // letters change.
        for (Element row : OfficePackage.desc(data, NS, "row")) {
            int number = Integer.parseInt(row.getAttribute("r"));
            if (rows && number >= index) edits.add(new Change(row, "r", Integer.toString(shift(number, index, SheetRows.ROW_LIMIT))));
            for (Element cell : OfficePackage.children(row, NS, "c")) {
                int[] coords = OfficePackage.position(cell.getAttribute("r"));
                int nextRow = rows ? shift(coords[0], index, SheetRows.ROW_LIMIT) : coords[0];
                int nextCol = rows ? coords[1] : shift(coords[1], index, SheetRows.COLUMN_LIMIT);
                if (nextRow != coords[0] || nextCol != coords[1])
                    edits.add(new Change(cell, "r", OfficePackage.address(nextRow, nextCol)));
            }
        }
        // These elements hold addresses only for the target sheet, so source and insert are both
        // its label and bare references match. whole is false, so whole-row or whole-column ranges
        // here are not shifted.
        for (String tag : new String[]{"dimension", "mergeCell", "autoFilter", "sortState", "sortCondition",
                "conditionalFormatting", "dataValidation", "hyperlink", "selection", "pane", "ignoredError",
                "protectedRange"})
            for (Element element : OfficePackage.desc(data, NS, tag))
                for (String attr : new String[]{"ref", "sqref", "activeCell", "topLeftCell"}) {
                    if (!element.hasAttribute(attr)) continue;
                    String before = element.getAttribute(attr);
                    String after = refs(before, sheet.label, sheet.label, rows, index, false);
                    if (!after.equals(before)) edits.add(new Change(element, attr, after));
                }
        // Each end of a col entry shifts on its own, so an entry straddling the index widens.
        // Example: min 2 and max 5 with index 4 become min 2 and max 6.
        if (!rows)
            for (Element column : OfficePackage.desc(data, NS, "col"))
                for (String attr : new String[]{"min", "max"}) {
                    int before = Integer.parseInt(column.getAttribute(attr));
                    int after = shift(before, index, SheetRows.COLUMN_LIMIT);
                    if (before != after) edits.add(new Change(column, attr, Integer.toString(after)));
                }
        // Reached only after every shift has succeeded; from here on the book is modified.
        book.invalidateCalcChain();
        book.formulaInputsChanged();
        for (Change edit : edits) edit.apply();
        if (!rows)
            for (Element row : OfficePackage.desc(data, NS, "row")) row.removeAttribute("spans");
        // The cell map is keyed by address and moved cells changed their keys, so the map is
        // rebuilt from the updated rows.
        sheet.cells.clear();
        for (Element row : OfficePackage.desc(data, NS, "row"))
            for (Element cell : OfficePackage.children(row, NS, "c"))
                sheet.cells.put(cell.getAttribute("r"), cell);
        for (OfficePackage.Section item : dirty) book.markDirty(item);
        Element calc = OfficePackage.first(book.mainDocument.getDocumentElement(), NS, "calcPr");
        // Stored results were not recalculated here, so the workbook asks for a full recalculation
        // when it is next opened.
        if (calc != null) calc.setAttribute("fullCalcOnLoad", "1");
        // The workbook part is always marked because defined names or calcPr may have changed.
        book.markPart(book.workbookPath, book.mainDocument);
    }

    /**
     * Positions before index stay put and later ones gain one. Example: with index 5, 4 stays 4
     * and 5 becomes 6. A position already at the limit has no room, so shift throws, which aborts
     * apply before anything is written.
     */
    private static int shift(int value, int index, int limit) {
        if (value < index) return value;
        if (value >= limit) throw new IllegalArgumentException("Tidak ada ruang untuk menggeser isi di batas Excel.");
        return value + 1;
    }

    /**
     * Literals and bracketed text, with an external workbook's sheet and reference after the
     * brackets, match first so their contents are copied unchanged. Groups: 1
     * quoted sheet, 2 plain sheet, 3 and 5 dollars, 4 letters, 6 digits. A following '(' rules out
     * function names.
     */
    private static final Pattern REFS = Pattern.compile(
            "\"(?:[^\"\r\n]|\"\")*\"|\\[[^\\]]*\\](?:[\\p{L}0-9_.:]*![\\p{L}0-9_.$:]*)?"
            + "|(?<![\\p{L}0-9_.!$])(?:(?:'((?:[^']|'')+)'|([\\p{L}0-9_.]+))!)?"
            + "(\\$?)([A-Za-z]{1,3})(\\$?)([1-9][0-9]{0,6})(?![\\p{L}0-9_.!\\[\\(])");
    /**
     * Matches literals and bracketed text as REFS does, or a whole-row or whole-column range such
     * as 3:5 or Sheet1!$A:C. Groups: 1 quoted sheet, 2 plain sheet, 3 and 6 dollars, 4 start, 5
     * the colon with any spaces, 7 stop. The lookbehind also rejects a preceding ']', so a range
     * right after an external workbook bracket is skipped.
     */
    private static final Pattern WHOLE = Pattern.compile(
            "\"(?:[^\"\\r\\n]|\"\")*\"|\\[[^\\]]*\\]"
            + "|(?<![\\p{L}0-9_.!$\\]])(?:(?:'((?:[^']|'')+)'|([\\p{L}0-9_.]+))!)?"
            + "(\\$?)([A-Za-z]{1,3}|[1-9][0-9]{0,6})(\\s*:\\s*)(\\$?)([A-Za-z]{1,3}|[1-9][0-9]{0,6})"
            + "(?![\\p{L}0-9_.!])");

    /** @implNote Referensi batas sisip berubah sesuai arah: sisip baris menggeser angka, sisip kolom menggeser huruf. */
    private static String wholeRanges(String formula, String source, String insert, boolean rows, int index) {
        // Matches skipped with continue still reach the output, because the next appendReplacement
        // or appendTail copies everything since the last append position.
        Matcher match = WHOLE.matcher(formula);
        StringBuffer out = new StringBuffer();
        while (match.find()) {
            if (match.group(4) == null) continue;
            String name = match.group(1) != null ? match.group(1).replace("''", "'")
                    : match.group(2) != null ? match.group(2) : source;
            // A range without a sheet prefix takes the formula's own sheet from source.
            if (!name.equalsIgnoreCase(insert)) continue;
            boolean numbers = Character.isDigit(match.group(4).charAt(0));
            // Both ends must lie on the inserted axis: a row insert shifts 2:$6 but not A:C, and a
            // mixed pair such as A:5 is left as it is.
            if (rows != numbers || numbers != Character.isDigit(match.group(7).charAt(0))) continue;
            String start = shiftAxis(match.group(4), rows, index);
            String stop = shiftAxis(match.group(7), rows, index);
            // The sheet prefix, dollars and colon spacing are copied from the original text.
            // Example: rows with index 4 turns Sheet1!2:$6 into Sheet1!2:$7.
            match.appendReplacement(out, Matcher.quoteReplacement(formula.substring(match.start(), match.start(3))
                    + match.group(3) + start + match.group(5) + match.group(6) + stop));
        }
        return match.appendTail(out).toString();
    }

    /**
     * A row number is shifted directly; column letters go through a row-1 address. Example: a
     * column insert with index 2 reads C as column 3, shifts it to 4 and returns D.
     */
    private static String shiftAxis(String part, boolean rows, int index) {
        return rows ? Integer.toString(shift(Integer.parseInt(part), index, SheetRows.ROW_LIMIT))
                : OfficePackage.address(1, shift(OfficePackage.position(
                        part.toUpperCase(Locale.ROOT) + "1")[1], index, SheetRows.COLUMN_LIMIT)).replace("1", "");
    }

    private static String refs(String value, String source, String insert, boolean rows, int index, boolean whole) {
        // When whole is true, whole-row and whole-column ranges are shifted first, and the result
        // then goes through REFS for single cell references.
        String text = whole ? wholeRanges(value, source, insert, rows, index) : value;
        Matcher match = REFS.matcher(text);
        StringBuffer out = new StringBuffer();
        // last and name keep the end and sheet of the previous reference for the range-end rule
        // below, which applies only when exactly one ':' with no spaces lies between them; a
        // literal match resets both.
        int last = -1;
        String name = null;
        while (match.find()) {
            if (match.group(4) == null) { match.appendReplacement(out, Matcher.quoteReplacement(match.group())); last = match.end(); name = null; continue; }
            // Akhir rentang (A1:B2) memakai sheet dari awal rentang.
            name = match.group(1) != null ? match.group(1).replace("''", "'")
                    : match.group(2) != null ? match.group(2)
                    : last >= 0 && ":".equals(text.substring(last, match.start())) ? name : source;
            last = match.end();
            // prefix is the sheet part including '!', or empty for a bare reference.
            String ref = match.group(), prefix = ref.substring(0,
                    ref.length() - match.group(3).length() - match.group(4).length()
                    - match.group(5).length() - match.group(6).length());
            if (name != null && name.equalsIgnoreCase(insert)) {
                int[] coords;
                // If position rejects the coordinates with IllegalArgumentException, the reference
                // is copied unchanged.
                try { coords = OfficePackage.position(match.group(4).toUpperCase(Locale.ROOT) + match.group(6)); }
                catch (IllegalArgumentException invalid) { coords = null; }
                if (coords != null) {
                    int nextRow = rows ? shift(coords[0], index, SheetRows.ROW_LIMIT) : coords[0];
                    int nextCol = rows ? coords[1] : shift(coords[1], index, SheetRows.COLUMN_LIMIT);
                    // Dollar signs are kept and do not stop the move. Example: rows with index 5
                    // turns Sheet1!$B$7 into Sheet1!$B$8, while B4 stays.
                    ref = prefix + match.group(3) + OfficePackage.address(1, nextCol).replace("1", "")
                            + match.group(5) + nextRow;
                }
            }
            match.appendReplacement(out, Matcher.quoteReplacement(ref));
        }
        return match.appendTail(out).toString();
    }

    /**
     * One deferred write: a null attr replaces the element's text, otherwise the named attribute
     * is set.
     */
    private record Change(Element node, String attr, String value) {
        void apply() {
            if (attr == null) node.setTextContent(value);
            else node.setAttribute(attr, value);
        }
    }
}
