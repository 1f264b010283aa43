package com.alnonia.office;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** SKELETON: replaced by the real OOXML model. */
final class OfficePackage {
    enum Kind { WORD("Word"), EXCEL("Excel"), PPT("PowerPoint"); final String label; Kind(String label) { this.label = label; } }
    static final class Section {
        final String label, path; final Document document;
        final Map<String, Element> cells = new LinkedHashMap<>(); final List<Block> blocks = new ArrayList<>();
        Section(String label, String path, Document document) { this.label = label; this.path = path; this.document = document; }
    }
    static final class Block {
        final List<Element> nodes;
        Block(List<Element> nodes) { this.nodes = nodes; }
        String preview() { return ""; }
    }
    static final class Relationship { String id, type, target, path; }

    Kind kind;
    final List<Section> sections = new ArrayList<>();
    final Map<String, byte[]> entries = new LinkedHashMap<>();
    Document mainDocument, styleDocument;
    String workbookPath, stylePath;

    static OfficePackage open(InputStream in, String name) throws java.io.IOException { throw new java.io.IOException("TODO"); }
    void write(OutputStream out) throws java.io.IOException { throw new java.io.IOException("TODO"); }
    static int[] position(String a) { throw new IllegalArgumentException("Alamat sel tidak valid."); }
    static String address(int row, int col) { return ""; }
    static Element first(Element parent, String ns, String local) { return null; }
    static List<Element> children(Element parent, String ns, String local) { return new ArrayList<>(); }
    static List<Element> desc(Node root, String ns, String local) { return new ArrayList<>(); }
    static Element make(Node ctx, String ns, String local) { return null; }
    static Element nearest(Node start, String ns, String local) { return null; }
    static String relsOf(String part) { return ""; }
    static void setText(Element t, String s) { }
    static String validText(String s) { return s; }
    String cellValue(Section sh, String addr) { return ""; }
    void changeCell(Section sh, String addr, String value) { }
    Element ensureCell(Section sh, String addr) { return null; }
    void changeRun(Section s, Block b, int node, String text) { }
    void addParagraph(Section word, String line) { }
    int replaceWordText(Section s, String find, String repl) { return 0; }
    int replaceSheetText(Section s, String find, String repl) { return 0; }
    boolean changed() { return false; }
    void markDirty(Section s) { }
    void markPart(String path, Document xml) { }
    Document parse(String path) throws Exception { throw new Exception(); }
    String relatedByType(String src, String type) throws Exception { return null; }
    Map<String, Relationship> relationships(String src) throws Exception { return new LinkedHashMap<>(); }
    void formulaInputsChanged() { }
    void invalidateCalcChain() { }
}
