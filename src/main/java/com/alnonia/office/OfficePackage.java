/*
 * Reads an OOXML zip into memory, keeps every entry's bytes, and parses the parts it needs into
 * namespace-aware DOMs cached by path. open checks the file header and reads entries within count
 * and size limits; load then follows the package relationships to the main part and builds
 * Sections: the document body's paragraphs, each worksheet's cells by address, or each slide's
 * shape text. The change methods edit those DOM elements and record the part through markPart.
 * write zips every entry back, serializing marked parts from their DOM and copying the others'
 * original bytes, after first refreshing cached formula results through LocalFormula when a value
 * changed.
 */
package com.alnonia.office;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * An OOXML package (.docx, .xlsx, .pptx) held in memory: every zip entry as bytes, the parts that
 * were read as DOMs, and the sections (the Word body, the worksheets or the slides) the editors
 * work on. Changed parts are marked and serialized again on write.
 */
final class OfficePackage {
    enum Kind { WORD("Word"), EXCEL("Excel"), PPT("PowerPoint"); final String label; Kind(String label) { this.label = label; } }

    /** The Word body, one worksheet or one slide; equal only to itself. */
    static final class Section {
        /**
         * path is the part's zip entry and document its cached DOM, the same object that write
         * serializes once the section is marked.
         */
        final String label, path; final Document document;
        /**
         * cells is filled only for worksheets, keyed by upper-case address in load order with
         * added cells at the end; blocks is filled only for the document body and for slides.
         */
        final Map<String, Element> cells = new LinkedHashMap<>(); final List<Block> blocks = new ArrayList<>();
        Section(String label, String path, Document document) { this.label = label; this.path = path; this.document = document; }
    }

    /** One paragraph: its text elements in document order. */
    static final class Block {
        final List<Element> nodes;
        Block(List<Element> nodes) { this.nodes = nodes; }
        /**
         * The text of all its nodes joined with no separator.
         */
        String preview() {
            StringBuilder text = new StringBuilder();
            for (Element node : nodes) text.append(node.getTextContent());
            return text.toString();
        }
    }

    /** path is the zip entry the target names, or null for an external target. */
    static final class Relationship { String type, path; }

    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
            S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
            P = "http://schemas.openxmlformats.org/presentationml/2006/main",
            A = "http://schemas.openxmlformats.org/drawingml/2006/main",
            R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships",
            REL = "http://schemas.openxmlformats.org/package/2006/relationships",
            MC = "http://schemas.openxmlformats.org/markup-compatibility/2006",
            XML = "http://www.w3.org/XML/1998/namespace";
    /**
     * Limits applied in open: at most 2500 file entries, 64 MiB per entry and 200 MiB in total,
     * all counted in uncompressed bytes.
     */
    private static final int MAX_ENTRIES = 2500, MAX_PART = 64 << 20, MAX_TOTAL = 200 << 20;

    /**
     * Stays null until load recognizes the main part's root element.
     */
    Kind kind;
    final List<Section> sections = new ArrayList<>();
    /**
     * Every file entry's bytes by zip name in archive order; write keeps this order except that it
     * moves [Content_Types].xml to the front.
     */
    final Map<String, byte[]> entries = new LinkedHashMap<>();
    Document mainDocument, styleDocument;
    String workbookPath, stylePath;
    /**
     * DOM cache by entry name: parse fills it, and markPart puts new or replacement documents into
     * it.
     */
    private final Map<String, Document> parsed = new HashMap<>();
    /**
     * Entries that write serializes from their DOM instead of copying their bytes.
     */
    private final Set<String> marked = new HashSet<>();
    /**
     * The si items of the shared-string part in index order; a cell of type s stores a position in
     * this list.
     */
    private final List<Element> sharedStrings = new ArrayList<>();
    private boolean changed;

    // ── Opening ──────────────────────────────────────────────────────────────

    static OfficePackage open(InputStream in) throws IOException {
        // Buffered so the first four bytes can be peeked with mark and reset before the zip reader
        // sees them.
        BufferedInputStream input = new BufferedInputStream(in);
        byte[] bytes = new byte[4];
        input.mark(4);
        // ISO_8859_1 turns each byte into one char, so the header compares byte for byte; an empty
        // stream makes read return -1, which max turns into an empty head.
        String head = new String(bytes, 0, Math.max(0, input.read(bytes)), StandardCharsets.ISO_8859_1);
        input.reset();
        // An encrypted package, like a .doc/.xls/.ppt, is an OLE compound file.
        if (head.equals("\u00D0\u00CF\u0011\u00E0"))
            throw new IOException("File ini dilindungi kata sandi atau memakai format Office lama. Simpan ulang sebagai .docx, .xlsx atau .pptx tanpa kata sandi.");
        // A zip archive begins with PK; anything else is refused before unzipping.
        if (!head.startsWith("PK")) throw new IOException("File ini bukan dokumen Office (.docx, .xlsx, .pptx) yang valid.");
        OfficePackage book = new OfficePackage();
        try {
            ZipInputStream zip = new ZipInputStream(input);
            long total = 0;
            // Only file entries count toward the limits. The total is checked after each entry is
            // read in full, while read stops a single entry on its own once it passes MAX_PART.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                if (book.entries.size() >= MAX_ENTRIES) throw new IOException("File ini memiliki terlalu banyak bagian.");
                byte[] data = read(zip);
                if ((total += data.length) > MAX_TOTAL) throw new IOException("File terlalu besar untuk dibuka.");
                // A repeated entry name keeps only the later bytes and does not add to the entry
                // count.
                book.entries.put(entry.getName(), data);
            }
        } catch (ZipException | EOFException broken) {
            // A malformed archive and one cut short end in the same message.
            throw new IOException("File Office rusak atau tidak lengkap.");
        }
        try {
            book.load();
        } catch (IOException refused) {
            // Messages thrown by load are meant for the user and pass through unchanged; any other
            // exception, for example from the XML parser, is wrapped under one general message.
            throw refused;
        } catch (Exception unreadable) {
            throw new IOException("Isi dokumen tidak dapat dibaca.", unreadable);
        }
        return book;
    }

    /** InputStream.readNBytes is missing before Android 13, hence the loop. */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        // ZipInputStream returns -1 at the end of the current entry, so the loop reads one entry;
        // the size is checked after each chunk, so at most one buffer beyond MAX_PART is held
        // before it throws.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_PART) throw new IOException("Bagian file terlalu besar untuk dibuka.");
        }
        return out.toByteArray();
    }

    private void load() throws Exception {
        // relsOf("") gives _rels/.rels, the package's root relationships, which name the main
        // part.
        workbookPath = relatedByType("", "officeDocument");
        if (workbookPath == null || !entries.containsKey(workbookPath)) throw new IOException("Bagian utama dokumen tidak ditemukan.");
        mainDocument = parse(workbookPath);
        Element root = mainDocument.getDocumentElement();
        // The kind comes from the main part's root element, not from the file name.
        kind = is(root, W, "document") ? Kind.WORD : is(root, S, "workbook") ? Kind.EXCEL : is(root, P, "presentation") ? Kind.PPT : null;
        if (kind == null) throw new IOException("Jenis dokumen ini belum didukung.");
        if (kind == Kind.WORD) loadWord(root);
        else if (kind == Kind.EXCEL) loadWorkbook(root);
        else loadSlides(root);
        // A body-less document, or a workbook or presentation whose lists yield no sections, such
        // as one with only chart sheets, is refused here.
        if (sections.isEmpty()) throw new IOException("Dokumen ini tidak memiliki isi yang bisa ditampilkan.");
    }

    private void loadWord(Element root) {
        Element body = first(root, W, "body");
        if (body == null) return;
        Section section = new Section("Dokumen", workbookPath, mainDocument);
        for (Element paragraph : desc(body, W, "p")) {
            // Paragraphs inside mc:Fallback alternative content are skipped.
            if (nearest(paragraph, MC, "Fallback") != null) continue;
            List<Element> nodes = new ArrayList<>();
            // A w:t belongs to this block only if its parent is a w:r and its nearest enclosing
            // w:p is this paragraph, so text in a paragraph nested inside this one stays with that
            // inner paragraph.
            for (Element text : desc(paragraph, W, "t"))
                if (is((Element) text.getParentNode(), W, "r") && nearest(text, W, "p") == paragraph) nodes.add(text);
            // A paragraph without text still gets a Block, so block indexes follow the order of
            // the paragraphs.
            section.blocks.add(new Block(nodes));
        }
        sections.add(section);
    }

    private void loadWorkbook(Element root) throws Exception {
        stylePath = relatedByType(workbookPath, "styles");
        if (stylePath != null) styleDocument = parse(stylePath);
        String strings = relatedByType(workbookPath, "sharedStrings");
        // Shared strings are only read into sharedStrings; the part is never marked, and edited
        // text cells are written as inline strings instead.
        if (strings != null) sharedStrings.addAll(children(parse(strings).getDocumentElement(), S, "si"));
        Map<String, Relationship> links = relationships(workbookPath);
        for (Element sheet : children(first(root, S, "sheets"), S, "sheet")) {
            // The sheet's r:id picks its relationship, whose path is the worksheet part.
            Relationship link = links.get(sheet.getAttributeNS(R, "id"));
            if (!link.type.endsWith("/worksheet")) continue; // chart sheets have no cells
            Section section = new Section(sheet.getAttribute("name"), link.path, parse(link.path));
            int rowNumber = 0;
            for (Element row : children(first(section.document.getDocumentElement(), S, "sheetData"), S, "row")) {
                // A row without r takes the previous row's number plus one, so rows r="3", none,
                // none become 3, 4, 5. The number is written back so every row carries r, which
                // ensureCell parses.
                rowNumber = row.hasAttribute("r") ? Integer.parseInt(row.getAttribute("r")) : rowNumber + 1;
                row.setAttribute("r", String.valueOf(rowNumber));
                int column = 0;
                for (Element cell : children(row, S, "c")) {
                    String written = cell.getAttribute("r");
                    // A cell without r lands one column right of the previous cell, starting at A;
                    // otherwise the column comes from its written address. The row part of that
                    // address is replaced by the row's number and the letters are upper-cased, so
                    // b7 inside row 5 is stored as B5.
                    column = written.isEmpty() ? column + 1 : position(written.toUpperCase(Locale.ROOT))[1];
                    String address = address(rowNumber, column);
                    cell.setAttribute("r", address);
                    section.cells.put(address, cell);
                }
            }
            sections.add(section);
        }
    }

    private void loadSlides(Element root) throws Exception {
        Map<String, Relationship> links = relationships(workbookPath);
        for (Element id : children(first(root, P, "sldIdLst"), P, "sldId")) {
            String path = links.get(id.getAttributeNS(R, "id")).path;
            // Slides are numbered from 1 in sldIdLst order.
            Section section = new Section("Slide " + (sections.size() + 1), path, parse(path));
            for (Element paragraph : desc(section.document, A, "p")) {
                // Only paragraphs whose parent is p:txBody are kept, and not those inside
                // mc:Fallback; paragraphs under any other parent are skipped.
                if (!is((Element) paragraph.getParentNode(), P, "txBody") || nearest(paragraph, MC, "Fallback") != null) continue;
                List<Element> nodes = new ArrayList<>();
                // Only a:r and a:fld children that hold an a:t contribute, in order; line breaks
                // and other children of the paragraph are passed over.
                for (Node run = paragraph.getFirstChild(); run != null; run = run.getNextSibling())
                    if (run instanceof Element item && (is(item, A, "r") || is(item, A, "fld")) && first(item, A, "t") != null) nodes.add(first(item, A, "t"));
                section.blocks.add(new Block(nodes));
            }
            sections.add(section);
        }
    }

    /**
     * Compares namespace URI and local name, so any prefix matches; a null element never matches.
     */
    private static boolean is(Element element, String ns, String local) {
        return element != null && ns.equals(element.getNamespaceURI()) && local.equals(element.getLocalName());
    }

    // ── Parts and relationships ──────────────────────────────────────────────

    /** The part as a namespace-aware DOM, the same instance on every call; no DTDs or entities. */
    Document parse(String path) throws Exception {
        // Cached, so later calls and write see every edit made to the returned DOM.
        Document known = parsed.get(path);
        if (known != null) return known;
        byte[] data = entries.get(path);
        if (data == null) throw new IOException("Bagian dokumen tidak ditemukan.");
        // OOXML parts never carry a DTD. Android's parser takes no feature to refuse one, so the bytes are checked.
        if (new String(data, StandardCharsets.ISO_8859_1).contains("<!DOCTYPE")) throw new IOException("Dokumen memuat DTD yang tidak diizinkan.");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        parsed.put(path, document);
        return document;
    }

    /** path is written from xml at save time; a new path gets an (empty) entry. */
    void markPart(String path, Document xml) {
        // Replaces any cached DOM for the path, so write serializes xml even if a different
        // document was parsed for it earlier.
        parsed.put(path, xml);
        marked.add(path);
        // An empty placeholder entry gives a new part its place in write's list; the bytes are
        // never written, because the part is marked.
        entries.putIfAbsent(path, new byte[0]);
    }

    /** Leaves changed() alone: formats keep cached results, and value edits set it themselves. */
    void markDirty(Section section) { markPart(section.path, section.document); }

    /** True once a cell value or a cell's place changed, so cached formula results are stale. */
    boolean changed() { return changed; }

    /**
     * Sets the flag that makes write refresh cached formula results with LocalFormula before
     * zipping.
     */
    void formulaInputsChanged() { changed = true; }

    /**
     * xl/workbook.xml gives xl/_rels/workbook.xml.rels, and the empty path gives _rels/.rels.
     */
    static String relsOf(String part) {
        int slash = part.lastIndexOf('/');
        return part.substring(0, slash + 1) + "_rels/" + part.substring(slash + 1) + ".rels";
    }

    /**
     * Relationships of src keyed by Id in file order, with targets resolved against src's folder;
     * a part without a rels entry has none.
     */
    Map<String, Relationship> relationships(String src) throws Exception {
        Map<String, Relationship> links = new LinkedHashMap<>();
        String rels = relsOf(src);
        if (!entries.containsKey(rels)) return links;
        String base = src.substring(0, src.lastIndexOf('/') + 1);
        for (Element item : children(parse(rels).getDocumentElement(), REL, "Relationship")) {
            Relationship link = new Relationship();
            link.type = item.getAttribute("Type");
            // External targets get a null path, which relatedByType skips.
            link.path = "External".equals(item.getAttribute("TargetMode")) ? null : resolve(base, item.getAttribute("Target"));
            links.put(item.getAttribute("Id"), link);
        }
        return links;
    }

    /**
     * Returns the first internal relationship whose Type ends with a slash plus type, so styles
     * does not match a type ending in stylesWithEffects.
     */
    String relatedByType(String src, String type) throws Exception {
        for (Relationship link : relationships(src).values())
            if (link.path != null && link.type.endsWith("/" + type)) return link.path;
        return null;
    }

    /** A target relative to base ("../x.xml") or absolute ("/ppt/x.xml"), without a leading "/". */
    private static String resolve(String base, String target) {
        ArrayDeque<String> parts = new ArrayDeque<>();
        // An absolute target ignores base. With base ppt/slides/, target ../media/a.png gives
        // ppt/media/a.png, and /ppt/x.xml gives ppt/x.xml; a .. at the top is dropped instead of
        // failing.
        for (String part : ((target.startsWith("/") ? "" : base) + target).split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) parts.pollLast(); else parts.addLast(part);
        }
        return String.join("/", parts);
    }

    /** Drops the calculation chain (part, relationship, content type) so Excel rebuilds it. */
    void invalidateCalcChain() {
        try {
            // The chain is removed in three places, its entry, its relationship in the workbook's
            // rels and its Override in the content types, so none of them is left naming a missing
            // part.
            String chain = relatedByType(workbookPath, "calcChain");
            if (chain == null) return;
            entries.remove(chain);
            Document links = parse(relsOf(workbookPath));
            // children returns a separate list, so removing nodes while looping over it skips
            // none.
            for (Element link : children(links.getDocumentElement(), REL, "Relationship"))
                if (link.getAttribute("Type").endsWith("/calcChain")) link.getParentNode().removeChild(link);
            markPart(relsOf(workbookPath), links);
            Document types = parse("[Content_Types].xml");
            for (Element override : children(types.getDocumentElement(), "http://schemas.openxmlformats.org/package/2006/content-types", "Override"))
                if (override.getAttribute("PartName").equalsIgnoreCase("/" + chain)) override.getParentNode().removeChild(override);
            markPart("[Content_Types].xml", types);
        } catch (Exception ignored) {
            // A chain that cannot be read is left as it is; Excel checks it on load.
        }
    }

    // ── Writing ──────────────────────────────────────────────────────────────

    /** Zips the package back: [Content_Types].xml first, marked parts from their DOM. */
    void write(OutputStream out) throws IOException {
        // Cached results are refreshed only after a value change; each section for which
        // updateCachedResults returns true is marked so its DOM is written.
        if (changed)
            for (Section sheet : sections) if (new LocalFormula(this, sheet).updateCachedResults()) markDirty(sheet);
        ZipOutputStream zip = new ZipOutputStream(out);
        List<String> names = new ArrayList<>(entries.keySet());
        // remove returns false when there is no content-types entry, and the order is then left as
        // it is.
        if (names.remove("[Content_Types].xml")) names.add(0, "[Content_Types].xml");
        for (String name : names) {
            zip.putNextEntry(new ZipEntry(name));
            // Unmarked entries get their original bytes even if their DOM was parsed, so edits to
            // a DOM that was never marked are not saved.
            if (!marked.contains(name)) zip.write(entries.get(name));
            else {
                // Each marked part gets a new UTF-8 declaration; whatever declaration the source
                // part had is not carried over.
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
                // Starts from an empty scope, so the root declares every namespace it uses.
                element(xml, parsed.get(name).getDocumentElement(), new HashMap<>());
                zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            }
            zip.closeEntry();
        }
        zip.finish();
    }

    /** The element with its own xmlns attributes, plus a declaration for each namespace its name or attributes use unbound. */
    private static void element(StringBuilder out, Element element, Map<String, String> inherited) {
        // A copy, so prefixes declared here reach only this element's descendants and not its
        // siblings.
        Map<String, String> scope = new HashMap<>(inherited);
        StringBuilder declarations = new StringBuilder(), attributes = new StringBuilder();
        NamedNodeMap list = element.getAttributes();
        for (int i = 0; i < list.getLength(); i++) {
            String name = list.item(i).getNodeName();
            // Existing xmlns and xmlns:prefix attributes are emitted first and recorded in scope;
            // substring(6) drops the six characters of xmlns: to leave the prefix.
            if (name.startsWith("xmlns")) declare(declarations, scope, name.equals("xmlns") ? "" : name.substring(6), list.item(i).getNodeValue());
        }
        String prefix = element.getPrefix() == null ? "" : element.getPrefix(), uri = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
        // An element whose prefix is unbound, or bound to another URI, gets its own declaration; a
        // w:p built by make in a part that never declared w gains xmlns:w here.
        if (!uri.equals(scope.getOrDefault(prefix, ""))) declare(declarations, scope, prefix, uri);
        for (int i = 0; i < list.getLength(); i++) {
            Attr attr = (Attr) list.item(i);
            String ns = attr.getNamespaceURI();
            // Namespace declarations were written above and are not repeated among the attributes.
            if (attr.getName().startsWith("xmlns")) continue;
            // xml: attributes such as xml:space need no declaration, because the xml prefix is
            // bound by definition; other namespaced attributes get one when their prefix is not
            // yet bound to their URI.
            if (ns != null && !XML.equals(ns) && !ns.equals(scope.get(attr.getPrefix()))) declare(declarations, scope, attr.getPrefix(), ns);
            attributes.append(' ').append(attr.getName()).append("=\"");
            escape(attributes, attr.getValue(), true);
            attributes.append('"');
        }
        out.append('<').append(element.getTagName()).append(declarations).append(attributes);
        // An element with no child nodes at all, not even empty text, is written self-closed.
        if (!element.hasChildNodes()) { out.append("/>"); return; }
        out.append('>');
        // Only elements and text are written, so comments and processing instructions are dropped;
        // a CDATA section is a DOM Text and comes out escaped as plain text.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element child) element(out, child, scope);
            else if (node instanceof Text text) escape(out, text.getData(), false);
        out.append("</").append(element.getTagName()).append('>');
    }

    private static void declare(StringBuilder declarations, Map<String, String> scope, String prefix, String uri) {
        // Declaring also binds the prefix in scope, so later attributes and children reuse it
        // instead of declaring it again.
        scope.put(prefix, uri);
        declarations.append(prefix.isEmpty() ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
        escape(declarations, uri, true);
        declarations.append('"');
    }

    /**
     * In attributes, quotes, tabs and line breaks become references so attribute-value
     * normalization cannot turn them into spaces; in text only &, <, > and carriage returns are
     * escaped, the last so line-end handling keeps it.
     */
    private static void escape(StringBuilder out, String text, boolean attribute) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append(attribute ? ">" : "&gt;");
                case '"' -> out.append(attribute ? "&quot;" : "\"");
                case '\r' -> out.append("&#13;");
                case '\n' -> out.append(attribute ? "&#10;" : "\n");
                case '\t' -> out.append(attribute ? "&#9;" : "\t");
                default -> out.append(c);
            }
        }
    }

    // ── DOM helpers ──────────────────────────────────────────────────────────

    /** The first direct child element with that name, or null (also for a null parent). */
    static Element first(Element parent, String ns, String local) {
        if (parent == null) return null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element element && is(element, ns, local)) return element;
        return null;
    }

    /**
     * All direct children with that name in order, or an empty list for a null parent; the list is
     * separate from the DOM, so callers may remove the elements while iterating it.
     */
    static List<Element> children(Element parent, String ns, String local) {
        List<Element> found = new ArrayList<>();
        if (parent == null) return found;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element element && is(element, ns, local)) found.add(element);
        return found;
    }

    /**
     * All descendants with that name in document order, not counting root itself, copied out of
     * the live NodeList so later DOM changes do not shift it.
     */
    static List<Element> desc(Node root, String ns, String local) {
        List<Element> found = new ArrayList<>();
        NodeList list = root instanceof Document document ? document.getElementsByTagNameNS(ns, local)
                : ((Element) root).getElementsByTagNameNS(ns, local);
        for (int i = 0; i < list.getLength(); i++) found.add((Element) list.item(i));
        return found;
    }

    /** A detached element named with the prefix in scope at ctx, or the default or conventional one. */
    static Element make(Node ctx, String ns, String local) {
        Document owner = ctx instanceof Document document ? document : ctx.getOwnerDocument();
        // Reuses the prefix already bound to ns at ctx. If none is bound and ns is not the default
        // namespace there, the conventional prefix is used for the W, A, P or R namespace, and
        // other namespaces get no prefix. In a worksheet whose default namespace is S, make(cell,
        // S, "f") gives an unprefixed f.
        String prefix = ctx.lookupPrefix(ns);
        if (prefix == null && !ctx.isDefaultNamespace(ns)) prefix = switch (ns) { case W -> "w"; case A -> "a"; case P -> "p"; case R -> "r"; default -> null; };
        return owner.createElementNS(ns, prefix == null ? local : prefix + ":" + local);
    }

    /**
     * The closest element with that name, checking start itself first and then its ancestors, or
     * null.
     */
    static Element nearest(Node start, String ns, String local) {
        for (Node node = start; node != null; node = node.getParentNode())
            if (node instanceof Element element && is(element, ns, local)) return element;
        return null;
    }

    /** Sets the text, cleaned for XML; Word and sheet text keep their spaces. */
    static void setText(Element t, String text) {
        t.setTextContent(validText(text));
        // xml:space=preserve keeps leading and trailing spaces in document and sheet text;
        // DrawingML text is left without it.
        if (W.equals(t.getNamespaceURI()) || S.equals(t.getNamespaceURI())) t.setAttributeNS(XML, "xml:space", "preserve");
    }

    /** Drops what XML 1.0 cannot hold: control characters, U+FFFE/U+FFFF and lone surrogates. */
    static String validText(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            // Tab, line feed and carriage return are kept. A surrogate pair arrives as one code
            // point of 0x10000 or more and is kept, while a lone surrogate falls between the two
            // lower ranges and is dropped.
            if (c == 9 || c == 10 || c == 13 || c >= 0x20 && c <= 0xD7FF || c >= 0xE000 && c <= 0xFFFD || c >= 0x10000) out.appendCodePoint(c);
        }
        return out.toString();
    }

    // ── Cells ────────────────────────────────────────────────────────────────

    /** {row, column}, 1-based, from an address such as "AB12"; columns are bijective base 26. */
    static int[] position(String address) {
        // At most three letters are read as the column, each adding the next base-26 digit: for
        // AB12, A gives 1, then 1*26+2 = 28, and the row is 12.
        int i = 0, column = 0;
        while (i < address.length() && i < 3 && address.charAt(i) >= 'A' && address.charAt(i) <= 'Z') column = column * 26 + address.charAt(i++) - 'A' + 1;
        String digits = address.substring(i);
        // Row digits must not start with 0 and may be at most seven; an address with no leading
        // capital, or with anything after the digits, is rejected. Lower-case letters are not
        // read, so callers pass upper case.
        if (i == 0 || !digits.matches("[1-9][0-9]{0,6}")) throw new IllegalArgumentException("Alamat sel tidak valid.");
        int row = Integer.parseInt(digits);
        // Rows and columns are also capped by the SheetRows limits.
        if (row > SheetRows.ROW_LIMIT || column > SheetRows.COLUMN_LIMIT) throw new IllegalArgumentException("Alamat sel di luar batas lembar kerja.");
        return new int[]{row, column};
    }

    /**
     * The column letters are the inverse of position: 28 gives (27 % 26) = 1, which is B, then (28
     * - 1) / 26 = 1 gives A, so AB; a column of 0 or less gives no letters.
     */
    static String address(int row, int col) {
        StringBuilder letters = new StringBuilder();
        for (int c = col; c > 0; c = (c - 1) / 26) letters.insert(0, (char) ('A' + (c - 1) % 26));
        return letters.append(row).toString();
    }

    /** The editable text of a cell: "=" + formula, the string, TRUE/FALSE, the error or the raw number. */
    String cellValue(Section sheet, String address) {
        try {
            Element cell = sheet.cells.get(address);
            if (cell == null) return "";
            Element formula = first(cell, S, "f"), value = first(cell, S, "v");
            String raw = value == null ? "" : value.getTextContent();
            // A formula with text wins over the stored value, so a formula cell shows its formula;
            // an empty f element does not count.
            if (formula != null && !formula.getTextContent().isEmpty()) return "=" + formula.getTextContent();
            // t decides how v is read: s is an index into sharedStrings, inlineStr reads the is
            // element instead, b is 1 for TRUE and anything else for FALSE, and any other type, or
            // none, returns v as written.
            return switch (cell.getAttribute("t")) {
                case "s" -> text(sharedStrings.get(Integer.parseInt(raw)));
                case "inlineStr" -> text(first(cell, S, "is"));
                case "b" -> raw.isEmpty() ? "" : raw.equals("1") ? "TRUE" : "FALSE";
                default -> raw;
            };
        } catch (RuntimeException unreadable) { // no value, or a shared-string index out of range
            return "";
        }
    }

    /** The text of a shared-string item or inline string: its t and its runs' t, without phonetic runs. */
    private static String text(Element item) {
        StringBuilder text = new StringBuilder();
        if (item != null)
            for (Node node = item.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!(node instanceof Element part)) continue;
                if (is(part, S, "t")) text.append(part.getTextContent());
                else if (is(part, S, "r") && first(part, S, "t") != null) text.append(first(part, S, "t").getTextContent());
            }
        return text.toString();
    }

    /** "" clears (the style stays), "=…" is a formula, a plain number a number, anything else text. */
    void changeCell(Section sheet, String address, String value) {
        // Only text longer than "=" counts as a formula: "=" alone is stored as an inline string.
        String text = validText(value);
        boolean formula = text.length() > 1 && text.startsWith("=");
        // ensureCell validates the address through position, so a bad address throws before
        // anything changes.
        Element cell = ensureCell(sheet, address);
        Element old = first(cell, S, "f");
        // Other cells' shared formulas are written only in this one.
        if (old != null && "shared".equals(old.getAttribute("t")) && old.hasAttribute("ref"))
            throw new IllegalArgumentException("Sel ini memegang rumus bersama untuk sel lain dan belum bisa diubah di sini.");
        // clear removes f, v, is and the t attribute but keeps the s attribute, so the style
        // survives; new children go before extLst so it stays last.
        clear(cell);
        Element end = first(cell, S, "extLst");
        if (formula) {
            Element f = make(cell, S, "f");
            f.setTextContent(text.substring(1));
            cell.insertBefore(f, end);
        } else if (text.matches("[+-]?([0-9]+[.]?[0-9]*|[.][0-9]+)([eE][+-]?[0-9]+)?") && Double.isFinite(Double.parseDouble(text))) {
            // A number such as +1.5e3 or .5 is stored in v without a plus sign and without a t
            // attribute; 1e999 matches the pattern but parses to infinity, so it is stored as
            // text.
            Element v = make(cell, S, "v");
            v.setTextContent(text.startsWith("+") ? text.substring(1) : text);
            cell.insertBefore(v, end);
        } else if (!text.isEmpty()) inline(cell, text);
        // The calculation chain lists formula cells, so it is dropped when a formula is added or
        // removed; a plain value edit keeps it.
        if (old != null || formula) invalidateCalcChain();
        // Set even for text, so write refreshes cached results of formulas that may read this
        // cell.
        changed = true;
        markDirty(sheet);
    }

    private static void clear(Element cell) {
        // Every f, v and is child is removed, duplicates included.
        for (String name : new String[]{"f", "v", "is"})
            for (Element old : children(cell, S, name)) cell.removeChild(old);
        cell.removeAttribute("t");
    }

    private static void inline(Element cell, String text) {
        // clear runs again so the cell holds only the new is element, also when replaceSheetText
        // calls this for a cell that still has its v or is.
        clear(cell);
        cell.setAttribute("t", "inlineStr");
        Element string = make(cell, S, "is"), t = make(cell, S, "t");
        setText(t, text);
        string.appendChild(t);
        cell.insertBefore(string, first(cell, S, "extLst"));
    }

    /** The cell's element, created with its row when missing; rows and cells stay in order. */
    Element ensureCell(Section sheet, String address) {
        int[] at = position(address);
        Element cell = sheet.cells.get(address);
        if (cell != null) return cell;
        Element data = first(sheet.document.getDocumentElement(), S, "sheetData"), row = null, next = null;
        // The scan stops at the first row numbered at least the target: an equal number reuses
        // that row, a larger one becomes the insertion point, so rows stay ascending. Every row
        // has r here, because loadWorkbook and this method write it.
        for (Element candidate : children(data, S, "row")) {
            int number = Integer.parseInt(candidate.getAttribute("r"));
            if (number == at[0]) { row = candidate; break; }
            if (number > at[0]) { next = candidate; break; }
        }
        if (row == null) {
            row = make(data, S, "row");
            row.setAttribute("r", String.valueOf(at[0]));
            // With next null, insertBefore appends the row after every lower-numbered one.
            data.insertBefore(row, next);
        }
        // The row's spans hint is removed, since the new cell may lie outside it.
        row.removeAttribute("spans");
        Element after = null;
        // The new cell goes before the first cell further right, or at the end, keeping column
        // order: adding C5 to a row holding B5 and E5 places it between them.
        for (Element candidate : children(row, S, "c"))
            if (position(candidate.getAttribute("r"))[1] > at[1]) { after = candidate; break; }
        cell = make(row, S, "c");
        cell.setAttribute("r", address);
        row.insertBefore(cell, after);
        sheet.cells.put(address, cell);
        return cell;
    }

    /** Replaces find in text cells only, writing each result into that cell alone. */
    int replaceSheetText(Section sheet, String find, String replacement) {
        int count = 0;
        for (Element cell : sheet.cells.values()) {
            String type = cell.getAttribute("t");
            // Cells with f and cells other than s, inlineStr or str are skipped.
            if (first(cell, S, "f") != null || !List.of("s", "inlineStr", "str").contains(type)) continue;
            // cellValue supplies the current text, reading shared strings through sharedStrings
            // and str cells from v.
            String before = cellValue(sheet, cell.getAttribute("r"));
            if (!before.contains(find)) continue;
            String after = validText(before.replace(find, replacement));
            // A str cell keeps its type and gets the new text in v; shared and inline strings are
            // rewritten as inline strings in that cell, leaving the shared-string part untouched.
            if (type.equals("str")) first(cell, S, "v").setTextContent(after);
            else inline(cell, after);
            count++;
        }
        // One mark and one flag for the whole sheet, set only when something was replaced.
        if (count > 0) { formulaInputsChanged(); markDirty(sheet); }
        return count;
    }

    // ── Text runs ────────────────────────────────────────────────────────────

    /** Line breaks become spaces: a text node holds one line. */
    void changeRun(Section section, Block block, int run, String text) {
        // run indexes block.nodes; \R matches any line break, a CR LF pair counting as one, so
        // "a\r\nb" becomes "a b".
        setText(block.nodes.get(run), text.replaceAll("\\R", " "));
        markDirty(section);
    }

    /** A new w:p with one run at the end of the body, before its sectPr; one new Block. The caller splits the lines. */
    void addParagraph(Section word, String line) {
        Element body = first(word.document.getDocumentElement(), W, "body");
        // All three elements are made with the body as context, so they use the body's prefix for
        // the W namespace, or w when none is bound.
        Element paragraph = make(body, W, "p"), run = make(body, W, "r"), t = make(body, W, "t");
        setText(t, line);
        run.appendChild(t);
        paragraph.appendChild(run);
        // Inserting before sectPr keeps the section properties as the body's last child; with no
        // sectPr the paragraph is simply appended.
        body.insertBefore(paragraph, first(body, W, "sectPr"));
        // The Block holds the new t in a mutable list, so the paragraph can be edited right away
        // like a loaded one.
        word.blocks.add(new Block(new ArrayList<>(List.of(t))));
        markDirty(word);
    }

    /** Case-sensitive, per text node; returns the number of occurrences replaced. */
    int replaceWordText(Section section, String find, String replacement) {
        int count = 0;
        for (Block block : section.blocks)
            for (Element node : block.nodes) {
                String text = node.getTextContent();
                int found = 0;
                // Counts non-overlapping matches from left to right, the same ones String.replace
                // replaces: aa in aaaa counts 2.
                for (int at = text.indexOf(find); at >= 0; at = text.indexOf(find, at + find.length())) found++;
                if (found == 0) continue;
                // setText also cleans the result for XML and, for document text, keeps its spaces.
                setText(node, text.replace(find, replacement));
                count += found;
            }
        // The document body and slides both use this method; a section is marked only when at
        // least one replacement happened.
        if (count > 0) markDirty(section);
        return count;
    }
}
