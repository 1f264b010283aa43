/*
 * Edits Office Open XML packages in place: page setup, paragraph styles and tables in Word
 * documents, new worksheets in Excel workbooks, and slides, shapes, text formatting, transitions
 * and backgrounds in PowerPoint presentations. Every operation works on DOM trees held by an
 * OfficePackage and its Section objects, and the helpers below insert each new element at a
 * position fixed by its siblings. Adding a worksheet or slide builds a fresh part, registers it in
 * the content types, links it through a relationships part with a new id, and appends a Section
 * for it. Edits to an existing part end with markDirty or markPart.
 */
package com.alnonia.office;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class OfficeLayouts {

    /**
     * Namespace URIs for the presentation, drawing, word-processing and spreadsheet vocabularies;
     * the single-letter names are used as the namespace argument of every lookup and insert below.
     */
    private static final String P = "http://schemas.openxmlformats.org/presentationml/2006/main";
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String X = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    /**
     * R_REL qualifies r:id attributes inside the main parts. REL is the namespace of the
     * Relationship elements in .rels parts.
     */
    private static final String R_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String REL = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String CONTENT = "http://schemas.openxmlformats.org/package/2006/content-types";

    /**
     * Creates the element through OfficePackage.make and appends it as the last child, so callers
     * that need a position other than last use make and insertBefore themselves.
     */
    static Element append(Element parent, String namespace, String name) {
        Element element = OfficePackage.make(parent, namespace, name);
        parent.appendChild(element);
        return element;
    }

    /**
     * Builds a new part with only its root element. Namespace awareness is required because every
     * later lookup matches by namespace and local name.
     */
    private static Document create(String namespace, String name) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        document.appendChild(document.createElementNS(namespace, name));
        return document;
    }

    // ── Microsoft Word layout, paper and tables ──────────────────────────────

    static Element wordBody(OfficePackage.Section section) {return OfficePackage.first(section.document.getDocumentElement(), W, "body");}

    /**
     * Writes the attribute in the W namespace with the "w:" prefix.
     */
    private static void wAttr(Element element, String name, String value) {
        element.setAttributeNS(W, "w:" + name, value);
    }

    /**
     * With create set, an absent sectPr is appended as the last child of the body. Without it, the
     * result may be null, and callers must handle that.
     */
    private static Element wordSection(OfficePackage.Section section, boolean create) {
        Element body = wordBody(section);
        Element sectPr = OfficePackage.first(body, W, "sectPr");
        return sectPr == null && create ? append(body, W, "sectPr") : sectPr;
    }

    /**
     * A missing attribute comes back from getAttribute as an empty string, which fails to parse,
     * so missing, non-numeric and null-element cases all yield the fallback.
     */
    static int integer(Element element, String name, int fallback) {
        try {return element == null ? fallback : Integer.parseInt(element.getAttribute(name));}
        catch (NumberFormatException e) {return fallback;}
    }

    /**
     * Same as integer, but it reads the attribute in the W namespace.
     */
    private static int wInt(Element element, String name, int fallback) {
        try {return element == null ? fallback : Integer.parseInt(element.getAttributeNS(W, name));}
        catch (NumberFormatException e) {return fallback;}
    }

    /**
     * Returns {width, height, left, right, top, bottom} and uses the fixed fallbacks for any value
     * that is absent. Nothing is created, so reading the paper never changes the document.
     */
    static int[] paper(OfficePackage.Section section) {
        Element sectPr = wordSection(section, false);
        Element size = sectPr == null ? null : OfficePackage.first(sectPr, W, "pgSz");
        Element margin = sectPr == null ? null : OfficePackage.first(sectPr, W, "pgMar");
        return new int[]{wInt(size, "w", 11906), wInt(size, "h", 16838),
                wInt(margin, "left", 1440), wInt(margin, "right", 1440),
                wInt(margin, "top", 1440), wInt(margin, "bottom", 1440)};
    }

    /**
     * Page size is written only when both width and height are given. Margins apply one value to
     * all four sides, and null leaves either part untouched.
     */
    static void wordPage(OfficePackage document, OfficePackage.Section section,
                         Integer width, Integer height, Integer margins) {
        if (document.kind != OfficePackage.Kind.WORD)
            throw new IllegalArgumentException("Bukan dokumen Word.");
        Element sectPr = wordSection(section, true);
        Element size = OfficePackage.first(sectPr, W, "pgSz");
        Element margin = OfficePackage.first(sectPr, W, "pgMar");
        // Orientation follows the numbers: width 16838 and height 11906 give landscape, while
        // equal sides give portrait.
        if (width != null && height != null) {
            if (size == null) {
                size = OfficePackage.make(sectPr, W, "pgSz");
                // A new pgSz goes before the first element child that is not a header or footer
                // reference, note setting or type. If none exists, insertBefore with null appends
                // it at the end.
                Set<String> after = new HashSet<>(Arrays.asList("headerReference", "footerReference",
                        "footnotePr", "endnotePr", "type"));
                Node before = sectPr.getFirstChild();
                while (before != null && (!(before instanceof Element)
                        || after.contains(before.getLocalName()))) before = before.getNextSibling();
                sectPr.insertBefore(size, before);
            }
            wAttr(size, "w", width.toString());
            wAttr(size, "h", height.toString());
            wAttr(size, "orient", width > height ? "landscape" : "portrait");
        }
        if (margins != null) {
            if (margin == null) {
                margin = OfficePackage.make(sectPr, W, "pgMar");
                // A new pgMar goes directly after pgSz when one exists. Otherwise it uses the same
                // scan that places pgSz.
                Node before = size == null ? null : size.getNextSibling();
                if (size == null) {
                    Set<String> after = new HashSet<>(Arrays.asList("headerReference", "footerReference",
                            "footnotePr", "endnotePr", "type"));
                    Node child = sectPr.getFirstChild();
                    while (child != null) {
                        if (child instanceof Element value && !after.contains(value.getLocalName()))
                        {before = child; break;}
                        child = child.getNextSibling();
                    }
                }
                sectPr.insertBefore(margin, before);
                // Header, footer and gutter distances are set only when pgMar is created. An
                // existing pgMar keeps its own values and only the four sides change.
                wAttr(margin, "header", "720"); wAttr(margin, "footer", "720");
                wAttr(margin, "gutter", "0");
            }
            for (String side : new String[]{"top", "right", "bottom", "left"})
                wAttr(margin, side, margins.toString());
        }
        document.markDirty(section);
    }

    /**
     * Only four style ids are accepted. Normal skips the lookup, and any other id must appear as a
     * w:style styleId in the part found by relatedByType for styles.
     */
    static void heading(OfficePackage document, OfficePackage.Section section,
                        OfficePackage.Block block, String style) {
        if (document.kind != OfficePackage.Kind.WORD || block.nodes.isEmpty()
                || !Arrays.asList("Normal", "Heading1", "Heading2", "Title").contains(style))
            throw new IllegalArgumentException("Paragraf tidak dapat diberi gaya.");
        try {
            String stylePath = document.relatedByType(section.path, "styles");
            if (!"Normal".equals(style)) {
                boolean found = false;
                if (stylePath != null)
                    for (Element candidate : OfficePackage.desc(document.parse(stylePath), W, "style"))
                        if (style.equals(candidate.getAttributeNS(W, "styleId"))) {found = true; break;}
                if (!found) throw new IllegalArgumentException("Gaya tidak tersedia dalam dokumen ini.");
            }
        } catch (IllegalArgumentException e) {throw e;}
        catch (Exception e) {throw new IllegalArgumentException("Gaya dokumen tidak dapat dibaca.");}
        // The style applies to the paragraph that contains the block's first node.
        Element paragraph = OfficePackage.nearest(block.nodes.get(0), W, "p");
        Element properties = OfficePackage.first(paragraph, W, "pPr");
        // pPr is placed as the paragraph's first child and pStyle as the first child of pPr, so
        // existing run content and other properties keep their order.
        if (properties == null) {
            properties = OfficePackage.make(paragraph, W, "pPr");
            paragraph.insertBefore(properties, paragraph.getFirstChild());
        }
        Element value = OfficePackage.first(properties, W, "pStyle");
        if (value == null) {
            value = OfficePackage.make(properties, W, "pStyle");
            properties.insertBefore(value, properties.getFirstChild());
        }
        wAttr(value, "val", style);
        document.markDirty(section);
    }

    /**
     * Accepts 1 to 12 rows and 1 to 8 columns. Every cell holds one empty text node, and each is
     * added to section.blocks in row-major order so it can be edited later.
     */
    static void wordTable(OfficePackage document, OfficePackage.Section section,
                          int rows, int columns) {
        if (document.kind != OfficePackage.Kind.WORD || rows < 1 || rows > 12 || columns < 1 || columns > 8)
            throw new IllegalArgumentException("Gunakan maksimal 12 baris dan 8 kolom.");
        Element body = wordBody(section);
        Element table = OfficePackage.make(body, W, "tbl");
        Element properties = append(table, W, "tblPr");
        Element tableWidth = append(properties, W, "tblW");
        int[] paper = paper(section);
        // With default paper, printable width is 11906 − 1440 − 1440 = 9026. With 3 columns,
        // cellWidth is 3008 and the table width is 9024. The floors of 1440 and 180 keep widths
        // positive on very narrow pages.
        int printable = Math.max(1440, paper[0] - paper[2] - paper[3]);
        int cellWidth = Math.max(180, printable / columns);
        wAttr(tableWidth, "w", String.valueOf(cellWidth * columns));
        wAttr(tableWidth, "type", "dxa");
        Element borders = append(properties, W, "tblBorders");
        String[] sides = {"top", "left", "bottom", "right", "insideH", "insideV"};
        for (String side : sides) {
            Element border = append(borders, W, side);
            wAttr(border, "val", "single"); wAttr(border, "sz", "6"); wAttr(border, "color", "B0BED0");
        }
        Element grid = append(table, W, "tblGrid");
        for (int column = 0; column < columns; column ++) {
            Element gridColumn = append(grid, W, "gridCol");
            wAttr(gridColumn, "w", String.valueOf(cellWidth));
        }
        for (int row = 0; row < rows; row ++) {
            Element rowElement = append(table, W, "tr");
            for (int column = 0; column < columns; column ++) {
                Element cell = append(rowElement, W, "tc");
                Element cellProperties = append(cell, W, "tcPr");
                Element width = append(cellProperties, W, "tcW");
                wAttr(width, "w", String.valueOf(cellWidth)); wAttr(width, "type", "dxa");
                Element cellTextValue = append(append(append(cell, W, "p"), W, "r"), W, "t");
                OfficePackage.setText(cellTextValue, "");
                section.blocks.add(new OfficePackage.Block(new ArrayList<>(Collections.singletonList(cellTextValue))));
            }
        }
        // The table is placed before sectPr so that sectPr stays last in the body. With no sectPr,
        // insertBefore with null appends the table.
        body.insertBefore(table, OfficePackage.first(body, W, "sectPr"));
        document.markDirty(section);
    }

    // ── Microsoft Excel sheets ───────────────────────────────────────────────

    private static String dir(String path) {return path.substring(0, path.lastIndexOf('/') + 1);}

    /**
     * Takes the lowest free number. If rdcSheet1.xml is taken but rdcSheet2.xml is not, the result
     * ends in rdcSheet2.xml.
     */
    private static String unique(OfficePackage document, String prefix) {
        int index = 1; while (document.entries.containsKey(prefix + index + ".xml")) index ++;
        return prefix + index + ".xml";
    }

    /**
     * Fills gaps in the numbering: with rId1 and rId3 present, the new id is rId2. The id is
     * returned so the caller can store it as r:id.
     */
    private static String addLink(Document relationships, String type, String target) {
        Element root = relationships.getDocumentElement();
        Set<String> used = new HashSet<>();
        for (Element relationship : OfficePackage.children(root, REL, "Relationship"))
            used.add(relationship.getAttribute("Id"));
        int index = 1; while (used.contains("rId" + index)) index ++;
        String id = "rId" + index;
        Element relationship = append(root, REL, "Relationship");
        relationship.setAttribute("Id", id);
        relationship.setAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/" + type);
        relationship.setAttribute("Target", target); return id;
    }

    /**
     * Adds an Override for the part to [Content_Types].xml. It also puts a placeholder entry under
     * the path so that a later unique call sees the name as taken, and hands both DOMs to
     * markPart.
     */
    private static void register(OfficePackage document, String path, Document xml, String type)
            throws Exception {
        Document content = document.parse("[Content_Types].xml");
        Element override = append(content.getDocumentElement(), CONTENT, "Override");
        override.setAttribute("PartName", "/" + path);
        override.setAttribute("ContentType", "application/vnd.openxmlformats-officedocument." + type + "+xml");
        document.entries.put(path, new byte[0]);
        document.markPart(path, xml); document.markPart("[Content_Types].xml", content);
    }

    /**
     * Returns one more than the largest numeric attribute, ignoring values that do not parse. With
     * sheetIds 1, 2 and 5, the result is 6. With no children, it returns base, for example 1 for
     * sheets or 256 for slides.
     */
    private static long nextID(Element parent, String namespace, String child, String attribute, long base) {
        long value = base - 1;
        for (Element element : OfficePackage.children(parent, namespace, child))
            try {value = Math.max(value, Long.parseLong(element.getAttribute(attribute)));}
            catch (NumberFormatException ignored) {}
        // Stops before the id would pass the int range, since ids are stored as decimal text that
        // may be read back as int.
        if (value >= Integer.MAX_VALUE - 1) throw new IllegalArgumentException("ID dokumen mencapai batas.");
        return value + 1;
    }

    /**
     * Rejects new parts once the archive holds more than 2485 entries.
     */
    private static void authorizeAddition(OfficePackage document) {
        if (document.entries.size() > 2485)
            throw new IllegalArgumentException("Arsip dokumen hampir mencapai batas bagian.");
    }

    /**
     * The name is trimmed before the checks. It must be 1 to 31 characters, contain none of \ / :
     * ? * [ ], not begin or end with an apostrophe, and not equal "history" in any case.
     */
    static void addSheet(OfficePackage document, String name) throws Exception {
        String sheetName = name.trim();
        if (document.kind != OfficePackage.Kind.EXCEL || sheetName.isEmpty() || sheetName.length() > 31
                || sheetName.matches(".*[\\\\/:?*\\[\\]].*") || sheetName.startsWith("'")
                || sheetName.endsWith("'") || "history".equalsIgnoreCase(sheetName))
            throw new IllegalArgumentException("Nama sheet tidak valid (maksimal 31 karakter).");
        Element sheets = OfficePackage.first(document.mainDocument.getDocumentElement(), X, "sheets");
        if (sheets == null) throw new IllegalArgumentException("Workbook tidak memiliki daftar sheet.");
        // Adding fails when workbookProtection sets lockStructure to 1 or true.
        Element protection = OfficePackage.first(document.mainDocument.getDocumentElement(), X, "workbookProtection");
        if (protection != null && Arrays.asList("1", "true").contains(protection.getAttribute("lockStructure")))
            throw new IllegalArgumentException("Struktur workbook dikunci.");
        // Duplicate names are compared without regard to case.
        for (Element sheet : OfficePackage.children(sheets, X, "sheet"))
            if (sheetName.equalsIgnoreCase(sheet.getAttribute("name")))
                throw new IllegalArgumentException("Nama sheet sudah ada.");
        // Every check runs before any part is created, so a rejected name leaves the package
        // unchanged.
        authorizeAddition(document);
        long sheetID = nextID(sheets, X, "sheet", "sheetId", 1);
        Document worksheet = create(X, "worksheet");
        append(worksheet.getDocumentElement(), X, "sheetData");
        // The worksheet is placed in a worksheets folder beside the workbook part. For a workbook
        // at xl/workbook.xml, the prefix is xl/worksheets/rdcSheet.
        String path = unique(document, dir(document.workbookPath) + "worksheets/rdcSheet");
        String relationshipPath = OfficePackage.relsOf(document.workbookPath);
        Document relationships = document.parse(relationshipPath);
        register(document, path, worksheet, "spreadsheetml.worksheet");
        // The relationship target is absolute, written with a leading slash.
        String id = addLink(relationships, "worksheet", "/" + path);
        Element sheet = append(sheets, X, "sheet");
        sheet.setAttribute("name", sheetName); sheet.setAttribute("sheetId", String.valueOf(sheetID));
        sheet.setAttributeNS(R_REL, "r:id", id);
        document.markPart(relationshipPath, relationships);
        document.markPart(document.workbookPath, document.mainDocument);
        // The new Section shares the worksheet DOM, so edits made through it change the registered
        // part.
        document.sections.add(new OfficePackage.Section(sheetName, path, worksheet));
    }

    // ── Microsoft PowerPoint slides and drawings ─────────────────────────────

    static void addSlide(OfficePackage document) throws Exception {
        // The presentation must already have an sldIdLst and at least one section. The new slide
        // reuses the layout linked from the first section's relationships, and get(0) fails on an
        // empty list.
        if (document.kind != OfficePackage.Kind.PPT) throw new IllegalArgumentException("Bukan presentasi.");
        authorizeAddition(document);
        Element idList = OfficePackage.first(document.mainDocument.getDocumentElement(), P, "sldIdLst");
        if (idList == null) throw new IllegalArgumentException("Daftar slide tidak didukung.");
        long slideID = nextID(idList, P, "sldId", "id", 256);
        String layout = document.relatedByType(document.sections.get(0).path, "slideLayout");
        if (layout == null) throw new IllegalArgumentException("Master template tidak memiliki layout slide yang kompatibel.");
        // The slide starts with an empty shape tree that holds only its group properties. The
        // group shape takes cNvPr id 1, so inserted shapes number from 2.
        Document slide = create(P, "p:sld");
        Element root = slide.getDocumentElement();
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:a", A);
        Element tree = append(append(root, P, "cSld"), P, "spTree");
        Element group = append(tree, P, "nvGrpSpPr");
        Element groupProperties = append(group, P, "cNvPr");
        groupProperties.setAttribute("id", "1"); groupProperties.setAttribute("name", "");
        append(group, P, "cNvGrpSpPr"); append(group, P, "nvPr");
        append(tree, P, "grpSpPr");
        // workbookPath serves here as the path of the main presentation part, and the slide is
        // placed in a slides folder beside it.
        String path = unique(document, dir(document.workbookPath) + "slides/rdcSlide");
        String presentationRelationships = OfficePackage.relsOf(document.workbookPath);
        String slideRelationships = OfficePackage.relsOf(path);
        Document presentationLinks = document.parse(presentationRelationships);
        Document slideLinks = create(REL, "Relationships");
        addLink(slideLinks, "slideLayout", "/" + layout);
        register(document, path, slide, "presentationml.slide");
        // The slide's own .rels part gets a placeholder entry and its DOM, in the same way
        // register handles the slide.
        document.entries.put(slideRelationships, new byte[0]);
        document.markPart(slideRelationships, slideLinks);
        String id = addLink(presentationLinks, "slide", "/" + path);
        Element reference = append(idList, P, "sldId");
        reference.setAttribute("id", String.valueOf(slideID)); reference.setAttributeNS(R_REL, "r:id", id);
        document.markPart(presentationRelationships, presentationLinks);
        document.markPart(document.workbookPath, document.mainDocument);
        // The title counts sections before the append, so a deck with four sections names the new
        // one "Slide 5".
        document.sections.add(new OfficePackage.Section("Slide " + (document.sections.size() + 1), path, slide));
    }

    /**
     * Reads sldSz, or the fixed defaults when it is absent, and clamps each side to at least 1 so
     * the proportional sizes below never come from zero.
     */
    static int[] slideSize(OfficePackage document) {
        Element size = OfficePackage.first(document.mainDocument.getDocumentElement(), P, "sldSz");
        return new int[]{Math.max(1, integer(size, "cx", 9144000)), Math.max(1, integer(size, "cy", 5143500))};
    }

    static Element slideTree(OfficePackage.Section section) {
        Element common = OfficePackage.first(section.document.getDocumentElement(), P, "cSld");
        return common == null ? null : OfficePackage.first(common, P, "spTree");
    }

    /**
     * The new cNvPr id is one above the largest in the tree, starting from 1. Text boxes also get
     * a run whose text node is added to section.blocks. Rectangles and ellipses get a fixed solid
     * fill and no text.
     */
    static void slideInsert(OfficePackage document, OfficePackage.Section section,
                            String type, String text) {
        Element tree = slideTree(section);
        if (document.kind != OfficePackage.Kind.PPT || tree == null
                || !Arrays.asList("text", "rect", "ellipse").contains(type))
            throw new IllegalArgumentException("Objek slide tidak dapat ditambahkan.");
        long id = 1;
        for (Element element : OfficePackage.desc(tree, P, "cNvPr"))
            id = Math.max(id, integer(element, "id", 1));
        if (id >= Integer.MAX_VALUE - 1)
            throw new IllegalArgumentException("Batas ID objek slide tercapai.");
        Element shape = OfficePackage.make(tree, P, "sp");
        Element nvSpPr = append(shape, P, "nvSpPr");
        Element properties = append(nvSpPr, P, "cNvPr");
        properties.setAttribute("id", String.valueOf(id + 1));
        properties.setAttribute("name", (type.equals("text") ? "RDC Text " : "RDC Shape ") + (id + 1));
        Element nonVisual = append(nvSpPr, P, "cNvSpPr");
        if (type.equals("text")) nonVisual.setAttribute("txBox", "1");
        append(nvSpPr, P, "nvPr");
        Element drawing = append(shape, P, "spPr");
        int[] size = slideSize(document);
        // Shift each new object a little so consecutive inserts do not overlap exactly
        int offset = (int) ((id % 5) * size[0] * 0.035);
        // Text boxes span 0.63 × 0.22 of the slide, and shapes span 0.27 × 0.30, all starting near
        // 10% from the left and 15% from the top.
        transform(drawing, (int)(size[0] * 0.1) + offset, (int)(size[1] * 0.15) + offset,
                (int)(size[0] * (type.equals("text") ? 0.63 : 0.27)),
                (int)(size[1] * (type.equals("text") ? 0.22 : 0.30)));
        Element geometry = append(drawing, A, "prstGeom");
        geometry.setAttribute("prst", type.equals("text") ? "rect" : type);
        append(geometry, A, "avLst"); if (!type.equals("text")) color(drawing, "2255EE");
        if (type.equals("text")) {
            Element textBody = append(shape, P, "txBody"); append(textBody, A, "bodyPr");
            append(textBody, A, "lstStyle");
            Element paragraph = append(textBody, A, "p");
            Element run = append(paragraph, A, "r");
            // The sz value 2700 is in hundredths of a point, the same unit slideFormat writes.
            append(run, A, "rPr").setAttribute("sz", "2700");
            Element textElement = append(run, A, "t"); OfficePackage.setText(textElement, text);
            section.blocks.add(new OfficePackage.Block(new ArrayList<>(Collections.singletonList(textElement))));
        }
        Element extension = OfficePackage.first(tree, P, "extLst");
        // The shape goes before the tree's extLst so that the extension list stays last. Without
        // one, it is appended.
        tree.insertBefore(shape, extension); document.markDirty(section);
    }

    /**
     * Reuses existing xfrm, off and ext elements, or creates them in the order xfrm first in spPr,
     * off first in xfrm, ext after it. Only the four numbers change.
     */
    private static Element transform(Element drawing, int x, int y, int width, int height) {
        Element transform = OfficePackage.first(drawing, A, "xfrm");
        if (transform == null) {
            transform = OfficePackage.make(drawing, A, "xfrm");
            drawing.insertBefore(transform, drawing.getFirstChild());
        }
        Element offset = OfficePackage.first(transform, A, "off");
        Element extent = OfficePackage.first(transform, A, "ext");
        if (offset == null) {
            offset = OfficePackage.make(transform, A, "off");
            transform.insertBefore(offset, transform.getFirstChild());
        }
        if (extent == null) extent = append(transform, A, "ext");
        offset.setAttribute("x", String.valueOf(x)); offset.setAttribute("y", String.valueOf(y));
        extent.setAttribute("cx", String.valueOf(width));
        extent.setAttribute("cy", String.valueOf(height)); return transform;
    }

    /**
     * Removes every existing fill of the six listed kinds, then adds one solidFill holding an
     * srgbClr.
     */
    private static void color(Element parent, String hex) {
        for (String name : new String[]{"noFill", "solidFill", "gradFill", "blipFill", "pattFill", "grpFill"})
            for (Element value : OfficePackage.children(parent, A, name)) parent.removeChild(value);
        Element fill = OfficePackage.make(parent, A, "solidFill");
        // The fill goes before the first element that the schema orders after it
        Node anchor = parent.getFirstChild();
        // The scan stops at the first listed element. Inside rPr, ln is skipped because the fill
        // follows it there, while in shape and background properties the fill goes before ln. With
        // no match, the fill is appended.
        while (anchor != null && (!(anchor instanceof Element value) || (("ln".equals(value.getLocalName())
                && "rPr".equals(parent.getLocalName()))
                || !Arrays.asList("effectLst", "effectDag", "scene3d", "sp3d", "extLst",
                "highlight", "uLnTx", "uLn", "uFillTx", "uFill", "latin",
                "ea", "cs", "sym", "hlinkClick", "hlinkMouseOver", "rtl", "ln")
                .contains(value.getLocalName()))))
            anchor = anchor.getNextSibling();
        parent.insertBefore(fill, anchor);
        append(fill, A, "srgbClr").setAttribute("val", hex);
    }

    /**
     * The shape must belong to this section's slide DOM, and the width and height must be
     * positive. The x and y values are not range-checked.
     */
    static void slideMove(OfficePackage document, OfficePackage.Section section, Element shape,
                          int x, int y, int width, int height) {
        if (shape.getOwnerDocument() != section.document || width <= 0 || height <= 0)
            throw new IllegalArgumentException("Objek slide tidak valid.");
        Element drawing = OfficePackage.first(shape, P, "spPr");
        if (drawing == null) {
            drawing = OfficePackage.make(shape, P, "spPr");
            // A missing spPr goes before txBody, or is appended when the shape has no text body.
            shape.insertBefore(drawing, OfficePackage.first(shape, P, "txBody"));
        }
        transform(drawing, x, y, width, height); document.markDirty(section);
    }

    static void slideFormat(OfficePackage document, OfficePackage.Section section,
                            OfficePackage.Block block, int end, Integer points,
                            Boolean bold, String hex) {
        // The parent of the node at index end is taken as the run, so the formatting applies to
        // that one run only.
        Element run = (Element) block.nodes.get(end).getParentNode();
        Element properties = OfficePackage.first(run, A, "rPr");
        if (properties == null) {
            properties = OfficePackage.make(run, A, "rPr");
            run.insertBefore(properties, run.getFirstChild());
        }
        // Points convert to hundredths: 14 becomes sz 1400.
        if (points != null) properties.setAttribute("sz", String.valueOf(points * 100));
        if (bold != null) properties.setAttribute("b", bold ? "1" : "0");
        // The colour must be six uppercase hex digits. A lowercase or malformed value leaves the
        // colour unchanged without an error.
        if (hex != null && hex.matches("[0-9A-F]{6}")) color(properties, hex);
        document.markDirty(section);
    }

    /**
     * Only a direct child of the shape tree can be deleted. Blocks whose first node lies inside
     * that shape are dropped first, so section.blocks keeps no nodes from the removed shape.
     */
    static void slideDelete(OfficePackage document, OfficePackage.Section section, Element shape) {
        Element tree = slideTree(section);
        if (shape == null || shape.getParentNode() != tree)
            throw new IllegalArgumentException("Objek tidak dapat dihapus.");
        section.blocks.removeIf(block -> !block.nodes.isEmpty()
                && OfficePackage.nearest(block.nodes.get(0), P, "sp") == shape);
        tree.removeChild(shape); document.markDirty(section);
    }

    /**
     * Any existing transition is removed. An empty type leaves none, and any other type becomes a
     * child element with medium speed and advance on click.
     */
    static void slideTransition(OfficePackage document, OfficePackage.Section section, String type) {
        Element root = section.document.getDocumentElement();
        Element previous = OfficePackage.first(root, P, "transition");
        if (previous != null) root.removeChild(previous);
        if (!type.isEmpty()) {
            Element transition = OfficePackage.make(root, P, "transition");
            Element timing = OfficePackage.first(root, P, "timing");
            // The transition goes before timing, or before extLst when there is no timing, or at
            // the end when both are absent.
            root.insertBefore(transition, timing == null
                    ? OfficePackage.first(root, P, "extLst") : timing);
            transition.setAttribute("spd", "med"); transition.setAttribute("advClick", "1");
            Element effect = append(transition, P, type);
            // Only push gets a direction, here from the left.
            if (type.equals("push")) effect.setAttribute("dir", "l");
        }
        document.markDirty(section);
    }

    /**
     * Recognises only fade and push, and returns an empty string when there is no transition or
     * its effect is another kind.
     */
    static String transition(OfficePackage.Section section) {
        Element transition = OfficePackage.first(section.document.getDocumentElement(), P, "transition");
        if (transition != null)
            for (String type : new String[]{"fade", "push"})
                if (OfficePackage.first(transition, P, type) != null) return type;
        return "";
    }

    /**
     * Unlike slideFormat, an invalid colour here throws instead of being ignored.
     */
    static void slideBackground(OfficePackage document, OfficePackage.Section section, String hex) {
        if (!hex.matches("[0-9A-F]{6}"))
            throw new IllegalArgumentException("Warna slide tidak valid.");
        Element common = OfficePackage.first(section.document.getDocumentElement(), P, "cSld");
        Element previous = OfficePackage.first(common, P, "bg");
        Element background = OfficePackage.make(common, P, "bg");
        // A new bg becomes the first child of cSld, while an existing one is swapped in place so
        // the order of cSld's children is kept.
        if (previous == null) common.insertBefore(background, common.getFirstChild());
        else common.replaceChild(background, previous);
        color(append(background, P, "bgPr"), hex);
        document.markDirty(section);
    }

}
