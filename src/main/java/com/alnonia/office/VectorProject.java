/*
 * Holds an editable vector drawing of text, rectangles, ellipses and node paths. It keeps bounded
 * undo and redo history, writes the drawing as SVG, and writes and reads a line-based text format.
 * Items are immutable: edits build a new Item and put it in the list by id, and structural edits
 * call checkpoint first so that undo can restore the earlier list. Path nodes are multiplied by
 * the item's width and height, and curveSegment turns them into the cubic or straight segments
 * that toSvg emits. read checks every field before building items and gives them fresh ids, so ids
 * do not survive encode and read.
 */
package com.alnonia.office;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class VectorProject {
    /**
     * Default page size; the backdrop rectangle is always drawn at this size, whatever the page
     * size is.
     */
    static final float W = 800f, H = 300f;
    /**
     * Emitted in this order as SVG path data when backdrop is on; even indexes are filled #2255EE
     * and odd ones #00CCF1.
     */
    static final String[] BACKGROUND = new String[]{"M0 0 H350 C173 15 86 61 0 105 Z","M0 63 C132 16 252 3 340 0 C198 22 106 49 0 110 Z","M0 300 C219 263 373 266 485 269 C619 275 724 225 800 171 V300 Z","M0 300 C242 249 378 255 503 260 C649 264 746 218 800 157 V178 C747 241 649 283 502 270 C348 260 176 284 0 300 Z"};
    enum Kind { TEXT, RECTANGLE, ELLIPSE, PATH }
    /**
     * List order is paint order: earlier items are drawn first, so later items appear on top.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    /**
     * Snapshots of backdrop and item list; push caps each deque at 32 entries.
     */
    private final ArrayDeque<Revision> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    /**
     * Ids start at 1 and only increase, so within one project an id is never handed out twice.
     */
    private int serial = 1;
    boolean backdrop = true;
    /**
     * encode writes these only when backdrop is off and the size differs from W by H.
     */
    float pageW = W, pageH = H;

    /**
     * Seeds two text items with ids 1 and 2; read clears them, but serial has already reached 3,
     * so loaded items are numbered from 3.
     */
    VectorProject() {
        items.add(new Item(nextId(), Kind.TEXT, 88, 150, 1, 94, 0, 0, 0xFFFFFFFF, 0xFF08172D, "RADJA", new float[0], false, false));
        items.add(new Item(nextId(), Kind.TEXT, 88, 216, 1, 57, 0, 0, 0xFF00CCF1, 0xFF08172D, "ADVERTISING", new float[0], false, false));
    }
    private int nextId() { return serial++; }

    List<Item> all() { return Collections.unmodifiableList(items); }
    /**
     * Linear search by id; an unknown id gives null.
     */
    Item get(int id) { int i = index(id); return i < 0 ? null : items.get(i); }
    private int index(int id) { for (int i = 0; i < items.size(); i++) if (items.get(i).id == id) return i; return -1; }

    void clearHistory() { undo.clear(); redo.clear(); }
    /**
     * Any new undoable edit discards the redo branch.
     */
    void checkpoint() { push(undo); redo.clear(); }
    private void push(ArrayDeque<Revision> stack) {
        // Evicts the oldest snapshot, so a 33rd checkpoint drops the first one.
        if (stack.size() >= 32) stack.removeFirst();
        // Copies the list but shares the Item objects, which is enough because Item fields are
        // final and its nodes are cloned.
        stack.addLast(new Revision(backdrop, new ArrayList<>(items)));
    }
    private void restore(Revision revision) {
        backdrop = revision.backdrop();
        items.clear();
        items.addAll(revision.items());
    }
    /**
     * The current state goes onto redo before the restore, so redo can return to it; undo and redo
     * do nothing on an empty stack.
     */
    void undo() { if (!undo.isEmpty()) { push(redo); restore(undo.removeLast()); } }
    void redo() { if (!redo.isEmpty()) { push(undo); restore(redo.removeLast()); } }

    void blank() { checkpoint(); items.clear(); backdrop = false; }
    void add(Item item) {
        // Both limits are checked before checkpoint, so a rejected add leaves the history
        // untouched.
        if (items.size() >= 180) throw new IllegalArgumentException("Maksimal 180 objek.");
        // Node count is half of each nodes array, summed over the existing items plus the new one.
        int nodes = item.nodes.length / 2;
        for (Item existing : items) nodes += existing.nodes.length / 2;
        if (nodes > 12000) throw new IllegalArgumentException("Maksimal 12.000 titik per proyek.");
        checkpoint();
        items.add(item);
    }
    /**
     * Records no checkpoint; a caller that wants the edit to be undoable must call checkpoint
     * first. An unknown id is ignored.
     */
    void change(Item next) { int i = index(next.id); if (i >= 0) items.set(i, next); }
    void remove(int id) { int i = index(id); if (i >= 0) { checkpoint(); items.remove(i); } }
    void layer(int id, int delta) {
        int i = index(id); if (i < 0) return;
        // Clamps the target into the list; with 3 items, i = 2 and delta = 5 give j = 2, so
        // nothing moves and no checkpoint is taken.
        int j = Math.max(0, Math.min(items.size() - 1, i + delta)); if (j == i) return;
        // Removal comes first, so moving index 0 to 2 in three items leaves two and then inserts
        // at 2, which is the end.
        checkpoint(); items.add(j, items.remove(i));
    }
    Item duplicate(int id) {
        Item source = get(id); if (source == null) return null;
        // Offset by 14 on both axes, with all other properties kept and a new id.
        Item copy = new Item(nextId(), source.kind, source.x + 14, source.y + 14, source.w, source.h,
                source.angle, source.line, source.fill, source.stroke, source.text, source.nodes, source.closed, source.smooth);
        // add may throw on its limits; the id taken by nextId stays used either way.
        add(copy); return copy;
    }

    Item create(Kind kind, float x, float y, float w, float h, String text, float[] nodes, boolean closed) {
        // Builds an item without adding it. An open path gets stroke width 3, and every other
        // shape gets 0.
        int fill = kind == Kind.TEXT ? 0xFF2255EE : 0xFF00CCF1;
        return new Item(nextId(), kind, x, y, w, h, 0, kind == Kind.PATH && !closed ? 3 : 0, fill, 0xFF2255EE, text, nodes, closed, false);
    }

    // Catmull-Rom segment from node `segment` to the next one, as cubic Bezier controls and end point.
    static double[] curveSegment(Item item, int segment) {
        int pointCount = item.nodes.length / 2;
        // Wraps, so the last segment of a closed path ends at node 0.
        int p2 = (segment + 1) % pointCount;
        // Open paths clamp their neighbours: with 4 nodes, segment 0 uses p0 = 0, p2 = 1 and p3 =
        // 2. Closed segment 3 uses p0 = 2, p2 = 0 and p3 = 1.
        int p0 = item.closed ? (segment + pointCount - 1) % pointCount : Math.max(0, segment - 1);
        int p3 = item.closed ? (segment + 2) % pointCount : Math.min(pointCount - 1, segment + 2);
        // Laid out as first control x, y, second control x, y, then end x, y.
        double[] v = new double[6];
        for (int axis = 0; axis < 2; axis++) {
            double size = axis == 0 ? item.w : item.h;
            double before = item.nodes[p0 * 2 + axis] * size;
            double from = item.nodes[segment * 2 + axis] * size;
            double to = item.nodes[p2 * 2 + axis] * size;
            double after = item.nodes[p3 * 2 + axis] * size;
            // before, from, to and after hold P0, P1, P2 and P3. The first control is P1 + (P2 - P0) /
            // 6 and the second is P2 - (P3 - P1) / 6. For example, with x values 0, 60, 120 and 180
            // the controls are 80 and 100.
            v[axis] = from + (to - before) / 6.0;
            v[axis + 2] = to - (after - from) / 6.0;
            v[axis + 4] = to;
        }
        return v;
    }

    /**
     * Rounds half-up to three places and drops trailing zeros: 12.34567f becomes "12.346" and 150f
     * becomes "150", never "1.5E+2".
     */
    private static String decimal(float value) {
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
    /**
     * Drops the alpha byte, so 0xFF00CCF1 becomes "#00CCF1".
     */
    private static String hex(int color) { return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF); }
    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again.
     */
    private static String escapeXml(String value) { return OfficePackage.validText(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    String toSvg() {
        StringBuilder xml = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(decimal(pageW)).append("\" height=\"").append(decimal(pageH)).append("\" viewBox=\"0 0 ").append(decimal(pageW)).append(' ').append(decimal(pageH)).append("\">");
        if (backdrop) {
            xml.append("<rect width=\"").append(decimal(W)).append("\" height=\"").append(decimal(H)).append("\" fill=\"#0B1B37\"/>");
            for (int i = 0; i < BACKGROUND.length; i++)
                xml.append("<path d=\"").append(BACKGROUND[i]).append("\" fill=\"").append(i % 2 == 0 ? "#2255EE" : "#00CCF1").append("\"/>");
        }
        for (Item p : items) {
            // Stroke attributes appear only when the line width is above zero.
            String stroke = p.line > 0 ? " stroke=\"" + hex(p.stroke) + "\" stroke-width=\"" + decimal(p.line) + "\" stroke-linejoin=\"round\" stroke-linecap=\"round\"" : "";
            // Open paths are never filled. A fill of exactly 0 also gives "none"; any other value,
            // including other alphas, is written as its RGB.
            String paint = " fill=\"" + ((p.kind == Kind.PATH && !p.closed) || p.fill == 0 ? "none" : hex(p.fill)) + "\"" + stroke;
            // Each item is translated to its x, y and then rotated by angle degrees about that
            // point.
            xml.append("<g transform=\"translate(").append(decimal(p.x)).append(" ").append(decimal(p.y)).append(") rotate(").append(decimal(p.angle)).append(")\">");
            // Text size comes from h; w plays no part in text output.
            if (p.kind == Kind.TEXT) xml.append("<text x=\"0\" y=\"0\" xml:space=\"preserve\" font-family=\"sans-serif\" font-size=\"").append(decimal(p.h)).append("\" font-weight=\"bold\"").append(paint).append(">").append(escapeXml(p.text)).append("</text>");
            else if (p.kind == Kind.RECTANGLE) xml.append("<rect width=\"").append(decimal(p.w)).append("\" height=\"").append(decimal(p.h)).append("\"").append(paint).append("/>");
            else if (p.kind == Kind.ELLIPSE) xml.append("<ellipse cx=\"").append(decimal(p.w / 2)).append("\" cy=\"").append(decimal(p.h / 2)).append("\" rx=\"").append(decimal(p.w / 2)).append("\" ry=\"").append(decimal(p.h / 2)).append("\"").append(paint).append("/>");
            else {
                // Starts at node 0 scaled by w and h.
                xml.append("<path d=\"M").append(decimal(p.nodes[0] * p.w)).append(' ').append(decimal(p.nodes[1] * p.h));
                // An open path has one segment fewer than its nodes and a closed one has as many,
                // so 4 closed nodes give 4 segments.
                int segments = p.nodes.length / 2 - (p.closed ? 0 : 1);
                for (int s = 0; s < segments; s++) {
                    double[] cubic = curveSegment(p, s);
                    // When smooth is off, only the segment end point is used, giving straight
                    // lines through the nodes.
                    if (p.smooth) {
                        xml.append(" C");
                        for (int v = 0; v < 6; v++) { if (v > 0) xml.append(' '); xml.append(decimal((float) cubic[v])); }
                    } else xml.append(" L").append(decimal((float) cubic[4])).append(' ').append(decimal((float) cubic[5]));
                }
                if (p.closed) xml.append(" Z");
                xml.append("\"").append(paint).append("/>");
            }
            xml.append("</g>");
        }
        return xml.append("</svg>").toString();
    }

    String encode() {
        // The header is the format tag plus the backdrop flag.
        StringBuilder out = new StringBuilder("RDC-VECTOR-1|").append(backdrop ? "1" : "0");
        // read rejects an explicit page size when backdrop is on, so the size is written only
        // without it.
        if (!backdrop && (pageW != W || pageH != H)) out.append('|').append(decimal(pageW)).append('|').append(decimal(pageH));
        for (Item p : items) {
            // Fields are kind, x, y, w, h, angle, line, signed fill and stroke, closed flag,
            // Base64 text, comma-separated nodes and smooth flag, which makes 13. Fill 0xFF2255EE
            // is written as -14526994, and ids are not written.
            out.append('\n').append(p.kind).append('|').append(decimal(p.x)).append('|').append(decimal(p.y)).append('|').append(decimal(p.w)).append('|').append(decimal(p.h)).append('|').append(decimal(p.angle)).append('|')
                    .append(decimal(p.line)).append('|').append(p.fill).append('|').append(p.stroke).append('|').append(p.closed ? "1" : "0").append('|')
                    .append(Base64.getEncoder().encodeToString(p.text.getBytes(StandardCharsets.UTF_8))).append('|');
            for (int i = 0; i < p.nodes.length; i++) { if (i > 0) out.append(','); out.append(decimal(p.nodes[i])); }
            out.append('|').append(p.smooth ? "1" : "0");
        }
        return out.toString();
    }

    static VectorProject read(String text) {
        // Failures in parseFloat, parseInt, Base64 decoding and Kind.valueOf are all
        // IllegalArgumentException, so every rejection comes out as that type.
        if (text == null || text.length() > 600_000) throw new IllegalArgumentException("Ukuran proyek tidak didukung.");
        // The -1 keeps trailing empty strings, so a trailing newline yields an empty line that
        // fails the field-count check.
        String[] lines = text.split("\\r?\\n", -1);
        String[] head = lines[0].split("[|]", -1);
        // At most 181 lines means the header plus 180 items, the same limit add enforces.
        if (lines.length > 181 || ((head.length != 2 && head.length != 4) || !head[0].equals("RDC-VECTOR-1") || !head[1].matches("[01]")))
            throw new IllegalArgumentException("Bukan proyek vektor RDC.");
        VectorProject project = new VectorProject(); project.items.clear();
        project.backdrop = head[1].equals("1");
        if (head.length == 4) {
            project.pageW = Float.parseFloat(head[2]); project.pageH = Float.parseFloat(head[3]);
            // An explicit size is allowed only without the backdrop and must lie from 1 to 800 on
            // each axis.
            if (project.backdrop || !Float.isFinite(project.pageW) || !Float.isFinite(project.pageH) || project.pageW < 1 || project.pageH < 1 || project.pageW > 800 || project.pageH > 800)
                throw new IllegalArgumentException("Ukuran halaman tidak valid.");
        }
        int totalNodes = 0;
        for (int line = 1; line < lines.length; line++) {
            String[] fields = lines[line].split("[|]", -1);
            // Twelve fields are older lines without the smooth flag, which then reads as false.
            if ((fields.length != 12 && fields.length != 13) || !fields[9].matches("[01]") || (fields.length == 13 && !fields[12].matches("[01]")))
                throw new IllegalArgumentException("Objek proyek tidak valid.");
            float[] values = new float[6];
            int valueIndex = 0;
            // Fields 1 to 6 must be finite with magnitude at most 3000.
            for (int field = 1; field <= 6; field++) { values[valueIndex] = Float.parseFloat(fields[field]); if (!Float.isFinite(values[valueIndex++]) || Math.abs(values[valueIndex - 1]) > 3000) throw new IllegalArgumentException("Ukuran objek tidak valid."); }
            // values holds x, y, w, h, angle and line. Width and height must be positive and the line
            // width must be between 0 and 30.
            if (values[2] <= 0 || values[3] <= 0 || values[5] < 0 || values[5] > 30) throw new IllegalArgumentException("Ukuran objek tidak valid.");
            String textValue = new String(Base64.getDecoder().decode(fields[10]), StandardCharsets.UTF_8);
            // Counts UTF-16 units of the decoded text.
            if (textValue.length() > 200) throw new IllegalArgumentException("Teks terlalu panjang.");
            String[] rawNodes = fields[11].isEmpty() ? new String[0] : fields[11].split(",", -1);
            // At most 400 values per item, which is 200 nodes.
            if (rawNodes.length % 2 != 0 || rawNodes.length > 400) throw new IllegalArgumentException("Jumlah node tidak valid.");
            // The running total includes nodes carried by non-path items.
            totalNodes += rawNodes.length / 2; if (totalNodes > 12000) throw new IllegalArgumentException("Terlalu banyak titik.");
            float[] nodes = new float[rawNodes.length];
            for (int i = 0; i < rawNodes.length; i++) { nodes[i] = Float.parseFloat(rawNodes[i]); if (!Float.isFinite(nodes[i]) || Math.abs(nodes[i]) > 3000) throw new IllegalArgumentException("Posisi node tidak valid."); }
            Kind kind = Kind.valueOf(fields[0]);
            // A path needs at least 2 nodes when open and 3 when closed.
            if (kind == Kind.PATH && (nodes.length < 4 || (fields[9].equals("1") && nodes.length < 6))) throw new IllegalArgumentException("Path memiliki terlalu sedikit node.");
            project.items.add(new Item(project.nextId(), kind, values[0], values[1], values[2], values[3], values[4], values[5], Integer.parseInt(fields[7]), Integer.parseInt(fields[8]), textValue, nodes, fields[9].equals("1"), fields.length == 13 && fields[12].equals("1")));
        }
        return project;
    }

    /**
     * The undo and redo snapshot type.
     */
    private record Revision(boolean backdrop, List<Item> items) {}

    /**
     * Each modifier returns a new Item with the same id, ready to pass to change.
     */
    static final class Item {
        final int id; final Kind kind; final float x, y, w, h, angle, line; final int fill, stroke;
        final String text; final float[] nodes; final boolean closed; final boolean smooth;
        Item(int id, Kind kind, float x, float y, float w, float h, float angle, float line, int fill, int stroke, String text, float[] nodes, boolean closed, boolean smooth) {
            this.id = id; this.kind = kind; this.x = x; this.y = y; this.w = w; this.h = h; this.angle = angle;
            // Cloning keeps later writes to the caller's array out of this item.
            this.line = line; this.fill = fill; this.stroke = stroke; this.text = text; this.nodes = nodes.clone(); this.closed = closed; this.smooth = smooth;
        }
        Item geometry(float nx, float ny, float nw, float nh, float na) { return new Item(id, kind, nx, ny, nw, nh, na, line, fill, stroke, text, nodes, closed, smooth); }
        Item appearance(int nextFill, int nextStroke, float nextLine) { return new Item(id, kind, x, y, w, h, angle, nextLine, nextFill, nextStroke, text, nodes, closed, smooth); }
        Item text(String nextText) { return new Item(id, kind, x, y, w, h, angle, line, fill, stroke, nextText, nodes, closed, smooth); }
        Item node(int index, float cx, float cy) {
            // An out-of-range index returns this item unchanged.
            if (index < 0 || index >= nodes.length / 2) return this;
            float[] next = nodes.clone(); next[index * 2] = cx; next[index * 2 + 1] = cy;
            return new Item(id, kind, x, y, w, h, angle, line, fill, stroke, text, next, closed, smooth);
        }
        Item curve(boolean smooth) {
            return new Item(id, kind, x, y, w, h, angle, line, fill, stroke, text, nodes, closed, smooth);
        }
        /**
         * Text items are named by their text; other kinds get a fixed label, and paths are told
         * apart by closed.
         */
        String name() { return kind == Kind.TEXT ? text : kind == Kind.RECTANGLE ? "Persegi panjang" : kind == Kind.ELLIPSE ? "Elips" : closed ? "Poligon Pen" : "Garis Pen"; }
    }
}
