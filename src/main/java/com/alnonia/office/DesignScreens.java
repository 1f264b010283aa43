/*
 * Opens design files and builds a screen for each kind: photos and PSDs go to a raster workspace
 * with exports, embedded previews and PSD layers to a view-only viewer, DXF to an editable CAD
 * canvas and OBJ to a rotatable wireframe. Each entry point decodes through activity.work and
 * builds the page in the result callback, and every page gets a bar whose first button goes back.
 * Number dialogs from numbers drive changes to the CAD and OBJ models, after which the canvas
 * redraws or refits. CadCanvas keeps the drawing bounds, pan and zoom, and maps drawing
 * coordinates to pixels with y flipped; Wireframe projects normalised vertices using its yaw and
 * pitch.
 */
package com.alnonia.office;

import static com.alnonia.office.UiLanguage.tr;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The photo, PSD, DXF, OBJ and embedded-preview screens, with the CAD canvas and the OBJ wireframe they draw on. */
final class DesignScreens {
    private DesignScreens() { }

    /** A decoded picture and the status line that names it (with the real size when it was reduced). */
    private record Picture(Bitmap bitmap, String status) { }

    static void photo(MainActivity activity, File file, String name) {
        activity.work(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // real size is known before choosing a sample size.
            BitmapFactory.decodeFile(file.getPath(), options);
            int width = options.outWidth, height = options.outHeight;
            options.inJustDecodeBounds = false;
            // Halves until the photo fits the flat PSD cap (10 Mpx), so every export fits too.
            for (options.inSampleSize = 1; (long) (width / options.inSampleSize) * (height / options.inSampleSize) > 10_000_000L; ) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            // decodeFile returns null for data it cannot decode, which becomes the can't-open
            // message.
            if (bitmap == null) throw new IOException("Foto tidak dapat dibuka.");
            return new Picture(bitmap, status(name, width, height, bitmap.getWidth(), bitmap.getHeight()));
        }, picture -> photoScreen(activity, picture, name, null));
    }

    static void psd(MainActivity activity, File file, String name) {
        activity.work(() -> {
            DesignFormats.Raster raster;
            try (InputStream in = new FileInputStream(file)) { raster = DesignFormats.psd(in); }
            // The status compares the PSD's original size with the raster actually produced, so a
            // reduced raster is labelled as a preview.
            return new Picture(bitmap(raster), status(name, raster.originalWidth, raster.originalHeight, raster.width, raster.height));
        }, picture -> photoScreen(activity, picture, name, file));
    }

    private static Bitmap bitmap(DesignFormats.Raster raster) {
        // Expects colors to hold width × height ARGB pixels, row by row.
        return Bitmap.createBitmap(raster.colors, raster.width, raster.height, Bitmap.Config.ARGB_8888);
    }

    private static String status(String name, int width, int height, int shownWidth, int shownHeight) {
        // Example: a 6000×4000 image shown at 3000×2000 gives "name · 6000×4000 (pratinjau
        // 3000×2000)"; an image shown at full size shows the bare name.
        if (width == shownWidth && height == shownHeight) return name;
        return name + " · " + width + "×" + height + " (" + tr("pratinjau") + " " + shownWidth + "×" + shownHeight + ")";
    }

    /** A scrolling row of buttons on the accent colour, starting with back, added to page. */
    private static LinearLayout bar(MainActivity activity, EditorChrome chrome, LinearLayout page, Runnable back) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setBackgroundColor(chrome.accent);
        LinearLayout bar = activity.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(activity.d(4), activity.d(4), activity.d(4), activity.d(4));
        // The back button is added first, so the bar returned to the caller already starts with it
        // and other buttons follow.
        bar.addView(chrome.button("‹", false, back));
        scroll.addView(bar);
        page.addView(scroll);
        return bar;
    }

    /** The photo workspace under a bar of exports; psd, when given, adds the PSD's layer list. */
    private static void photoScreen(MainActivity activity, Picture picture, String name, File psd) {
        RasterEdits edits = new RasterEdits();
        LinearLayout page = activity.col();
        EditorChrome chrome = new EditorChrome(activity, 0xff7a4dd8);
        LinearLayout bar = bar(activity, chrome, page, activity::home);
        // Strips the extension only when a dot comes after the first character: "foto.jpg" becomes
        // "foto", while ".hidden" and "foto" stay whole.
        String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        String[][] kinds = {{"PNG", "image/png", ".png"}, {"JPEG", "image/jpeg", ".jpg"}, {"PSD", "image/vnd.adobe.photoshop", ".psd"}};
        for (String[] kind : kinds) bar.addView(chrome.button(tr("Ekspor") + " " + kind[0], false, () -> {
            // The edit state is read at tap time and that value is what gets flattened and
            // written.
            RasterEdits.State state = edits.state;
            activity.saveAs(base + kind[2], kind[1], out -> export(picture.bitmap(), state, kind[0], out));
        }));
        bar.addView(chrome.button(tr("Bagikan"), false, () -> {
            RasterEdits.State state = edits.state;
            activity.share(base + ".png", "image/png", out -> export(picture.bitmap(), state, "PNG", out));
        }));
        // Only a PSD source gets the layer button; plain photos pass null.
        if (psd != null) bar.addView(chrome.button(tr("Layer"), false, () -> layers(activity, psd, name, page)));
        // Weight 1 with zero height lets the workspace take the space left under the bar.
        page.addView(new RasterWorkspace(activity, picture.bitmap(), edits, false, false, picture.status()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.show(page);
    }

    /** Flattens the edits onto the photo and writes it as PNG, JPEG or flat PSD. */
    private static void export(Bitmap photo, RasterEdits.State state, String kind, OutputStream out) throws IOException {
        // Exports always write the flattened result, the photo with the edit state applied, never
        // the bare photo.
        Bitmap flat = RasterEdits.flatten(photo, state);
        int width = flat.getWidth();
        if (kind.equals("PSD")) {
            // The flat PSD writer pulls one row at a time, and getPixels copies row y into the
            // supplied buffer with stride equal to the width.
            DesignFormats.writeFlatPsd(out, width, flat.getHeight(), (y, pixels) -> flat.getPixels(pixels, 0, width, 0, y, width, 1));
        } else if (!flat.compress(kind.equals("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 92, out)) {
            throw new IOException("Gambar tidak dapat disimpan.");
        }
    }

    /** Lists the PSD's layers; the chosen one is shown view-only, and back returns to the PSD screen. */
    private static void layers(MainActivity activity, File file, String name, View screen) {
        // The layer catalogue is read on the worker; an empty list ends with a message instead of
        // an empty dialog.
        activity.work(() -> PsdLayers.read(file), catalog -> {
            List<PsdLayers.Layer> layers = catalog.layers();
            if (layers.isEmpty()) { activity.message(name, tr("PSD ini tidak memiliki layer yang dapat ditampilkan.")); return; }
            String[] items = new String[layers.size()];
            for (int i = 0; i < items.length; i++) {
                PsdLayers.Layer layer = layers.get(i);
                // Opacity is on a 0–255 scale and shown as a percentage, e.g. 128 gives 50.2,
                // rounded to 50%; hidden layers get an extra tag.
                items[i] = layer.name() + " · " + (layer.visible() ? "" : tr("tersembunyi") + " · ")
                        + tr("opasitas") + " " + Math.round(layer.opacity() * 100 / 255f) + "%";
            }
            new AlertDialog.Builder(activity).setTitle(tr("Layer")).setItems(items, (dialog, index) -> {
                PsdLayers.Layer layer = layers.get(index);
                // The chosen layer is decoded on the worker against the same catalogue; back
                // re-shows the PSD page passed in as screen.
                activity.work(() -> bitmap(PsdLayers.decode(file, catalog, layer)), bitmap -> viewer(activity, bitmap,
                        name + " · " + layer.name(), () -> activity.show(screen), null));
            }).show();
        });
    }

    /** A picture in RasterWorkspace view-only; pages, when there are several, adds a page choice. */
    private static void viewer(MainActivity activity, Bitmap bitmap, String status, Runnable back, Runnable pages) {
        LinearLayout page = activity.col();
        EditorChrome chrome = new EditorChrome(activity, 0xff2f9e44);
        LinearLayout bar = bar(activity, chrome, page, back);
        if (pages != null) bar.addView(chrome.button(tr("Halaman"), false, pages));
        page.addView(new RasterWorkspace(activity, bitmap, new RasterEdits(), false, true, status),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.show(page);
    }

    static void preview(MainActivity activity, File file, String name, String format) {
        // An empty preview list ends in a message; otherwise the first preview is shown.
        activity.work(() -> NativePreview.read(file, format), previews -> {
            if (previews.isEmpty()) activity.message(name, tr("File ini tidak memiliki pratinjau."));
            else previewPage(activity, previews, 0, name);
        });
    }

    private static void previewPage(MainActivity activity, List<NativePreview.Preview> previews, int index, String name) {
        NativePreview.Preview preview = previews.get(index);
        activity.work(() -> {
            // decodeByteArray returns null when the bytes are not an image Android can decode,
            // which becomes the unreadable-preview error.
            Bitmap bitmap = BitmapFactory.decodeByteArray(preview.image(), 0, preview.image().length);
            if (bitmap == null) throw new IOException("Pratinjau tidak dapat dibaca.");
            return bitmap;
        }, bitmap -> viewer(activity, bitmap, name + " · " + preview.label(), activity::home, previews.size() < 2 ? null : () -> {
            String[] labels = new String[previews.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = previews.get(i).label();
            new AlertDialog.Builder(activity).setTitle(tr("Halaman")).setItems(labels, (dialog, pick) -> previewPage(activity, previews, pick, name)).show();
        }));
    }

    /** A dialog of number fields; OK hands the values on, and bad numbers or a model's refusal are shown. */
    private static void numbers(MainActivity activity, String title, String[] labels, int[] start, Consumer<float[]> then) {
        LinearLayout form = activity.col();
        form.setPadding(activity.d(18), activity.d(8), activity.d(18), 0);
        EditText[] fields = new EditText[labels.length];
        for (int i = 0; i < labels.length; i++) {
            form.addView(activity.label(labels[i], 13, 0xff1d2a3d, false));
            fields[i] = new EditText(activity);
            fields[i].setSingleLine(true);
            fields[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // Starting values are whole numbers, but the fields accept signed decimals.
            fields[i].setText(String.valueOf(start[i]));
            form.addView(fields[i]);
        }
        new AlertDialog.Builder(activity).setTitle(title).setView(form).setNegativeButton(tr("Batal"), null).setPositiveButton("OK", (dialog, which) -> {
            float[] values = new float[fields.length];
            try {
                // Commas become dots so "1,5" parses as 1.5; one bad field aborts the whole dialog
                // before the callback runs.
                for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(fields[i].getText().toString().replace(',', '.'));
            } catch (NumberFormatException error) {
                activity.message(tr("Gagal"), tr("Isi angka yang valid."));
                return;
            }
            // An IllegalArgumentException thrown by the model while applying the values is shown
            // with its message instead of crashing.
            try { then.accept(values); } catch (IllegalArgumentException error) { activity.message(tr("Gagal"), tr(error.getMessage())); }
        }).show();
    }

    static void dxf(MainActivity activity, File file, String name) {
        activity.work(() -> {
            try (InputStream in = new FileInputStream(file)) { return new CadModel(DesignFormats.dxf(in)); }
        }, model -> cad(activity, model, name));
    }

    private static void cad(MainActivity activity, CadModel model, String name) {
        LinearLayout page = activity.col();
        EditorChrome chrome = new EditorChrome(activity, 0xff3b4a5c);
        CadCanvas canvas = new CadCanvas(activity, model);
        LinearLayout bar = bar(activity, chrome, page, activity::home);
        bar.addView(chrome.button(tr("Simpan"), false, () -> {
            // Copies the entity list at tap time so the saved file holds the entities as they were
            // when Save was pressed.
            List<CadModel.Entity> entities = new ArrayList<>(model.entities);
            activity.saveAs(name, "image/vnd.dxf", out -> CadModel.write(out, entities));
        }));
        bar.addView(chrome.button(tr("Garis"), false, () -> numbers(activity, tr("Tambah garis"), new String[]{"X1", "Y1", "X2", "Y2"},
                new int[4], values -> { model.add(values, false); canvas.fit(); })));
        bar.addView(chrome.button(tr("Lingkaran"), false, () -> numbers(activity, tr("Tambah lingkaran"), new String[]{tr("Pusat X"), tr("Pusat Y"), tr("Radius")},
                new int[]{0, 0, 1}, values -> { model.add(values, true); canvas.fit(); })));
        bar.addView(chrome.button(tr("Ubah"), false, () -> numbers(activity, tr("Geser, skala, putar"),
                new String[]{tr("Geser X"), tr("Geser Y"), tr("Skala"), tr("Putar (derajat)")}, new int[]{0, 0, 1, 0},
                values -> { model.transform(canvas.selected, values[0], values[1], values[2], values[3]); canvas.invalidate(); })));
        // Removing or undoing clears the selection, because the old index may now name another
        // entity or none.
        bar.addView(chrome.button(tr("Hapus"), false, () -> { model.remove(canvas.selected); canvas.selected = -1; canvas.invalidate(); }));
        bar.addView(chrome.button("Undo", false, () -> { model.undo(); canvas.selected = -1; canvas.invalidate(); }));
        bar.addView(chrome.button(tr("Utuh"), false, canvas::fit));
        // The status counts entities the model left out when reading the DXF.
        TextView status = activity.label(model.omitted > 0 ? name + " · " + model.omitted + " " + tr("tidak ditampilkan") : name, 12, 0xff1d2a3d, false);
        status.setPadding(activity.d(10), activity.d(5), activity.d(8), activity.d(5));
        page.addView(status);
        page.addView(canvas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.show(page);
    }

    static void obj(MainActivity activity, File file, String name) {
        activity.work(() -> {
            try (InputStream in = new FileInputStream(file)) { return WavefrontModel.read(in); }
        }, model -> {
            LinearLayout page = activity.col();
            EditorChrome chrome = new EditorChrome(activity, 0xff0f7c80);
            Wireframe wire = new Wireframe(activity, model);
            TextView status = activity.label(name, 12, 0xff1d2a3d, false);
            status.setPadding(activity.d(10), activity.d(5), activity.d(8), activity.d(5));
            LinearLayout bar = bar(activity, chrome, page, activity::home);
            // Saving writes the model currently held by the wireframe, including any transforms
            // applied so far.
            bar.addView(chrome.button(tr("Simpan"), false, () -> activity.saveAs(name, "model/obj", wire.model::write)));
            bar.addView(chrome.button(tr("Transformasi"), false, () -> numbers(activity, tr("Transformasi"),
                    new String[]{tr("Skala"), tr("Geser X"), tr("Geser Y"), tr("Geser Z"), tr("Putar (derajat)"), tr("Cermin (-1 tidak, 0 X, 1 Y, 2 Z)")},
                    new int[]{1, 0, 0, 0, 0, -1}, values -> activity.work(() -> wire.model.transform(values[0], values[1], values[2], values[3], values[4],
                            (int) values[5]), next -> { wire.model = next; wire.invalidate(); }))));
            page.addView(status);
            page.addView(wire, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            activity.show(page);
        });
    }

    /** The CAD canvas: the entities fitted to their bounds, y up, with pan, zoom and tap to pick. */
    static final class CadCanvas extends View {
        final CadModel model;
        int selected = -1;
        /**
         * Bounds in drawing units from fit; pan in screen pixels and zoom as a factor on top of
         * the fitted scale.
         */
        float minX, minY, maxX, maxY, zoom = 1, panX, panY;
        private float lastX, lastY, downX, downY;
        private boolean moved;
        private final float touch;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector pinch;

        CadCanvas(MainActivity activity, CadModel model) {
            super(activity);
            this.model = model;
            // 24dp serves both as the pick radius and, divided by three, as the movement that
            // turns a touch into a drag.
            touch = activity.d(24);
            setBackgroundColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(activity.d(1.5f));
            pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) { zoom(detector.getScaleFactor()); return true; }
            });
            // The constructor fits at once, so the bounds are set before the first draw.
            fit();
        }

        /** Takes the bounds of every entity again and resets pan and zoom. */
        void fit() {
            // Every point of every entity widens the bounds, which start inverted so the first
            // point sets them.
            minX = minY = Float.POSITIVE_INFINITY;
            maxX = maxY = Float.NEGATIVE_INFINITY;
            for (CadModel.Entity entity : model.entities) {
                float[] points = CadModel.points(entity);
                for (int i = 0; i + 1 < points.length; i += 2) {
                    minX = Math.min(minX, points[i]); maxX = Math.max(maxX, points[i]);
                    minY = Math.min(minY, points[i + 1]); maxY = Math.max(maxY, points[i + 1]);
                }
            }
            zoom = 1; panX = panY = 0;
            invalidate();
        }

        /** Zooms about the view's centre. */
        void zoom(float factor) {
            // Scaling the pan along with the zoom keeps the drawing point under the view's centre
            // in place.
            panX *= factor; panY *= factor; zoom *= factor;
            invalidate();
        }

        /** Screen pixels per drawing unit: the bounds fill 90% of the view (a zero span gives way to the other), times the zoom. */
        float scale() {
            // Example: bounds 100 wide and 50 high in a 1000×800 view give min(10, 16) × 0.9 = 9
            // pixels per unit at zoom 1.
            return Math.min(getWidth() / (maxX - minX), getHeight() / (maxY - minY)) * .9f * zoom;
        }

        /**
         * The centre of the bounds maps to the view's centre plus the pan.
         */
        float screenX(float x) { return getWidth() / 2f + panX + (x - (minX + maxX) / 2f) * scale(); }

        /** DXF y points up, the screen's down. */
        float screenY(float y) { return getHeight() / 2f + panY - (y - (minY + maxY) / 2f) * scale(); }

        /** The entity with a segment nearest to the screen point, within 24dp, or -1. */
        int pick(float x, float y) {
            int best = -1;
            float limit = touch;
            for (int index = 0; index < model.entities.size(); index++) {
                float[] points = CadModel.points(model.entities.get(index));
                for (int i = 0; i + 1 < points.length; i += 2) {
                    // Pairs each point with the next one; the last point is paired with itself and
                    // measured as a point. With three points (six floats), i = 0, 2, 4 gives next
                    // 2, 4, 4.
                    int next = Math.min(i + 2, points.length - 2);
                    float distance = distance(x, y, screenX(points[i]), screenY(points[i + 1]), screenX(points[next]), screenY(points[next + 1]));
                    // Each hit tightens the limit, so the nearest entity within range wins; on
                    // equal distance the later entity replaces the earlier one.
                    if (distance <= limit) { limit = distance; best = index; }
                }
            }
            return best;
        }

        /** Distance from (x, y) to the segment a–b; a zero-length segment is its point. */
        static float distance(float x, float y, float ax, float ay, float bx, float by) {
            float dx = bx - ax, dy = by - ay, length = dx * dx + dy * dy;
            // t is the projection of the point onto the segment, clamped to 0–1 so the nearest
            // point stays on the segment itself.
            float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / length));
            return (float) Math.hypot(x - ax - t * dx, y - ay - t * dy);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (int index = 0; index < model.entities.size(); index++) {
                float[] points = CadModel.points(model.entities.get(index));
                Path path = new Path();
                // Each entity is one open path through its points in order.
                path.moveTo(screenX(points[0]), screenY(points[1]));
                for (int i = 2; i + 1 < points.length; i += 2) path.lineTo(screenX(points[i]), screenY(points[i + 1]));
                paint.setColor(index == selected ? 0xffe8590c : 0xff1d2a3d);
                canvas.drawPath(path, paint);
            }
        }

        /** One finger pans, two pinch; a touch that barely moves picks an entity. */
        @Override public boolean onTouchEvent(MotionEvent event) {
            pinch.onTouchEvent(event);
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                // A new touch starts as a possible tap until it moves or a second finger arrives.
                case MotionEvent.ACTION_DOWN -> { lastX = downX = x; lastY = downY = y; moved = false; }
                // A second finger marks the gesture as moved, so lifting after a pinch never
                // picks.
                case MotionEvent.ACTION_POINTER_DOWN -> moved = true;
                case MotionEvent.ACTION_MOVE -> {
                    // Panning only with one finger and no pinch in progress keeps a pinch from
                    // also dragging the drawing.
                    if (event.getPointerCount() == 1 && !pinch.isInProgress()) { panX += x - lastX; panY += y - lastY; invalidate(); }
                    lastX = x; lastY = y;
                    // Movement beyond 8dp (a third of 24dp) from the down point makes it a drag;
                    // once set it stays set until the next down.
                    moved |= Math.hypot(x - downX, y - downY) > touch / 3;
                }
                case MotionEvent.ACTION_UP -> {
                    // A tap on empty space yields -1 and so clears the selection.
                    if (!moved) { selected = pick(x, y); invalidate(); }
                    performClick();
                }
                default -> { }
            }
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }
    }

    /** The OBJ wireframe: the normalised vertices turned by yaw and pitch, drawn flat with y up; a drag turns it. */
    static final class Wireframe extends View {
        WavefrontModel model;
        /**
         * Starting angles in degrees; a drag changes both without limit.
         */
        float yaw = 30, pitch = 20;
        private float lastX, lastY;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Wireframe(MainActivity activity, WavefrontModel model) {
            super(activity);
            this.model = model;
            setBackgroundColor(0xff171b21);
            paint.setColor(0xff7fd8dc);
            paint.setStrokeWidth(activity.d(1));
        }

        /** Screen x, y of every vertex: largest span 1 takes 80% of the shorter side, centred. */
        float[] project() {
            float[] xyz = model.xyz, out = new float[xyz.length / 3 * 2];
            double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch);
            // Yaw turns the model about the vertical axis; pitch then tilts the turned result
            // toward the viewer.
            float cy = (float) Math.cos(yawRad), sy = (float) Math.sin(yawRad), cp = (float) Math.cos(pitchRad), sp = (float) Math.sin(pitchRad);
            float size = Math.min(getWidth(), getHeight()) * .8f;
            for (int i = 0, o = 0; i < xyz.length; i += 3, o += 2) {
                // Example: at yaw 90 the new x is the old z, so a vertex at (0, 0, 0.5) lands half
                // a size right of centre before pitch.
                float x = xyz[i] * cy + xyz[i + 2] * sy, z = -xyz[i] * sy + xyz[i + 2] * cy;
                out[o] = getWidth() / 2f + x * size;
                // Subtracted from the centre because screen y grows downward.
                out[o + 1] = getHeight() / 2f - (xyz[i + 1] * cp - z * sp) * size;
            }
            return out;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float[] screen = project();
            int[] edges = model.edges;
            // Edges are index pairs, so each pair becomes four floats: edges [0, 1, 1, 2] fill
            // eight floats for two lines.
            float[] lines = new float[edges.length * 2];
            for (int i = 0; i < edges.length; i += 2) {
                lines[i * 2] = screen[edges[i] * 2]; lines[i * 2 + 1] = screen[edges[i] * 2 + 1];
                lines[i * 2 + 2] = screen[edges[i + 1] * 2]; lines[i * 2 + 3] = screen[edges[i + 1] * 2 + 1];
            }
            canvas.drawLines(lines, paint);
        }

        /** Half a degree per pixel. */
        @Override public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                yaw += (x - lastX) / 2f;
                pitch += (y - lastY) / 2f;
                invalidate();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
            // Last position is updated on every event, including down, so the first move turns by
            // the distance from the touch point only.
            lastX = x; lastY = y;
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
