/*
 * Pulls simple vector paths out of one PDF page into an editable VectorProject, and writes edits
 * back into the page's content stream. Reading runs the PDFBox graphics engine over the page. The
 * path callbacks collect device-space points into subpaths. The paint callbacks turn a lone,
 * unclipped subpath into an item normalized to an 800-unit canvas, and record a Slot holding the
 * position of its paint operator. Patch keeps those slots plus a SHA-256 of the content bytes;
 * apply re-parses the stream, checks the hash, swaps each changed paint operator for "n" and
 * inserts the redrawn item.
 */
package com.alnonia.office;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;

import com.tom_roush.pdfbox.contentstream.PDFGraphicsStreamEngine;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdfwriter.ContentStreamWriter;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImage;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Mengambil jalur vektor sederhana dari satu halaman PDF dan menulis kembali hasil editnya. */
final class PdfVector extends PDFGraphicsStreamEngine {
    /**
     * Receives every extracted item; the constructor sets its page size to the scaled,
     * rotation-aware page.
     */
    private final VectorProject project = VectorProject.read("RDC-VECTOR-1|0");
    private final List<Slot> slots = new ArrayList<>();
    private final ArrayList<Sub> path = new ArrayList<>();
    private final float left;
    private final float bottom;
    private final float w;
    private final float h;
    private final int rotation;
    private final float scale;
    /**
     * count is the number of items imported; skipped counts drawings that could not be taken
     * (images, shadings, XObjects and rejected paths).
     */
    private int count;
    private int skipped;
    /**
     * atOperator is the running index of top-level operators, and opDepth is how deeply operators
     * are currently nested inside another operator.
     */
    private int atOperator;
    private int opDepth;
    private int saveDepth;
    /**
     * clipDepth is the saveDepth at which a real clip was set, or -1 when no clip is active.
     */
    private int clipDepth = -1;
    private int pendingClips;
    private String currentOperator = "";
    /**
     * line is the subpath being built from device-space points; cursor is the current point, or
     * null when none.
     */
    private ArrayList<float[]> line;
    private float[] cursor;

    private PdfVector(PDPage page) {
        super(page);
        PDRectangle crop = page.getCropBox();
        left = crop.getLowerLeftX();
        bottom = crop.getLowerLeftY();
        w = crop.getWidth();
        h = crop.getHeight();
        // Normalizes any multiple of 90, so -90 becomes 270.
        rotation = ((page.getRotation() % 360) + 360) % 360;
        if (!Float.isFinite(w) || !Float.isFinite(h) || Math.min(w, h) < 1f)
            throw new IllegalArgumentException("Ukuran halaman PDF tidak valid.");
        // Fits the longer page side to 800 editor units; for a 612x792 page scale is about 1.0101,
        // giving pageW 618.2 and pageH 800, with the two swapped at 90 or 270 degrees.
        scale = 800f / Math.max(w, h);
        project.pageW = Math.max(1f, Math.min(800f, (rotation == 90 || rotation == 270 ? h : w) * scale));
        project.pageH = Math.max(1f, Math.min(800f, (rotation == 90 || rotation == 270 ? w : h) * scale));
    }

    static Result read(Context c, InputStream in, int pageIndex) throws IOException {
        // Read-only variant: with no target the page is analysed but nothing is saved.
        return read(c, in, pageIndex, null, List.of());
    }

    static Result read(
            Context c,
            InputStream in,
            int pageIndex,
            File target,
            List<PdfTextPatch.Revision> text) throws IOException {
        // The document is closed when this method returns, so the Patch keeps only the bytes,
        // geometry and slots it needs, never the page.
        try (PDDocument doc = PdfEdits.open(c, in)) {
            PdfEdits.ensureEditable(doc);
            PDPage p = doc.getPage(pageIndex);
            PdfVector vector = new PdfVector(p);
            try {
                // The constructor runs before the page is processed, so a page with an invalid
                // size fails before any operator is read.
                vector.processPage(p);
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
            if (vector.count == 0)
                throw new IOException("Halaman ini tidak berisi jalur vektor sederhana yang dapat diambil. Scan dan teks tetap dibuka di editor PDF biasa.");
            vector.project.clearHistory();
            // The hash of the content bytes is the Patch key; apply compares it against the bytes
            // it finds later to detect a page that changed in between.
            Patch patch = new Patch(hash(bytes(p)), vector.slots,
                    new Space(vector.left, vector.bottom, vector.w, vector.h, vector.scale, vector.rotation));
            if (target != null) {
                // With a target, every imported path is erased (erase=true, no items), the text
                // revisions are applied, and the page without its vectors is saved.
                patch.apply(doc, p, List.of(), true);
                for (PdfTextPatch.Revision revision : text)
                    PdfTextPatch.replace(doc, p, revision);
                doc.save(target);
            }
            return new Result(vector.project, vector.count, vector.skipped, patch);
        }
    }

    private static byte[] bytes(PDPage p) throws IOException {
        try (InputStream in = p.getContents()) {
            // The content is read up to a 16 MiB limit, and the same read is used both for hashing
            // and for re-parsing in apply.
            return NativePreview.limited(in, 16 * 1024 * 1024);
        }
    }

    private static byte[] hash(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void processOperator(Operator op, List<COSBase> operands) throws IOException {
        opDepth++;
        try {
            if (opDepth == 1) {
                // Hanya operator tingkat atas yang dihitung; urutannya dipakai sebagai posisi edit.
                if (++atOperator > 250_000)
                    throw new IOException("Halaman PDF terlalu kompleks untuk mengedit vektor.");
                currentOperator = op.getName();
                if (currentOperator.equals("q")) saveDepth++;
                if (currentOperator.equals("Q")) {
                    // Restoring the state in which a clip was recorded ends that clip; for example
                    // q (depth 1), clip, Q sets clipDepth back to -1.
                    if (clipDepth == saveDepth) clipDepth = -1;
                    saveDepth = Math.max(0, saveDepth - 1);
                }
                // XObjects are never entered, so images and forms drawn through Do only count as
                // skipped.
                if (currentOperator.equals("Do")) {
                    skipped++;
                    return;
                }
            }
            // Nested operators still reach the engine, but save rejects any paint whose opDepth is
            // not 1.
            super.processOperator(op, operands);
        } finally {
            opDepth--;
        }
    }

    /**
     * Inverts the current CTM [a b c d e f]; for a scale of 2 with a shift of (10,20), the inverse
     * is [0.5 0 0 0.5 -5 -10], which maps (30,60) back to (10,20). A near-singular matrix returns
     * null.
     */
    private float[] inverse() {
        Matrix mt = getGraphicsState().getCurrentTransformationMatrix();
        float a = mt.getScaleX();
        float b = mt.getShearY();
        float c = mt.getShearX();
        float d = mt.getScaleY();
        float e = mt.getTranslateX();
        float f = mt.getTranslateY();
        float det = a * d - b * c;
        if (!Float.isFinite(det) || Math.abs(det) < 1e-7) return null;
        return new float[]{d / det, -b / det, -c / det, a / det,
                (c * f - d * e) / det, (b * e - a * f) / det};
    }

    /**
     * Undoes the forward mapping in save for each rotation, using the page geometry kept in Space;
     * for rotation 0, y goes back as bottom + h - y/scale.
     */
    private static float[] source(Space page, float x, float y, float[] m) {
        // Koordinat editor dikembalikan ke ruang halaman, lalu ke ruang pengguna lewat invers CTM.
        float ux = x / page.scale;
        float uy = y / page.scale;
        float px = page.left + (page.rotation == 90 ? uy : page.rotation == 180 ? page.w - ux :
                page.rotation == 270 ? page.w - uy : ux);
        float py = page.bottom + (page.rotation == 90 ? ux : page.rotation == 180 ? uy :
                page.rotation == 270 ? page.h - ux : page.h - uy);
        // The result is in user space for the CTM that was active at the original paint operator,
        // which is where emit's operators are inserted.
        return new float[]{m[0] * px + m[2] * py + m[4], m[1] * px + m[3] * py + m[5]};
    }

    private static void number(List<Object> out, float value) throws IOException {
        // Values that are NaN, infinite or larger than 1e9 in magnitude stop the write, so no
        // invalid number reaches the stream.
        if (!Float.isFinite(value) || Math.abs(value) > 1_000_000_000)
            throw new IOException("Koordinat edit PDF di luar batas.");
        out.add(new COSFloat(value));
    }

    /**
     * Operands are added before the operator, following PDF postfix syntax.
     */
    private static void command(List<Object> out, String name, float... numbers) throws IOException {
        for (float n : numbers) number(out, n);
        out.add(Operator.getOperator(name));
    }

    private static void color(List<Object> out, int argb, String op) throws IOException {
        // Alpha is dropped; for example 0xFF336699 is written as 0.2 0.4 0.6.
        command(out, op, ((argb >> 16) & 0xff) / 255f,
                ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f);
    }

    private static float[] node(Space page, VectorProject.Item item, float[] inverse, double x, double y) {
        double r = Math.toRadians(item.angle);
        double c = Math.cos(r);
        double s = Math.sin(r);
        return source(page, (float) (item.x + c * x - s * y), (float) (item.y + s * x + c * y), inverse);
    }

    /**
     * Redraws an edited item inside q/Q, so any color or width override stays local. Only values
     * that differ from the original are written; the rest are inherited from the graphics state at
     * the replaced operator.
     */
    private static void emit(Space page, List<Object> out, Slot source, VectorProject.Item item)
            throws IOException {
        // An open path is never filled, and an item with a transparent fill and stroke writes
        // nothing, so it is in effect deleted.
        boolean fill = (item.fill >>> 24) != 0 && item.closed;
        boolean stroke = item.line > 0f && (item.stroke >>> 24) != 0;
        if (!fill && !stroke) return;
        command(out, "q");
        if (fill && item.fill != source.original.fill) color(out, item.fill, "rg");
        if (stroke) {
            if (item.stroke != source.original.stroke) color(out, item.stroke, "RG");
            // Tebal garis editor dibagi skala CTM agar kembali ke satuan pengguna.
            if (item.line != source.original.line) command(out, "w", item.line / source.strokeUnit);
        }
        // Nodes are stored normalized to 0..1; multiplying by item.w and item.h and rotating by
        // item.angle about (item.x, item.y) in node gives editor coordinates.
        command(out, "m", node(page, item, source.inverse, item.nodes[0] * item.w, item.nodes[1] * item.h));
        // Four nodes give 3 segments when open and 4 when closed, the last returning to the first
        // node.
        int draw = item.nodes.length / 2 - (item.closed ? 0 : 1);
        for (int i = 0; i < draw; i++) {
            // Indexes 0 to 3 of the segment are used as the two control points and indexes 4 and 5
            // as the end point.
            double[] s = VectorProject.curveSegment(item, i);
            float[] to = node(page, item, source.inverse, s[4], s[5]);
            if (item.smooth) {
                float[] a = node(page, item, source.inverse, s[0], s[1]);
                float[] b = node(page, item, source.inverse, s[2], s[3]);
                command(out, "c", a[0], a[1], b[0], b[1], to[0], to[1]);
            } else command(out, "l", to);
        }
        if (item.closed) command(out, "h");
        // B when filled and stroked, f when only filled, S when only stroked.
        command(out, fill ? stroke ? "B" : "f" : "S");
        command(out, "Q");
    }

    @Override
    public void appendRectangle(PointF a, PointF b, PointF c, PointF d) {
        // A rectangle becomes one closed four-point subpath, which is the shape the full-page clip
        // test in clip looks for.
        moveTo(a.x, a.y);
        lineTo(b.x, b.y);
        lineTo(c.x, c.y);
        lineTo(d.x, d.y);
        closePath();
    }

    @Override
    public void clip(Path.FillType windingRule) {
        // Any clip makes the current path unsaveable, because save requires pendingClips 0. endPath
        // resets it, which covers the usual clip-then-n sequence.
        pendingClips++;
        // Klip persegi yang menutupi seluruh halaman diabaikan; klip lain menandai kedalaman simpan saat ini.
        if (clipDepth < 0) {
            // The rectangle must already be closed, with no open line, and must be the only
            // subpath.
            if (line == null && path.size() == 1 && path.get(0).closed &&
                    path.get(0).points.size() == 4) {
                List<float[]> p = path.get(0).points;
                float lo = Float.POSITIVE_INFINITY;
                float bo = Float.POSITIVE_INFINITY;
                float ro = Float.NEGATIVE_INFINITY;
                float to = Float.NEGATIVE_INFINITY;
                boolean box = true;
                for (int i = 0; i < 4; i++) {
                    float[] a = p.get(i);
                    float[] b = p.get((i + 1) % 4);
                    // An edge counts as axis-aligned when x or y stays within 0.005 between its
                    // two corners.
                    if (Math.abs(a[0] - b[0]) > .005f && Math.abs(a[1] - b[1]) > .005f) box = false;
                    lo = Math.min(lo, a[0]); bo = Math.min(bo, a[1]);
                    ro = Math.max(ro, a[0]); to = Math.max(to, a[1]);
                }
                if (box && lo <= left + .01f && bo <= bottom + .01f &&
                        ro >= left + w - .01f && to >= bottom + h - .01f) return;
            }
            // From here on every paint is rejected until Q returns to this depth, or until endPath
            // clears pendingClips where no q was used.
            clipDepth = saveDepth;
        }
    }

    @Override
    public void drawImage(PDImage pdImage) {
        skipped++;
    }

    @Override
    public void shadingFill(COSName name) {
        skipped++;
    }

    @Override
    public void moveTo(float x, float y) {
        // Starting a new subpath ends the previous one as open.
        finishLine(false);
        cursor = new float[]{x, y};
        line = new ArrayList<>();
        line.add(cursor);
    }

    @Override
    public void lineTo(float x, float y) {
        cursor = new float[]{x, y};
        // The cursor always advances, but a subpath keeps at most 1400 points.
        if (line != null && line.size() < 1400) line.add(cursor);
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        // Kurva Bezier kubik didekati dengan 10 segmen garis.
        float[] start = cursor;
        if (start == null || line == null) return;
        final int steps = 10;
        // Samples t = 0.1 to 1.0; t = 1 gives exactly (x3, y3), so the curve ends on its real end
        // point.
        for (int i = 1; i <= steps; i++) {
            float t = i / (float) steps;
            float u = 1f - t;
            float bx = u * u * u * start[0] + 3f * u * u * t * x1 +
                    3f * u * t * t * x2 + t * t * t * x3;
            float by = u * u * u * start[1] + 3f * u * u * t * y1 +
                    3f * u * t * t * y2 + t * t * t * y3;
            lineTo(bx, by);
        }
    }

    @Override
    public PointF getCurrentPoint() {
        return cursor == null ? null : new PointF(cursor[0], cursor[1]);
    }

    @Override
    public void closePath() {
        // Closing moves the current point back to the subpath's first point, as PDF requires.
        if (line != null && !line.isEmpty()) cursor = line.get(0);
        finishLine(true);
    }

    private void finishLine(boolean closed) {
        // Subpaths with fewer than 2 points are dropped, and at most 200 are kept per path.
        if (line != null && line.size() >= 2 && path.size() < 200) path.add(new Sub(line, closed));
        line = null;
    }

    @Override
    public void endPath() {
        // Clears all path state; called for "n" and after every paint, so each path starts fresh.
        line = null;
        cursor = null;
        path.clear();
        pendingClips = 0;
    }

    @Override
    public void strokePath() throws IOException {
        save(false, true);
    }

    @Override
    public void fillPath(Path.FillType windingRule) throws IOException {
        save(true, false);
    }

    @Override
    public void fillAndStrokePath(Path.FillType windingRule) throws IOException {
        save(true, true);
    }

    private void save(boolean fill, boolean stroke) throws IOException {
        // An unclosed final subpath is added as open before the checks.
        finishLine(false);
        // Hanya satu subjalur di tingkat atas, tanpa klip aktif, yang diambil sebagai objek.
        if (opDepth != 1 || clipDepth >= 0 || pendingClips != 0 || path.size() != 1) {
            skipped += path.size();
            endPath();
            return;
        }
        // Colors, line width and the inverse are taken from the state at this paint operator,
        // which apply later finds again by position.
        PDGraphicsState gs = getGraphicsState();
        float[] inverse = inverse();
        if (inverse == null) {
            skipped++;
            endPath();
            return;
        }
        final int fillColor;
        final int strokeColor;
        try {
            // The alpha is forced to full, so a painted side always has a nonzero alpha and emit
            // treats it as visible.
            fillColor = fill ? 0xff000000 | gs.getNonStrokingColor().toRGB() : 0;
            strokeColor = stroke ? 0xff000000 | gs.getStrokingColor().toRGB() : 0;
        } catch (IOException | RuntimeException e) {
            // Ruang warna yang tidak bisa diubah ke RGB dilewati.
            skipped += path.size();
            endPath();
            return;
        }
        // unit converts user-space lengths to editor units; a 1-unit line under an identity CTM on
        // a 792-high page is about 1.01 wide.
        float unit = Math.max(.001f, scale *
                gs.getCurrentTransformationMatrix().getScalingFactorX());
        float strokeWidth = stroke ? Math.min(30f, Math.max(.2f, gs.getLineWidth() * unit)) : 0f;
        for (Sub sub : path) {
            // Stops at 180 items in total and skips subpaths over 200 points, even though lineTo
            // allows up to 1400.
            if (count >= 180 || sub.points.size() > 200) {
                skipped++;
                continue;
            }
            // A filled subpath with 3 or more points counts as closed, since filling closes it
            // implicitly.
            boolean closed = sub.closed || fill && sub.points.size() >= 3;
            if (sub.points.size() < (closed ? 3 : 2)) {
                skipped++;
                continue;
            }
            float[] flat = new float[sub.points.size() * 2];
            int used = 0;
            float lo = Float.POSITIVE_INFINITY;
            float bo = Float.POSITIVE_INFINITY;
            float ro = Float.NEGATIVE_INFINITY;
            float to = Float.NEGATIVE_INFINITY;
            for (float[] p : sub.points) {
                float ux = p[0] - left;
                float uy = p[1] - bottom;
                float px = (rotation == 90 ? uy : rotation == 180 ? w - ux :
                        rotation == 270 ? h - uy : ux) * scale;
                float py = (rotation == 90 ? ux : rotation == 180 ? uy :
                        rotation == 270 ? w - ux : h - uy) * scale;
                // Coordinates outside ±3000 editor units, or not finite, reject the whole subpath.
                if (!Float.isFinite(px) || !Float.isFinite(py) ||
                        Math.abs(px) > 3_000f || Math.abs(py) > 3_000f) {
                    used = -1;
                    break;
                }
                flat[used++] = px;
                flat[used++] = py;
                lo = Math.min(lo, px); bo = Math.min(bo, py);
                ro = Math.max(ro, px); to = Math.max(to, py);
            }
            if (used < 0) {
                skipped++;
                continue;
            }
            // A width or height below 0.01 is raised to 0.01 so the division cannot blow up; for
            // example a horizontal line from x=100 to x=300 becomes nodes (0,0) and (1,0).
            float iw = Math.max(.01f, ro - lo);
            float ih = Math.max(.01f, to - bo);
            for (int i = 0; i < flat.length; i += 2) {
                flat[i] = (flat[i] - lo) / iw;
                flat[i + 1] = (flat[i + 1] - bo) / ih;
            }
            try {
                VectorProject.Item item = project.create(VectorProject.Kind.PATH, lo, bo, iw, ih,
                        "", flat, closed).appearance(fillColor, strokeColor, strokeWidth);
                project.add(item);
                // The slot records the paint operator's index and name plus the inverse and unit
                // needed to write the item back.
                slots.add(new Slot(item, atOperator, currentOperator, inverse, unit));
                count++;
            } catch (IllegalArgumentException e) {
                skipped++;
            }
        }
        endPath();
    }

    record Result(VectorProject project, int imported, int skipped, Patch patch) {}

    static final class Patch {
        private final byte[] key;
        private final List<Slot> slots;
        private final Space coordinates;

        Patch(byte[] key, List<Slot> slots, Space coordinates) {
            this.key = key;
            this.slots = List.copyOf(slots);
            this.coordinates = coordinates;
        }

        boolean changed(List<VectorProject.Item> items) {
            // Items are compared by reference, so a different Item object at any index counts as a
            // change, even when its fields are equal.
            if (items.size() != slots.size()) return true;
            for (int i = 0; i < items.size(); i++)
                if (items.get(i) != slots.get(i).original) return true;
            return false;
        }

        /**
         * items is the current editor list; an imported item missing from it is deleted, and erase
         * removes every imported item whatever the list holds.
         */
        void apply(PDDocument doc, PDPage page, List<VectorProject.Item> items, boolean erase)
                throws IOException {
            Map<Integer, VectorProject.Item> visible = new HashMap<>();
            Set<Integer> mine = new HashSet<>();
            for (Slot s : slots) mine.add(s.original.id);
            for (VectorProject.Item item : items) {
                if (!mine.contains(item.id))
                    throw new IOException("PDF ini hanya menyimpan perubahan pada objek vektor sumber.");
                visible.put(item.id, item);
            }
            Map<Integer, Slot> changed = new HashMap<>();
            for (Slot s : slots)
                if (erase || visible.get(s.original.id) != s.original) changed.put(s.operator, s);
            if (changed.isEmpty()) return;
            byte[] source = bytes(page);
            if (!Arrays.equals(key, hash(source)))
                throw new IOException("Halaman sumber berubah. Buka ulang editor vektor.");
            PDFStreamParser parser = new PDFStreamParser(source);
            List<Object> out = new ArrayList<>();
            int at = 0;
            // Counts every operator token, just as processOperator counted top-level operators, so
            // each slot's index selects its own paint operator.
            for (Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken()) {
                if (token instanceof Operator) {
                    Operator op = (Operator) token;
                    at++;
                    Slot slot = changed.remove(at);
                    if (slot != null) {
                        // The operator at the recorded position must have the same name as the
                        // original paint, so a shifted stream cannot be written.
                        if (!slot.paint.equals(op.getName()))
                            throw new IOException("Objek sumber tidak cocok dengan posisi edit.");
                        // Operator lukis asli diganti "n", lalu versi editan disisipkan bila masih ada.
                        out.add(Operator.getOperator("n"));
                        VectorProject.Item item = visible.get(slot.original.id);
                        if (!erase && item != null) emit(coordinates, out, slot, item);
                        continue;
                    }
                }
                out.add(token);
            }
            // Any slot left over points past the end of the parsed stream.
            if (!changed.isEmpty())
                throw new IOException("Posisi jalur PDF tidak ditemukan.");
            PDStream modified = new PDStream(doc);
            // The tokens are written as one new Flate-compressed stream that replaces the page
            // contents.
            try (OutputStream o = modified.createOutputStream(COSName.FLATE_DECODE)) {
                new ContentStreamWriter(o).writeTokens(out);
            }
            page.setContents(modified);
        }
    }

    /**
     * Page geometry captured while reading, so apply can map editor coordinates back without the
     * engine.
     */
    private record Space(float left, float bottom, float w, float h, float scale, int rotation) {}

    /**
     * The original item, the index and name of its paint operator, the CTM inverse and the
     * user-to-editor stroke unit.
     */
    private record Slot(VectorProject.Item original, int operator, String paint,
                        float[] inverse, float strokeUnit) {}

    /**
     * One subpath in device space, with whether it was explicitly closed.
     */
    private record Sub(List<float[]> points, boolean closed) {}
}
