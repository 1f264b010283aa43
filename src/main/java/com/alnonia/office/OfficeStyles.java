/*
 * Reads and edits character, paragraph and cell formatting inside Word and Excel packages held by
 * OfficePackage, working directly on their XML DOM. Word edits find or create property elements
 * (rPr, pPr and their children) and insert each child at the position its schema order requires.
 * Excel edits never change a shared style record in place: they clone the cell's current xf and
 * font, modify the copies, then reuse an equal existing record or append a new one, and point the
 * cell's s attribute at it. Every successful edit ends by marking the touched section (and, for
 * Excel, the style part) dirty through the package.
 */
package com.alnonia.office;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class OfficeStyles {

    /**
     * WordprocessingML namespace, used for every element and attribute created in Word parts.
     */
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /**
     * SpreadsheetML namespace, used for the workbook style sheet, which holds unprefixed
     * attributes.
     */
    private static final String S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

    /**
     * Schema order of run property children; ranked uses each name's position here to place a new
     * child before any sibling that ranks later.
     */
    private static final List<String> RUN_ORDER = Arrays.asList("rStyle", "rFonts", "b", "bCs", "i",
            "iCs", "caps", "smallCaps", "strike", "dstrike", "outline", "shadow", "emboss", "imprint",
            "noProof", "snapToGrid", "vanish", "webHidden", "color", "spacing", "w", "kern",
            "position", "sz", "szCs", "highlight", "u", "effect", "bdr", "shd", "fitText", "vertAlign",
            "rtl", "cs", "em", "lang", "eastAsianLayout", "specVanish", "oMath", "rPrChange");

    /**
     * Schema order of paragraph property children, used the same way as RUN_ORDER for children of
     * pPr.
     */
    private static final List<String> P_ORDER = Arrays.asList("pStyle", "keepNext", "keepLines",
            "pageBreakBefore", "framePr", "widowControl", "numPr", "suppressLineNumbers", "pBdr", "shd",
            "tabs", "suppressAutoHyphens", "kinsoku", "wordWrap", "overflowPunct", "topLinePunct",
            "autoSpaceDE", "autoSpaceDN", "bidi", "adjustRightInd", "snapToGrid", "spacing", "ind",
            "contextualSpacing", "mirrorIndents", "suppressOverlap", "jc", "textDirection",
            "textAlignment", "textboxTightWrap", "outlineLvl", "divId", "cnfStyle", "rPr", "sectPr",
            "pPrChange");

    /**
     * The only font names wordRun accepts; any other name is rejected before the document is
     * touched.
     */
    private static final String[] FONTS = {"Arial", "Calibri", "Aptos", "Times New Roman", "Georgia",
            "Courier New"};

    /**
     * Returns a copy so callers cannot alter the allowed list.
     */
    static String[] fonts() {
        return FONTS.clone();
    }

    /**
     * Accepts exactly six uppercase hex digits, e.g. "FF0000"; "ff0000", "#FF0000" and null are
     * all rejected.
     */
    private static boolean color(String value) {
        return value != null && value.matches("[A-F0-9]{6}");
    }

    /**
     * Property elements such as rPr and pPr are placed as the first child of their run or
     * paragraph when created; an existing one is returned wherever it sits.
     */
    private static Element ensureFirst(Element parent, String name) {
        Element result = OfficePackage.first(parent, W, name);
        if (result == null) {
            result = OfficePackage.make(parent, W, name);
            parent.insertBefore(result, parent.getFirstChild());
        }
        return result;
    }

    // Finds or creates the child, inserting it before the first sibling that ranks later in the schema order.
    private static Element ranked(Element parent, String name, List<String> order) {
        Element existing = OfficePackage.first(parent, W, name);
        if (existing != null) {
            return existing;
        }
        // A name missing from the order gets -1, so it lands before the first known sibling;
        // unknown siblings also get -1 and never count as later.
        int index = order.indexOf(name);
        Node before = parent.getFirstChild();
        for (; before != null; before = before.getNextSibling()) {
            if (before.getNodeType() == Node.ELEMENT_NODE && W.equals(before.getNamespaceURI())
                    && order.indexOf(before.getLocalName()) > index) {
                break;
            }
        }
        Element created = OfficePackage.make(parent, W, name);
        // If no later sibling was found, before is null and insertBefore appends the child at the
        // end.
        parent.insertBefore(created, before);
        return created;
    }

    private static void val(Element element, String value) {
        element.setAttributeNS(W, "w:val", value);
    }

    /**
     * Each null argument means leave that setting unchanged; nodeIndex selects a node in
     * block.nodes whose parent must be a w:r run.
     */
    static void wordRun(OfficePackage package_, OfficePackage.Section section, OfficePackage.Block block,
                        int nodeIndex, Boolean bold, Boolean italic, Boolean underline, String fontName,
                        Integer sizePt, String color, String highlight) {
        // All-null calls return before any validation, so they succeed even on a non-Word package
        // or a bad index.
        if (bold == null && italic == null && underline == null && fontName == null && sizePt == null
                && color == null && highlight == null) {
            return;
        }
        if (package_.kind != OfficePackage.Kind.WORD || nodeIndex < 0 || nodeIndex >= block.nodes.size()) {
            throw new IllegalArgumentException("Bagian teks Word tidak valid.");
        }
        // All values are checked before the first edit, so an invalid argument leaves the run
        // unchanged.
        if ((fontName != null && !Arrays.asList(FONTS).contains(fontName))
                || (sizePt != null && (sizePt < 6 || sizePt > 96)) || (color != null && !color(color))
                || (highlight != null && !Arrays.asList("yellow", "cyan", "green", "none").contains(highlight))) {
            throw new IllegalArgumentException("Pengaturan teks tidak valid.");
        }
        Element run = (Element) block.nodes.get(nodeIndex).getParentNode();
        if (!"r".equals(run.getLocalName()) || !W.equals(run.getNamespaceURI())) {
            throw new IllegalArgumentException("Format bagian teks ini belum didukung.");
        }
        Element properties = ensureFirst(run, "rPr");
        if (fontName != null) {
            Element fonts = ranked(properties, "rFonts", RUN_ORDER);
            // Theme font attributes are removed so only the explicit names set below remain on
            // rFonts.
            for (String attr : new String[]{"asciiTheme", "hAnsiTheme", "eastAsiaTheme", "cstheme", "csTheme"}) {
                fonts.removeAttributeNS(W, attr);
            }
            for (String attr : new String[]{"ascii", "hAnsi", "eastAsia", "cs"}) {
                fonts.setAttributeNS(W, "w:" + attr, fontName);
            }
        }
        // Bold and italic each write both the plain element and its complex-script twin with "1"
        // or "0", so false is stored explicitly rather than by removal.
        if (bold != null) {
            val(ranked(properties, "b", RUN_ORDER), bold ? "1" : "0");
            val(ranked(properties, "bCs", RUN_ORDER), bold ? "1" : "0");
        }
        if (italic != null) {
            val(ranked(properties, "i", RUN_ORDER), italic ? "1" : "0");
            val(ranked(properties, "iCs", RUN_ORDER), italic ? "1" : "0");
        }
        if (underline != null) {
            val(ranked(properties, "u", RUN_ORDER), underline ? "single" : "none");
        }
        if (sizePt != null) {
            // Sizes are stored in half-points: 12 pt becomes "24" on both sz and szCs.
            String halfPoints = String.valueOf(sizePt * 2);
            val(ranked(properties, "sz", RUN_ORDER), halfPoints);
            val(ranked(properties, "szCs", RUN_ORDER), halfPoints);
        }
        if (color != null) {
            Element colorElement = ranked(properties, "color", RUN_ORDER);
            val(colorElement, color);
            // Theme color attributes are removed so the explicit rgb value in w:val stands alone.
            for (String attr : new String[]{"themeColor", "themeTint", "themeShade"}) {
                colorElement.removeAttributeNS(W, attr);
            }
        }
        if (highlight != null) {
            val(ranked(properties, "highlight", RUN_ORDER), highlight);
        }
        package_.markDirty(section);
    }

    /**
     * Sets horizontal alignment on the paragraph containing the block's first node; alignment must
     * be one of left, center, right or both.
     */
    static void paragraph(OfficePackage package_, OfficePackage.Section section, OfficePackage.Block block,
                          String alignment) {
        if (package_.kind != OfficePackage.Kind.WORD || block.nodes.isEmpty()
                || !Arrays.asList("left", "center", "right", "both").contains(alignment)) {
            throw new IllegalArgumentException("Perataan paragraf tidak valid.");
        }
        Element paragraph = OfficePackage.nearest(block.nodes.get(0), W, "p");
        if (paragraph == null) {
            throw new IllegalArgumentException("Paragraf tidak ditangani.");
        }
        // Creates pPr as the paragraph's first child if needed, then jc at its schema position
        // within pPr.
        val(ranked(ensureFirst(paragraph, "pPr"), "jc", P_ORDER), alignment);
        package_.markDirty(section);
    }

    /**
     * Reads an unprefixed integer attribute; a missing attribute (empty string) or unparsable text
     * gives the fallback, e.g. s="abc" with fallback 0 yields 0.
     */
    private static int number(Element element, String name, int fallback) {
        String value = element.getAttribute(name);
        try {
            return value.isEmpty() ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /**
     * Bounds-checked list access, so a style index pointing past the end of a collection becomes
     * an IllegalArgumentException.
     */
    private static Element get(List<Element> items, int index) {
        if (index < 0 || index >= items.size()) {
            throw new IllegalArgumentException("Format sumber tidak didukung.");
        }
        return items.get(index);
    }

    /**
     * Rewrites the collection's count attribute to the current number of children with that name.
     */
    private static void count(Element collection, String name) {
        collection.setAttribute("count", String.valueOf(OfficePackage.children(collection, S,
                name).size()));
    }

    /**
     * Returns the index of a child deeply equal to candidate, or appends candidate and returns its
     * new index. With three fonts and no match, the list taken before the append has size 3, which
     * is exactly the appended font's index.
     */
    private static int store(Element parent, String name, Element candidate) {
        List<Element> existing = OfficePackage.children(parent, S, name);
        for (int index = 0; index < existing.size(); index++) {
            if (existing.get(index).isEqualNode(candidate)) {
                return index;
            }
        }
        if (existing.size() >= 40000) {
            throw new IllegalArgumentException("Batas jumlah format workbook tercapai.");
        }
        parent.appendChild(candidate);
        count(parent, name);
        return existing.size();
    }

    /**
     * Returns the id of a custom number format with the literal prefix "Rp " and grouped whole
     * numbers, creating numFmts (as the style sheet's first child) and the numFmt when absent.
     */
    private static int rupiah(Element styleSheet) {
        Element formats = OfficePackage.first(styleSheet, S, "numFmts");
        if (formats == null) {
            formats = OfficePackage.make(styleSheet, S, "numFmts");
            styleSheet.insertBefore(formats, styleSheet.getFirstChild());
        }
        // Starting at 163 makes the first new id 164; existing entries with ids below 164 are
        // never reused as a match.
        int highest = 163;
        for (Element item : OfficePackage.children(formats, S, "numFmt")) {
            int id = number(item, "numFmtId", 0);
            if ("\"Rp \"#,##0".equals(item.getAttribute("formatCode")) && id >= 164) {
                return id;
            }
            highest = Math.max(highest, id);
        }
        // New ids are one above the highest seen, e.g. existing 164 and 170 give 171.
        if (highest >= 65530) {
            throw new IllegalArgumentException("Tidak ada ID format baru yang tersedia.");
        }
        Element created = OfficePackage.make(formats, S, "numFmt");
        created.setAttribute("numFmtId", String.valueOf(highest + 1));
        created.setAttribute("formatCode", "\"Rp \"#,##0");
        formats.appendChild(created);
        count(formats, "numFmt");
        return highest + 1;
    }

    /**
     * An absent element means off; a present one is on unless val is "0", "false" or "none", so an
     * element with no val attribute counts as on.
     */
    private static boolean flag(Element font, String name) {
        Element item = OfficePackage.first(font, S, name);
        if (item == null) {
            return false;
        }
        String value = item.getAttribute("val");
        return !value.equals("0") && !value.equals("false") && !value.equals("none");
    }

    /**
     * Snapshot of a cell's effective look; fill and textColor are six hex digits or null, align is
     * an empty string when unset.
     */
    static final class CellLook {
        final boolean bold;
        final boolean italic;
        final boolean underline;
        final boolean wrap;
        final String fill;
        final String align;
        final String textColor;

        CellLook(boolean bold, boolean italic, boolean underline, boolean wrap, String fill, String align,
                 String textColor) {
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.wrap = wrap;
            this.fill = fill;
            this.align = align;
            this.textColor = textColor;
        }
    }

    /**
     * Resolves the cell's s index to an xf, then follows its fontId and fillId into fonts and
     * fills; a missing style document or cell gives null.
     */
    static CellLook cellLook(OfficePackage package_, OfficePackage.Section section, String reference) {
        if (package_.styleDocument == null || !section.cells.containsKey(reference)) {
            return null;
        }
        try {
            Element root = package_.styleDocument.getDocumentElement();
            Element xf = get(OfficePackage.children(OfficePackage.first(root, S, "cellXfs"),
                    S, "xf"), number(section.cells.get(reference), "s", 0));
            Element font = get(OfficePackage.children(OfficePackage.first(root, S, "fonts"),
                    S, "font"), number(xf, "fontId", 0));
            Element fill = get(OfficePackage.children(OfficePackage.first(root, S, "fills"),
                    S, "fill"), number(xf, "fillId", 0));
            Element pattern = OfficePackage.first(fill, S, "patternFill");
            Element alignment = OfficePackage.first(xf, S, "alignment");
            Element foreground = pattern == null ? null : OfficePackage.first(pattern, S, "fgColor");
            String fillRgb = foreground == null ? "" : foreground.getAttribute("rgb");
            // Only solid pattern fills with an eight-digit ARGB fgColor report a fill; the alpha
            // pair is dropped, so "FFFFFF00" becomes "FFFF00".
            String fillColor = pattern != null && "solid".equals(pattern.getAttribute("patternType"))
                    && fillRgb.matches("[A-Fa-f0-9]{8}") ? fillRgb.substring(2) : null;
            Element colorElement = OfficePackage.first(font, S, "color");
            String textRgb = colorElement == null ? "" : colorElement.getAttribute("rgb");
            return new CellLook(flag(font, "b"), flag(font, "i"), flag(font, "u"),
                    alignment != null && Arrays.asList("1", "true").contains(alignment.getAttribute("wrapText")),
                    fillColor, alignment == null ? "" : alignment.getAttribute("horizontal"),
                    textRgb.matches("[A-Fa-f0-9]{8}") ? textRgb.substring(2) : null);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * Shorthand without style toggles or text color.
     */
    static void sheetCell(OfficePackage package_, OfficePackage.Section section, String reference,
                          Boolean bold, String fill, String align, Integer numberFormat) {
        sheetCell(package_, section, reference, bold, fill, align, numberFormat, null, null);
    }

    /**
     * style toggles italic, underline or wrap against the cell's current state; fill may be a
     * color or "NONE"; numberFormat -1 selects the Rupiah format and the other allowed values are
     * written as numFmtId directly.
     */
    static void sheetCell(OfficePackage package_, OfficePackage.Section section, String reference,
                          Boolean bold, String fill, String align, Integer numberFormat,
                          String style, String textColor) {
        if (bold == null && fill == null && align == null && numberFormat == null && style == null
                && textColor == null) {
            return;
        }
        // Style and text color are checked before the workbook kind, so a bad style is reported
        // even on a Word package.
        if ((style != null && !Arrays.asList("i", "u", "wrap").contains(style))
                || (textColor != null && !color(textColor))) {
            throw new IllegalArgumentException("Gaya teks tidak valid.");
        }
        if (package_.kind != OfficePackage.Kind.EXCEL || package_.styleDocument == null) {
            throw new IllegalArgumentException("Workbook ini tidak memiliki tabel gaya yang bisa diedit.");
        }
        if ((fill != null && !color(fill) && !fill.equals("NONE"))
                || (align != null && !Arrays.asList("left", "center", "right", "general").contains(align))
                || (numberFormat != null && !Arrays.asList(0, 2, 9, 14, -1).contains(numberFormat))) {
            throw new IllegalArgumentException("Pengaturan sel tidak valid.");
        }
        // Called on the reference before any style record is changed.
        OfficePackage.position(reference);
        Element root = package_.styleDocument.getDocumentElement();
        Element xfs = OfficePackage.first(root, S, "cellXfs");
        Element fonts = OfficePackage.first(root, S, "fonts");
        Element fills = OfficePackage.first(root, S, "fills");
        if (xfs == null || fonts == null || fills == null) {
            throw new IllegalArgumentException("Tabel gaya workbook tidak lengkap.");
        }
        Element current = section.cells.get(reference);
        // A cell not yet present starts from xf 0.
        Element source = get(OfficePackage.children(xfs, S, "xf"),
                current == null ? 0 : number(current, "s", 0));
        // The xf is cloned because other cells may share the source record; store later
        // deduplicates the modified copy.
        Element xf = (Element) source.cloneNode(true);
        if (bold != null || textColor != null || "i".equals(style) || "u".equals(style)) {
            // The font is cloned for the same reason and only when a font property changes.
            Element font = (Element) get(OfficePackage.children(fonts, S, "font"),
                    number(source, "fontId", 0)).cloneNode(true);
            if (bold != null) {
                fontFlag(font, "b", bold);
            }
            if ("i".equals(style) || "u".equals(style)) {
                // Toggles the current state: an italic font becomes non-italic and vice versa.
                fontFlag(font, style, !flag(font, style));
            }
            if (textColor != null) {
                // All existing color children are removed before one new ARGB color with full
                // alpha "FF" is added.
                for (Element existing : OfficePackage.children(font, S, "color")) {
                    font.removeChild(existing);
                }
                Element colorElement = OfficePackage.make(font, S, "color");
                colorElement.setAttribute("rgb", "FF" + textColor);
                font.appendChild(colorElement);
            }
            int index = store(fonts, "font", font);
            xf.setAttribute("fontId", String.valueOf(index));
            xf.setAttribute("applyFont", "1");
        }
        // "NONE" points the cell at fill 0 instead of building a new fill.
        if ("NONE".equals(fill)) {
            xf.setAttribute("fillId", "0");
            xf.setAttribute("applyFill", "1");
        } else if (fill != null) {
            // Builds a solid fill whose fgColor is the requested color with "FF" alpha, e.g.
            // "00B050" becomes "FF00B050"; store reuses an identical fill when one exists.
            Element filled = OfficePackage.make(fills, S, "fill");
            Element pattern = OfficePackage.make(filled, S, "patternFill");
            Element foreground = OfficePackage.make(pattern, S, "fgColor");
            Element background = OfficePackage.make(pattern, S, "bgColor");
            pattern.setAttribute("patternType", "solid");
            foreground.setAttribute("rgb", "FF" + fill);
            background.setAttribute("indexed", "64");
            pattern.appendChild(foreground);
            pattern.appendChild(background);
            filled.appendChild(pattern);
            int index = store(fills, "fill", filled);
            xf.setAttribute("fillId", String.valueOf(index));
            xf.setAttribute("applyFill", "1");
        }
        if (align != null || "wrap".equals(style)) {
            Element alignment = OfficePackage.first(xf, S, "alignment");
            if (alignment == null) {
                alignment = OfficePackage.make(xf, S, "alignment");
                Element protection = OfficePackage.first(xf, S, "protection");
                // A new alignment goes before protection, else before extLst, else is appended,
                // keeping the xf children's schema order.
                Element anchor = protection != null ? protection
                        : OfficePackage.first(xf, S, "extLst");
                xf.insertBefore(alignment, anchor);
            }
            if (align != null) {
                alignment.setAttribute("horizontal", align);
            }
            if ("wrap".equals(style)) {
                // Flips wrapText: "1" or "true" becomes "0", anything else (including absent)
                // becomes "1".
                alignment.setAttribute("wrapText", Arrays.asList("1", "true").contains(alignment.getAttribute(
                        "wrapText")) ? "0" : "1");
            }
            xf.setAttribute("applyAlignment", "1");
        }
        if (numberFormat != null) {
            int id = numberFormat == -1 ? rupiah(root) : numberFormat;
            xf.setAttribute("numFmtId", String.valueOf(id));
            xf.setAttribute("applyNumberFormat", "1");
        }
        // The finished xf is deduplicated like fonts and fills, then the cell, created if needed,
        // takes its index.
        int target = store(xfs, "xf", xf);
        package_.ensureCell(section, reference).setAttribute("s", String.valueOf(target));
        package_.markPart(package_.stylePath, package_.styleDocument);
        package_.markDirty(section);
    }

    /**
     * Replaces every existing flag element with one new element; underline uses "single"/"none",
     * other flags use "1"/"0".
     */
    private static void fontFlag(Element font, String name, boolean value) {
        for (Element existing : OfficePackage.children(font, S, name)) {
            font.removeChild(existing);
        }
        Element child = OfficePackage.make(font, S, name);
        child.setAttribute("val", "u".equals(name) ? (value ? "single" : "none") : value ? "1" : "0");
        font.appendChild(child);
    }
}
