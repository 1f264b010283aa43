/*
 * Builds the vector design editor screen around a VectorProject and turns every button and touch
 * into calls on that project. The constructor assembles the bar, the ribbons, the status line and
 * a Board; each tool edits the project through create, add, change, checkpoint, layer, remove,
 * undo or redo, then calls changed(), which rewrites the status and redraws the board. The editor
 * keeps two pieces of state: the selected item id and the list of pen points. Starting Pen drops
 * the selection, and picking from the object list ends pen mode. The static entry points start a
 * new design, preview an SVG and then import it, or open a saved project; each ends by showing a
 * new editor. The Board maps touches from view pixels to page units with the same fit it uses for
 * drawing.
 */
package com.alnonia.office;

import static com.alnonia.office.EditorChrome.group;
import static com.alnonia.office.EditorChrome.tool;
import static com.alnonia.office.UiLanguage.tr;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The vector design editor: a top bar, two ribbons of buttons (one in PDF mode), a status line and
 * one canvas that draws the project as toSvg describes it, fitted to the view. A tap selects, a drag moves the
 * selected object, or the node under the finger when a path is selected. With a non-null save (the
 * PDF page edit) the bar's Simpan runs it, and the project, SVG, insert and duplicate tools are left
 * out, since a PDF page saves changes to its own objects only.
 */
final class VectorEditor extends LinearLayout {
    /**
     * The edited model: every tool reads and writes it, and the board draws project.all() in list
     * order, back to front.
     */
    final VectorProject project;
    private final MainActivity activity;
    private final String name;
    /**
     * Stretched over the whole page, above the backdrop and under the items; the static methods
     * always pass null.
     */
    private final Bitmap background;
    private final TextView status;
    final Board board;
    /**
     * Id of the selected item, or -1. It is always read back through project.get, and a null
     * result is treated as no selection.
     */
    private int selected = -1;
    /** Page points tapped in pen mode; null when no path is being drawn. */
    private ArrayList<Float> pen;

    /**
     * save is either the PDF page's own save action or null. It decides what Simpan does and
     * whether the Desain and Sisipkan ribbon and the Duplikat tool are added.
     */
    VectorEditor(MainActivity activity, VectorProject project, String name, Bitmap background, Runnable save) {
        super(activity);
        this.activity = activity; this.project = project; this.name = name; this.background = background;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF272C34);
        EditorChrome chrome = new EditorChrome(activity, 0xFF2255EE);
        LinearLayout top = activity.row();
        top.setBackgroundColor(0xFF2255EE);
        top.addView(chrome.button("‹", false, activity::home));
        activity.weighted(top, activity.label(name, 15, 0xFFFFFFFF, true));
        // Without save, Simpan writes project.encode() as a .rdcv file through the save-as flow,
        // not through sharing.
        top.addView(chrome.button(tr(save != null ? "Simpan" : "Simpan proyek"), false,
                save != null ? save : () -> write(".rdcv", "text/plain", project.encode(), false)));
        addView(top);
        // + Teks places a 48-unit-high text at 10% across and half way down the page. Pen starts
        // an empty point list and clears the selection, so taps add points instead of selecting.
        if (save == null) chrome.groups(this, new EditorChrome.Group[]{group(tr("Desain"),
                tool(tr("Buka"), () -> activity.pick(new String[]{"*/*"}, activity::open)),
                tool(tr("Ekspor SVG"), () -> write(".svg", "image/svg+xml", project.toSvg(), false)),
                tool(tr("Bagikan SVG"), () -> write(".svg", "image/svg+xml", project.toSvg(), true))), group(tr("Sisipkan"),
                tool(tr("+ Teks"), () -> ask(tr("Tambah teks"), "", text -> add(project.create(VectorProject.Kind.TEXT,
                        project.pageW * .1f, project.pageH * .5f, 1, 48, text, new float[0], false)))),
                tool(tr("+ Persegi"), () -> add(shape(VectorProject.Kind.RECTANGLE))),
                tool(tr("+ Elips"), () -> add(shape(VectorProject.Kind.ELLIPSE))),
                tool(tr("Pen"), () -> { pen = new ArrayList<>(); selected = -1; changed(); }),
                tool(tr("Selesai"), () -> finish(false)),
                tool(tr("Tutup path"), () -> finish(true)))});
        // Copied into an ArrayList because List.of cannot grow, and Duplikat may need to be
        // inserted.
        List<EditorChrome.Tool> edit = new ArrayList<>(List.of(
                tool(tr("Objek"), this::list),
                tool(tr("Posisi & ukuran"), this::geometry),
                tool(tr("Ubah teks"), this::editText),
                tool(tr("Warna"), this::appearance),
                tool(tr("Halus"), this::smooth),
                tool(tr("Naik"), () -> layer(1)),
                tool(tr("Turun"), () -> layer(-1)),
                tool(tr("Hapus"), () -> { VectorProject.Item it = chosen(); if (it != null) { project.remove(it.id); selected = -1; changed(); } }),
                tool("Undo", () -> { project.undo(); changed(); }),
                tool("Redo", () -> { project.redo(); changed(); })));
        // Index 7 places Duplikat after Turun and before Hapus.
        if (save == null) edit.add(7, tool(tr("Duplikat"), this::duplicate));
        chrome.groups(this, new EditorChrome.Group[]{group(tr("Ubah"), edit.toArray(new EditorChrome.Tool[0]))});
        status = activity.label("", 12, 0xFFF3F6FC, false);
        status.setPadding(activity.d(10), activity.d(5), activity.d(8), activity.d(5));
        addView(status);
        board = new Board();
        // Height 0 with weight 1 gives the canvas all the height left below the bar, the ribbons
        // and the status line.
        addView(board, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Fills the status text before the first draw.
        changed();
    }

    static void create(MainActivity activity) {
        new AlertDialog.Builder(activity).setTitle(tr("Desain baru"))
                .setItems(new String[]{tr("Dari template"), tr("Kosong")}, (dialog, which) -> {
                    VectorProject design = new VectorProject();
                    // which == 1 is the second entry, Kosong. Only that choice blanks the design
                    // and clears its history; Dari template keeps the project as it was
                    // constructed.
                    if (which == 1) { design.blank(); design.clearHistory(); }
                    activity.show(new VectorEditor(activity, design, tr("Desain baru"), null, null));
                }).show();
    }

    /** Shows an SVG file in the vector preview; Edit imports it into the editor. */
    static void preview(MainActivity activity, File file, String name) {
        // The SVG bytes loaded here are used twice: the preview shows them, and Edit imports them
        // without reading the file again.
        activity.work(() -> { try (InputStream in = new FileInputStream(file)) { return CdrSvg.preview(in); } }, svg -> {
            LinearLayout screen = activity.col();
            // A one-element array, so the lambdas below, including the failure callback handed to
            // the constructor, can reach a view that is assigned only afterwards.
            CdrPreview[] view = new CdrPreview[1];
            // failed can run more than once, and ‹ and Edit drop the view too: only a view still on
            // screen is removed and destroyed, and only a failure says so.
            Runnable drop = () -> { if (view[0].getParent() != null) { screen.removeView(view[0]); view[0].destroy(); } };
            view[0] = new CdrPreview(activity, svg, () -> {
                if (view[0].getParent() != null) { drop.run(); activity.message(name, tr("Pratinjau SVG tidak dapat ditampilkan.")); }
            });
            EditorChrome chrome = new EditorChrome(activity, 0xFF2255EE);
            LinearLayout bar = activity.row();
            bar.setBackgroundColor(0xFF2255EE);
            bar.addView(chrome.button("‹", false, () -> { drop.run(); activity.home(); }));
            activity.weighted(bar, activity.label(name, 15, 0xFFFFFFFF, true));
            // Utuh refits the whole image. It does nothing once the view has been dropped.
            bar.addView(chrome.button(tr("Utuh"), false, () -> { if (view[0].getParent() != null) view[0].fit(); }));
            bar.addView(chrome.button(tr("Edit"), false, () -> {
                // The size is checked on the raw bytes, so an oversized SVG never reaches
                // SvgImport.
                if (svg.length > CdrSvg.EDIT_LIMIT) { activity.message(name, tr("SVG ini terlalu besar untuk diedit (maksimal 6 MB).")); return; }
                activity.work(() -> SvgImport.load(new ByteArrayInputStream(svg)), result -> {
                    // drop runs in the result callback, after load has returned, so the preview
                    // stays on screen until the editor replaces it.
                    drop.run();
                    activity.show(new VectorEditor(activity, result.project(), name, null, null));
                    // Reports how many objects the import kept and how many it skipped.
                    activity.message(name, tr("Objek diimpor") + ": " + result.imported() + ", " + tr("dilewati") + ": " + result.skipped());
                });
            }));
            screen.addView(bar);
            screen.addView(view[0], new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            activity.show(screen);
        });
    }

    /** Opens a saved project (.rdcv); read's refusal is shown by work(). */
    static void project(MainActivity activity, File file, String name) {
        // The decoded text goes to VectorProject.read, and only a project that read returns opens
        // an editor named after the file.
        activity.work(() -> {
            // read() takes at most 600,000 characters; UTF-8 needs at most four bytes each.
            try (InputStream in = new FileInputStream(file)) { return VectorProject.read(new String(NativePreview.limited(in, 2_400_000), StandardCharsets.UTF_8)); }
        }, design -> activity.show(new VectorEditor(activity, design, name, null, null)));
    }

    /** Saves or shares the text as the design's name with this extension; the text is taken on the UI thread. */
    private void write(String extension, String mime, String text, boolean share) {
        // Since dot must be above 0, a name that starts with a dot stays whole. For example,
        // "logo.rdcv" becomes "logo.svg", ".hidden" becomes ".hidden.svg", and "poster" becomes
        // "poster.svg".
        int dot = name.lastIndexOf('.');
        String file = (dot > 0 ? name.substring(0, dot) : name) + extension;
        // Encoded before share or saveAs is called, so their writers only copy bytes that already
        // exist.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (share) activity.share(file, mime, out -> out.write(bytes));
        else activity.saveAs(file, mime, out -> out.write(bytes));
    }

    /**
     * Every edit ends here. In pen mode the status counts points, and since pen holds x,y pairs
     * that count is size / 2: three taps give six floats and show "(3)". Otherwise the status
     * names the selection or gives the tap hint, and then the board redraws.
     */
    private void changed() {
        VectorProject.Item it = project.get(selected);
        status.setText(pen != null ? tr("Ketuk titik-titik path, lalu Selesai atau Tutup path") + " (" + pen.size() / 2 + ")"
                : it == null ? tr("Ketuk objek untuk memilih, tarik untuk memindahkan") : tr("Dipilih") + ": " + title(it));
        board.invalidate();
    }

    /**
     * Text items are titled by their own text; other items by the translated name().
     */
    private static String title(VectorProject.Item it) { return it.kind == VectorProject.Kind.TEXT ? it.text : tr(it.name()); }

    /**
     * The exception message is itself passed through tr, so refusals from the project appear in
     * the UI language.
     */
    private void refuse(IllegalArgumentException error) { activity.message(tr("Gagal"), tr(error.getMessage())); }

    /**
     * On refusal the selection stays as it was. changed() runs either way.
     */
    private void add(VectorProject.Item item) {
        try { project.add(item); selected = item.id; } catch (IllegalArgumentException error) { refuse(error); }
        changed();
    }

    private VectorProject.Item shape(VectorProject.Kind kind) {
        // A 120 by 80 box centred on the page. For an 800 by 600 page it starts at x 340, y 260.
        return project.create(kind, project.pageW / 2 - 60, project.pageH / 2 - 40, 120, 80, "", new float[0], false);
    }

    /** Ends pen mode with a path through the tapped points, stored as fractions of its bounds. */
    private void finish(boolean closed) {
        if (pen == null) { activity.message("Pen", tr("Ketuk Pen, lalu titik-titik pada kanvas.")); return; }
        int count = pen.size() / 2;
        // A closed path needs 3 points and an open one 2. When there are too few, pen mode stays
        // on, so more points can still be tapped.
        if (count < (closed ? 3 : 2)) { activity.message("Pen", tr(closed ? "Path tertutup perlu minimal 3 titik." : "Path perlu minimal 2 titik.")); return; }
        // The bounds start at opposite extremes, so the first point sets all four.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < pen.size(); i += 2) {
            minX = Math.min(minX, pen.get(i)); maxX = Math.max(maxX, pen.get(i));
            minY = Math.min(minY, pen.get(i + 1)); maxY = Math.max(maxY, pen.get(i + 1));
        }
        // At least 1, so a flat line does not divide by zero (as SvgImport does).
        float w = Math.max(1, maxX - minX), h = Math.max(1, maxY - minY);
        float[] nodes = new float[pen.size()];
        // Each point becomes a fraction of the bounds. For example, taps at (100,200) and
        // (300,250) give minX 100, minY 200, w 200 and h 50, so the nodes are (0,0) and (1,1).
        for (int i = 0; i < nodes.length; i += 2) { nodes[i] = (pen.get(i) - minX) / w; nodes[i + 1] = (pen.get(i + 1) - minY) / h; }
        // pen is cleared before add, so the status that add refreshes shows the new selection
        // instead of the pen count.
        pen = null;
        add(project.create(VectorProject.Kind.PATH, minX, minY, w, h, "", nodes, closed));
    }

    /**
     * When it returns null it has already told the user, so callers only need to return.
     */
    private VectorProject.Item chosen() {
        VectorProject.Item it = project.get(selected);
        if (it == null) activity.message(tr("Objek"), tr("Pilih objek dulu: ketuk di kanvas atau lewat Objek."));
        return it;
    }

    /**
     * Records the undo point before changing, as a drag does, so each dialog edit can be undone on
     * its own.
     */
    private void replace(VectorProject.Item next) { project.checkpoint(); project.change(next); changed(); }

    /**
     * Naik passes +1 and Turun passes -1.
     */
    private void layer(int delta) { VectorProject.Item it = chosen(); if (it != null) { project.layer(it.id, delta); changed(); } }

    private void duplicate() {
        VectorProject.Item it = chosen(); if (it == null) return;
        // The copy becomes the selection. If duplicate refuses, the old selection stays.
        try { selected = project.duplicate(it.id).id; } catch (IllegalArgumentException error) { refuse(error); }
        changed();
    }

    private void smooth() {
        VectorProject.Item it = chosen(); if (it == null) return;
        if (it.kind != VectorProject.Kind.PATH) activity.message(tr("Halus"), tr("Hanya path Pen yang bisa dihaluskan."));
        else replace(it.curve(!it.smooth));
    }

    /** The objects front first; a tap selects one. */
    private void list() {
        List<VectorProject.Item> all = project.all();
        String[] names = new String[all.size()];
        // all() is in drawing order, back first, so reversing the index lists the front item
        // first.
        for (int i = 0; i < names.length; i++) names[i] = title(all.get(all.size() - 1 - i));
        new AlertDialog.Builder(activity).setTitle(tr("Objek")).setItems(names, (dialog, which) -> {
            // The same reversal maps the tapped row back: with three items, row 0 is all.get(2).
            // Choosing an item also ends pen mode.
            selected = all.get(all.size() - 1 - which).id; pen = null; changed();
        }).setNegativeButton(tr("Tutup"), null).show();
    }

    private void ask(String title, String value, Consumer<String> then) {
        LinearLayout form = form();
        EditText input = field(form, tr("Teks"), value, false);
        // 200 characters is read()'s limit for an object's text.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        new AlertDialog.Builder(activity).setTitle(title).setView(form).setNegativeButton(tr("Batal"), null)
                .setPositiveButton("OK", (dialog, which) -> { String text = input.getText().toString().trim(); if (!text.isEmpty()) then.accept(text); }).show();
    }

    private void editText() {
        VectorProject.Item it = chosen(); if (it == null) return;
        if (it.kind != VectorProject.Kind.TEXT) activity.message(tr("Ubah teks"), tr("Objek ini bukan teks."));
        else ask(tr("Ubah teks"), it.text, text -> replace(it.text(text)));
    }

    private EditText field(LinearLayout form, String label, String value, boolean number) {
        form.addView(activity.label(label, 13, 0xFF0B1B37, true));
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(value);
        // The number flags only choose a signed decimal keyboard; the value is still parsed by
        // number().
        if (number) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        form.addView(input);
        return input;
    }

    private LinearLayout form() { LinearLayout form = activity.col(); form.setPadding(activity.d(18), activity.d(8), activity.d(18), 0); return form; }

    /**
     * Unparsable text gives NaN. NaN fails every comparison, so the 3000 bound and the 0 to 30
     * width check both reject it.
     */
    private static float number(EditText input) {
        try { return Float.parseFloat(input.getText().toString().trim()); } catch (NumberFormatException error) { return Float.NaN; }
    }

    private void geometry() {
        VectorProject.Item it = chosen(); if (it == null) return;
        LinearLayout form = form();
        String[] labels = {"X", "Y", tr("Lebar"), tr("Tinggi"), tr("Sudut")};
        float[] values = {it.x, it.y, it.w, it.h, it.angle};
        EditText[] inputs = new EditText[5];
        for (int i = 0; i < 5; i++) inputs[i] = field(form, labels[i], String.valueOf(values[i]), true);
        new AlertDialog.Builder(activity).setTitle(tr("Posisi & ukuran")).setView(form).setNegativeButton(tr("Batal"), null)
                .setPositiveButton("OK", (dialog, which) -> {
                    float[] v = new float[5];
                    boolean valid = true;
                    // The same bounds read() accepts, so a saved project opens again.
                    for (int i = 0; i < 5; i++) { v[i] = number(inputs[i]); valid &= Math.abs(v[i]) <= 3000; }
                    // Width and height must also be above 0, while position and angle may be
                    // negative. For example, X = -3000 passes but 3000.5 fails, and so does a
                    // width of 0.
                    if (!valid || v[2] <= 0 || v[3] <= 0) { activity.message(tr("Gagal"), tr("Ukuran objek tidak valid.")); return; }
                    replace(it.geometry(v[0], v[1], v[2], v[3], v[4]));
                }).show();
    }

    /**
     * 0 means no colour and shows as an empty field, the reverse of color(). The alpha byte is
     * dropped, so 0xFF2255EE shows as "#2255EE".
     */
    private static String hex(int color) { return color == 0 ? "" : String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF); }

    /** "#RRGGBB" (or RRGGBB) gives an opaque colour, empty gives 0 (none); anything else null. */
    private static Integer color(String text) {
        // Only one leading # is removed, and case is ignored: "2255ee" gives 0xFF2255EE.
        text = text.trim().replaceFirst("^#", "");
        if (text.isEmpty()) return 0;
        // The result is always opaque, so black ("#000000") becomes 0xFF000000. Only empty input
        // yields 0.
        return text.matches("[0-9a-fA-F]{6}") ? 0xFF000000 | Integer.parseInt(text, 16) : null;
    }

    private void appearance() {
        VectorProject.Item it = chosen(); if (it == null) return;
        LinearLayout form = form();
        EditText fill = field(form, tr("Isi (#RRGGBB, kosong = tanpa isi)"), hex(it.fill), false);
        EditText stroke = field(form, tr("Garis (#RRGGBB)"), hex(it.stroke), false);
        // An empty or unparsable width becomes NaN in number() and is refused below.
        EditText line = field(form, tr("Tebal garis (0–30)"), String.valueOf(it.line), true);
        new AlertDialog.Builder(activity).setTitle(tr("Warna")).setView(form).setNegativeButton(tr("Batal"), null)
                .setPositiveButton("OK", (dialog, which) -> {
                    Integer nextFill = color(fill.getText().toString()), nextStroke = color(stroke.getText().toString());
                    float width = number(line);
                    // Both colours are checked before the width, so bad colours are reported
                    // first.
                    if (nextFill == null || nextStroke == null) activity.message(tr("Gagal"), tr("Warna tidak valid. Contoh: #2255EE"));
                    // 30 is the largest line width read() accepts.
                    else if (!(width >= 0 && width <= 30)) activity.message(tr("Gagal"), tr("Tebal garis harus 0 sampai 30."));
                    else replace(it.appearance(nextFill, nextStroke, width));
                }).show();
    }

    /** The backdrop's path data: absolute M, H, V, C and Z, each command after a space. */
    static Path svgPath(String data) {
        Path path = new Path();
        float x = 0, y = 0;
        // Splits before each capital letter that follows a space, and the lookahead keeps the
        // letter. The numbers follow the letter directly, so "M0 0 H10 V5 Z" gives "M0 0", "H10",
        // "V5" and "Z".
        for (String command : data.split(" (?=[A-Z])")) {
            // A bare Z leaves an empty string, which the isEmpty test below stops on, so its
            // values stay 0.
            String[] t = command.substring(1).split(" ");
            // Six slots, the most any command takes (C). x and y track the current point, because
            // H and V give only one coordinate.
            float[] v = new float[6];
            for (int i = 0; i < t.length && !t[i].isEmpty(); i++) v[i] = Float.parseFloat(t[i]);
            switch (command.charAt(0)) {
                case 'M' -> path.moveTo(x = v[0], y = v[1]);
                case 'H' -> path.lineTo(x = v[0], y);
                case 'V' -> path.lineTo(x, y = v[0]);
                case 'C' -> path.cubicTo(v[0], v[1], v[2], v[3], x = v[4], y = v[5]);
                // Z closes the path; any other letter is treated the same way.
                default -> path.close();
            }
        }
        return path;
    }

    /** A rectangle, an ellipse or a path through the nodes, in the item's own coordinates. */
    static Path outline(VectorProject.Item it) {
        Path path = new Path();
        // Text items get an empty path; draw() renders them with drawText instead.
        if (it.kind == VectorProject.Kind.RECTANGLE) path.addRect(0, 0, it.w, it.h, Path.Direction.CW);
        else if (it.kind == VectorProject.Kind.ELLIPSE) path.addOval(new RectF(0, 0, it.w, it.h), Path.Direction.CW);
        else if (it.kind == VectorProject.Kind.PATH) {
            // Nodes are fractions of the item's box, so they are scaled by w and h here.
            path.moveTo(it.nodes[0] * it.w, it.nodes[1] * it.h);
            // As toSvg: a closed path has one more segment, back to node 0.
            int segments = it.nodes.length / 2 - (it.closed ? 0 : 1);
            for (int s = 0; s < segments; s++) {
                // Each segment gives six numbers: two control points and an end point. Straight
                // mode uses only the end point, c[4] and c[5]. Four nodes give 3 segments when
                // open and 4 when closed.
                double[] c = VectorProject.curveSegment(it, s);
                if (it.smooth) path.cubicTo((float) c[0], (float) c[1], (float) c[2], (float) c[3], (float) c[4], (float) c[5]);
                else path.lineTo((float) c[4], (float) c[5]);
            }
            if (it.closed) path.close();
        }
        return path;
    }

    /** The canvas: the page fitted to the view, 4% margin, drawn in page units. */
    final class Board extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Parsed once in the constructor and redrawn on every frame.
         */
        private final Path[] backdrop = new Path[VectorProject.BACKGROUND.length];
        /**
         * View pixels per page unit and the page's offset in the view, recomputed by fit() before
         * each draw and each touch.
         */
        float scale, left, top;
        /**
         * The selected item at touch down. Each move is computed from start plus the offset since
         * touch down, not from the previous move.
         */
        private VectorProject.Item start;
        /**
         * Index of the path node being dragged (pair index), or -1 to move the whole object.
         */
        private int node = -1;
        private float downX, downY;
        /**
         * Whether the finger has passed the wobble threshold since touch down.
         */
        private boolean moved;

        Board() {
            super(activity);
            setContentDescription(tr("Kanvas vektor"));
            for (int i = 0; i < backdrop.length; i++) backdrop[i] = svgPath(VectorProject.BACKGROUND[i]);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        private void fit() {
            // Keeps 96% of the tighter fit and centres the page. For a 1000 by 800 view and an 800
            // by 600 page: scale = min(1.25, 1.333) × .96 = 1.2, left = 20 and top = 40.
            scale = Math.min(getWidth() / project.pageW, getHeight() / project.pageH) * .96f;
            left = (getWidth() - project.pageW * scale) / 2;
            top = (getHeight() - project.pageH * scale) / 2;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fitting on every draw follows changes in the view size.
            fit();
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            // Clips to the page, so objects dragged past its edge are cut off.
            canvas.clipRect(0, 0, project.pageW, project.pageH);
            canvas.drawColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.FILL);
            if (project.backdrop) {
                paint.setColor(0xFF0B1B37);
                // The backdrop covers VectorProject.W by H, not pageW by pageH, and its paths
                // alternate between two colours.
                canvas.drawRect(0, 0, VectorProject.W, VectorProject.H, paint);
                for (int i = 0; i < backdrop.length; i++) { paint.setColor(i % 2 == 0 ? 0xFF2255EE : 0xFF00CCF1); canvas.drawPath(backdrop[i], paint); }
            }
            if (background != null) canvas.drawBitmap(background, null, new RectF(0, 0, project.pageW, project.pageH), paint);
            for (VectorProject.Item it : project.all()) draw(canvas, it);
            if (pen != null) {
                paint.setColor(0xFFF23E4C);
                for (int i = 0; i < pen.size(); i += 2) {
                    // Dividing by scale keeps the markers 4 pixels wide on screen at any zoom.
                    canvas.drawCircle(pen.get(i), pen.get(i + 1), 4 / scale, paint);
                    if (i > 0) canvas.drawLine(pen.get(i - 2), pen.get(i - 1), pen.get(i), pen.get(i + 1), paint);
                }
            }
            canvas.restore();
        }

        private void draw(Canvas canvas, VectorProject.Item it) {
            canvas.save();
            canvas.translate(it.x, it.y);
            // Translate, then rotate by angle degrees about the item's origin; local() undoes
            // exactly these two steps.
            canvas.rotate(it.angle);
            Path shape = outline(it);
            // For text, h is the font size, so a text item's height field sets its size.
            paint.setTextSize(it.h);
            // As toSvg: open paths and a fill of 0 are not filled; the stroke goes over the fill.
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0 ? it.fill == 0 || (it.kind == VectorProject.Kind.PATH && !it.closed) : it.line <= 0) continue;
                paint.setStyle(pass == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(it.line);
                paint.setColor(pass == 0 ? it.fill : it.stroke);
                if (it.kind == VectorProject.Kind.TEXT) canvas.drawText(it.text, 0, 0, paint);
                else canvas.drawPath(shape, paint);
            }
            // The selection box and node dots are drawn in the rotated frame, 2 and 5 pixels wide
            // on screen whatever the scale.
            if (it.id == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 / scale);
                paint.setColor(0xFF51DBFF);
                canvas.drawRect(bounds(it), paint);
                if (it.kind == VectorProject.Kind.PATH)
                    for (int i = 0; i < it.nodes.length; i += 2) canvas.drawCircle(it.nodes[i] * it.w, it.nodes[i + 1] * it.h, 5 / scale, paint);
            }
            canvas.restore();
        }

        /** The box a tap must hit, in the item's own coordinates; text sits on its baseline at 0. */
        private RectF bounds(VectorProject.Item it) {
            // Other kinds use their whole w by h box.
            if (it.kind != VectorProject.Kind.TEXT) return new RectF(0, 0, it.w, it.h);
            paint.setTextSize(it.h);
            // Text reaches h above its baseline and a quarter of h below it, and its width is
            // measured at size h. This changes the shared paint's text size, which draw() sets
            // again for each item.
            return new RectF(0, -it.h, paint.measureText(it.text), it.h * .25f);
        }

        /** A page point in the item's own coordinates: undoes translate(x y) rotate(angle). */
        private float[] local(VectorProject.Item it, float px, float py) {
            double a = Math.toRadians(-it.angle), dx = px - it.x, dy = py - it.y;
            // For example, an item at (100,100) with angle 90 and the page point (100,150): dx =
            // 0, dy = 50, and the result is (50,0).
            return new float[]{(float) (dx * Math.cos(a) - dy * Math.sin(a)), (float) (dx * Math.sin(a) + dy * Math.cos(a))};
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Uses the current view size, so touches map to page units just as drawing does.
            fit();
            // Touch point in page units. slop is 12 dp converted to page units.
            float px = (event.getX() - left) / scale, py = (event.getY() - top) / scale, slop = activity.d(12) / scale;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    downX = px; downY = py; moved = false; node = -1; start = null;
                    // In pen mode, touching down only records the position; the point is added on
                    // ACTION_UP.
                    if (pen != null) return true;
                    VectorProject.Item it = project.get(selected);
                    if (it != null && it.kind == VectorProject.Kind.PATH) {
                        float[] at = local(it, px, py);
                        for (int i = 0; i < it.nodes.length; i += 2)
                            if (Math.hypot(it.nodes[i] * it.w - at[0], it.nodes[i + 1] * it.h - at[1]) <= slop) node = i / 2;
                    }
                    // When no node is hit, the selection is replaced by a hit test; a tap on empty
                    // page clears it.
                    if (node < 0) {
                        selected = -1;
                        List<VectorProject.Item> all = project.all();
                        // Front first: the last item drawn is the one on top.
                        for (int i = all.size() - 1; i >= 0 && selected < 0; i--) {
                            RectF box = bounds(all.get(i));
                            // A negative inset grows the box by slop on every side.
                            box.inset(-slop, -slop);
                            float[] at = local(all.get(i), px, py);
                            if (box.contains(at[0], at[1])) selected = all.get(i).id;
                        }
                    }
                    start = project.get(selected);
                    changed();
                }
                case MotionEvent.ACTION_MOVE -> {
                    // Nothing was under the finger, so there is nothing to drag.
                    if (start == null) return true;
                    // A small wobble is still a tap: the first real move records the undo point.
                    if (!moved && Math.hypot(px - downX, py - downY) < activity.d(4) / scale) return true;
                    if (!moved) { project.checkpoint(); moved = true; }
                    // The finger's local position divided by w and h becomes the node's new
                    // fraction.
                    if (node >= 0) { float[] at = local(start, px, py); project.change(start.node(node, at[0] / start.w, at[1] / start.h)); }
                    else project.change(start.geometry(start.x + px - downX, start.y + py - downY, start.w, start.h, start.angle));
                    // Only redraws: the status text does not change during a drag.
                    invalidate();
                }
                case MotionEvent.ACTION_UP -> {
                    // 200 nodes is read()'s limit for one path.
                    if (pen != null && pen.size() < 400) { pen.add(px); pen.add(py); changed(); }
                    // Ends the drag; the next touch down picks a new start.
                    start = null;
                    // Reports the tap as a click for accessibility, as Android expects from a view
                    // that handles its own touches.
                    performClick();
                }
                default -> { }
            }
            return true;
        }

        /**
         * Always reports the click as handled.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
