/*
 * Robolectric tests of the design viewers: raster images, layered and flat PSD, editable DXF
 * drawings, OBJ wireframes and the embedded previews of CDR, SKP and DWG files, plus direct
 * geometry checks of CadCanvas and Wireframe. Test files are written into a TemporaryFolder and
 * opened through open(), which keeps the started activity in the activity field that find() and
 * save() read. Exports and saves go through save(), which answers the app's document-creation
 * request with a file in the same folder. The result is then parsed back with DesignFormats or
 * WavefrontModel and compared.
 */
package com.alnonia.office;

import static com.alnonia.office.OfficeFiles.choose;
import static com.alnonia.office.OfficeFiles.click;
import static com.alnonia.office.OfficeFiles.dialog;
import static com.alnonia.office.OfficeFiles.enter;
import static com.alnonia.office.OfficeFiles.message;
import static com.alnonia.office.OfficeFiles.showing;
import static com.alnonia.office.OfficeFiles.settle;
import static com.alnonia.office.OfficeFiles.start;
import static com.alnonia.office.OfficeFiles.views;
import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesignScreensTest {
    /**
     * Opaque ARGB colours, used both to build tiny test images and to compare decoded pixels.
     */
    private static final int R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, W = 0xffffffff, K = 0xff000000, Y = 0xffffff00;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Test
    public void photoTurnsAndExportsAFlatPsd() throws Exception {
        // The colours are laid out row by row: R, G, B on the top row and W, K, Y below, 3 wide
        // and 2 high.
        open(file("shot.png", png(new int[]{R, G, B, W, K, Y}, 3, 2)));
        assertTrue(showing(activity, "shot.png"));
        click(activity, "Putar 90°");
        click(activity, tr("Ekspor") + " PSD");
        DesignFormats.Raster out;
        try (InputStream in = new FileInputStream(save("shot.psd"))) { out = DesignFormats.psd(in); }
        // A quarter turn: 3×2 becomes 2×3 (legacy graphics draw no rotated pixels; native ones gave W,R/K,G/Y,B).
        assertEquals(2, out.width);
        assertEquals(3, out.height);
    }

    @Test
    public void psdShowsLayersAndExportsTheComposite() throws Exception {
        open(file("layer.psd", layeredPsd()));
        assertTrue(showing(activity, "layer.psd"));
        // Each list item reads name, a hidden marker when set, and opacity; Rahasia's opacity byte
        // 128 gives 128/255 ≈ 50.2 %, shown as 50%.
        click(activity, "Layer");
        assertEquals(List.of("Latar · " + tr("opasitas") + " 100%", "Rahasia · " + tr("tersembunyi") + " · " + tr("opasitas") + " 50%"), Arrays.stream(shadowOf(dialog()).getItems()).map(CharSequence::toString).toList());
        // Choosing a layer shows that layer alone and appends its name to the title; the back
        // arrow returns to the whole image before exporting.
        choose(activity, 1);
        assertTrue(showing(activity, "layer.psd · Rahasia"));
        click(activity, "‹");
        click(activity, tr("Ekspor") + " PNG");
        // The exported 2×2 pixels equal the composite image data written last in layeredPsd, not
        // the layer channels, so the hidden layer does not reach the export.
        Bitmap png = BitmapFactory.decodeFile(save("layer.png").getPath());
        int[] pixels = new int[4];
        png.getPixels(pixels, 0, 2, 0, 0, 2, 2);
        assertArrayEquals(new int[]{R, G, B, W}, pixels);

        // A PSD written flat has no layer table, and says so.
        ByteArrayOutputStream flat = new ByteArrayOutputStream();
        // The callback fills each row's pixels; with width 2 and height 1 this writes a single row
        // R, B.
        DesignFormats.writeFlatPsd(flat, 2, 1, (y, px) -> { px[0] = R; px[1] = B; });
        open(file("flat.psd", flat.toByteArray()));
        click(activity, "Layer");
        assertEquals(tr("PSD ini tidak memiliki layer yang dapat ditampilkan."), message());
    }

    @Test
    public void dxfAddsPicksTransformsDeletesUndoesAndSaves() throws Exception {
        // The drawing holds block B with one line from (0,0) to (1,0), then these entities: a line
        // (0,0)–(10,0), a circle at (5,5) with radius 2, an insert of B at (20,10) and one TEXT
        // entity; the title counts one entity as not drawn.
        open(file("plan.dxf", ("0\nSECTION\n2\nBLOCKS\n0\nBLOCK\n2\nB\n10\n0\n20\n0\n0\nLINE\n10\n0\n20\n0\n11\n1\n21\n0\n0\nENDBLK\n0\nENDSEC\n"
                + "0\nSECTION\n2\nENTITIES\n0\nLINE\n10\n0\n20\n0\n11\n10\n21\n0\n0\nCIRCLE\n10\n5\n20\n5\n40\n2\n0\nINSERT\n2\nB\n10\n20\n20\n10\n"
                + "0\nTEXT\n10\n0\n20\n0\n1\nhi\n0\nENDSEC\n0\nEOF\n").getBytes(StandardCharsets.US_ASCII)));
        assertTrue(showing(activity, "plan.dxf · 1 " + tr("tidak ditampilkan")));
        click(activity, "Garis");
        // Adds the line (0,20)–(10,20), which becomes entity 3 after the three drawn entities read
        // from the file.
        enter(activity, "0", "20", "10", "20");
        click(activity, "Lingkaran");
        // A radius of 0 is refused; the retry with 3 adds a circle at (30,0) as entity 4, whose
        // right edge at 33 becomes maxX of the saved drawing.
        enter(activity, "30", "0", "0");
        assertEquals(tr("Radius harus lebih dari nol."), message());
        click(activity, "Lingkaran");
        enter(activity, "30", "0", "3");
        DesignScreens.CadCanvas canvas = find(DesignScreens.CadCanvas.class);
        assertTrue(canvas.getWidth() > 0);
        // Tapping the midpoint of the added line picks entity 3.
        tap(canvas, 5, 20);
        assertEquals(3, canvas.selected);
        click(activity, "Ubah");
        // These values move the selected line by 1 in x and 2 in y, as the saved path
        // (1,22)–(11,22) shows.
        enter(activity, "1", "2", "1", "0");
        // The first line is deleted and the undo brings it back, so it still leads the saved
        // paths.
        tap(canvas, 2, 0);
        click(activity, "Hapus");
        click(activity, "Undo");
        // (20.5,10) lies on the inserted block's line, so entity 2, the insert, is picked and
        // deleted and never reaches the file.
        tap(canvas, 20.5f, 10);
        assertEquals(2, canvas.selected);
        click(activity, "Hapus");
        click(activity, "Simpan");
        DesignFormats.Drawing saved;
        try (InputStream in = new FileInputStream(save("plan.dxf"))) { saved = DesignFormats.dxf(in); }
        // The first line, the read circle as 72 lines, the moved line and the new circle.
        assertEquals(75, saved.paths.size());
        assertArrayEquals(new float[]{0, 0, 10, 0}, saved.paths.get(0), 0);
        assertArrayEquals(new float[]{1, 22, 11, 22}, saved.paths.get(73), 0);
        assertEquals(33, saved.maxX, 1e-3);
    }

    @Test
    public void objTurnsTransformsAndSaves() throws Exception {
        StringBuilder cube = new StringBuilder();
        // Bits 0, 1 and 2 of i give x, y and z, so all eight cube corners are listed; OBJ face
        // indexes count from 1.
        for (int i = 0; i < 8; i++) cube.append("v ").append(i & 1).append(' ').append(i >> 1 & 1).append(' ').append(i >> 2 & 1).append('\n');
        cube.append("f 1 2 4 3\nf 5 6 8 7\nf 1 2 6 5\nf 3 4 8 7\nf 1 3 7 5\nf 2 4 8 6\n");
        open(file("cube.obj", cube.toString().getBytes(StandardCharsets.US_ASCII)));
        assertTrue(showing(activity, "cube.obj"));
        DesignScreens.Wireframe wire = find(DesignScreens.Wireframe.class);
        float[] before = wire.project();
        // The 60 px drag to the right raises yaw from 0 to 60, and the projected x of the first
        // vertex moves by more than 1 px.
        wire.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        wire.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 160, 100, 0));
        assertEquals(60, wire.yaw, 1e-3);
        assertNotEquals(before[2], wire.project()[2], 1);
        click(activity, "Transformasi");
        // A set of transform values ending in -1 is refused with the invalid-transform message.
        enter(activity, "0", "0", "0", "0", "0", "-1");
        assertEquals(tr("Transformasi tidak valid."), message());
        click(activity, "Transformasi");
        enter(activity, "2", "1", "0", "0", "90", "0");
        click(activity, "Simpan");
        WavefrontModel saved;
        try (InputStream in = new FileInputStream(save("cube.obj"))) { saved = WavefrontModel.read(in); }
        // Mirrored in x, doubled, turned 90° about y and moved 1 in x: (1,0,0) → (1,0,2), (0,0,1) → (3,0,0).
        assertArrayEquals(new float[]{1, 0, 0, 1, 0, 2}, Arrays.copyOf(saved.base, 6), 1e-5f);
        assertArrayEquals(new float[]{3, 0, 0}, Arrays.copyOfRange(saved.base, 12, 15), 1e-5f);
        // Six quads give 24 edge entries, but shared sides count once, leaving the 12 cube edges
        // stored as index pairs.
        assertEquals(12, saved.edges.length / 2);
    }

    @Test
    public void nativePreviewsShowPageByPage() throws Exception {
        byte[] small = png(new int[]{R, G, B, W, K, Y}, 3, 2);
        ByteArrayOutputStream cdr = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(cdr)) {
            // The mimetype entry is written first with its type string, then two preview PNG
            // pages; each page becomes one entry of the page list.
            for (String[] entry : new String[][]{{"mimetype", null}, {"previews/page1.png", null}, {"previews/page2.png", null}}) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[0].equals("mimetype") ? "application/x-vnd.corel.zcf.draw.document+zip".getBytes(StandardCharsets.US_ASCII) : small);
            }
        }
        open(file("art.cdr", cdr.toByteArray()));
        assertTrue(showing(activity, "art.cdr · Halaman 1"));
        click(activity, "Halaman");
        assertEquals(2, shadowOf(dialog()).getItems().length);
        choose(activity, 1);
        assertTrue(showing(activity, "art.cdr · Halaman 2"));

        ByteArrayOutputStream skp = new ByteArrayOutputStream();
        // The SKP file is its ASCII signature padded with zeros to 40 bytes, followed by the PNG
        // that the viewer shows as the SKP thumbnail.
        skp.write(Arrays.copyOf("SketchUp Model".getBytes(StandardCharsets.US_ASCII), 40));
        skp.write(small);
        open(file("house.skp", skp.toByteArray()));
        assertTrue(showing(activity, "house.skp · Thumbnail SKP"));

        ByteArrayOutputStream dwg = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(dwg);
        // Integer.reverseBytes turns DataOutputStream's big-endian ints into little-endian ones;
        // the header fields and the fixed byte run are followed by the PNG the viewer shows.
        out.write(Arrays.copyOf("AC1018".getBytes(StandardCharsets.US_ASCII), 0x0d));
        out.writeInt(Integer.reverseBytes(32));
        out.write(new byte[32 - 0x11]);
        out.write(new byte[]{31, 37, 109, 7, (byte) 0xd4, 54, 40, 40, (byte) 0x9d, 87, (byte) 0xca, 63, (byte) 0x9d, 68, 16, 43});
        out.writeInt(Integer.reverseBytes(1));
        out.writeByte(1);
        out.writeByte(6);
        out.writeInt(Integer.reverseBytes(32 + 21 + 9));
        out.writeInt(Integer.reverseBytes(small.length));
        out.write(small);
        open(file("plan.dwg", dwg.toByteArray()));
        assertTrue(showing(activity, "plan.dwg · Thumbnail DWG"));
        // A single preview offers no page button.
        assertFalse(showing(activity, tr("Halaman")));

        // A file holding only the version string and zero padding has no preview, and opening it
        // reports that.
        open(file("empty.dwg", Arrays.copyOf("AC1018".getBytes(StandardCharsets.US_ASCII), 64)));
        assertEquals(tr("File ini tidak memiliki pratinjau."), message());
    }

    @Test
    public void cadCanvasFitsWithYUpAndPicksTheNearestEntity() throws Exception {
        DesignFormats.Drawing drawing = new DesignFormats.Drawing();
        drawing.add(new float[]{0, 0, 100, 0});
        drawing.add(new float[]{0, 1, 100, 1});
        CadModel model = new CadModel(drawing);
        // The circle at (50,20) with radius 10 raises the top of the bounds to 30.
        model.add(new float[]{50, 20, 10}, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DesignScreens.CadCanvas canvas = new DesignScreens.CadCanvas(main, model);
        // Laying out at 400×200 gives the canvas a size to fit the drawing into.
        canvas.layout(0, 0, 400, 200);
        // Bounds 0..100 × 0..30: the width fills 90% of 400, centred, and larger y is higher up.
        assertEquals(20, canvas.screenX(0), 1e-3);
        assertEquals(380, canvas.screenX(100), 1e-3);
        // The scale is 360 / 100 = 3.6 px per unit, so the 30-unit height spans 108 px centred on
        // y 100, putting y 0 at 100 + 15 × 3.6 = 154.
        assertEquals(100 + 15 * 3.6f, canvas.screenY(0), 1e-3);
        assertTrue(canvas.screenY(10) < canvas.screenY(0));
        // Nearest of two close lines; a circle is picked at its rim, not its empty centre; far away picks nothing.
        assertEquals(1, canvas.pick(canvas.screenX(20), canvas.screenY(0.7f)));
        assertEquals(0, canvas.pick(canvas.screenX(20), canvas.screenY(0.3f)));
        // (50,30) lies on the circle's rim, 10 from its centre, so it picks entity 2.
        assertEquals(2, canvas.pick(canvas.screenX(50), canvas.screenY(30)));
        assertEquals(-1, canvas.pick(canvas.screenX(50), canvas.screenY(20)));
        // Screen y 5 px is far above every entity, so nothing is picked.
        assertEquals(-1, canvas.pick(canvas.screenX(20), 5));
        // Zoom keeps the centre and scales distances from it.
        canvas.zoom(2);
        // With the view centre at x 200 held fixed, x 0 was 180 px left of it and is now 360 px
        // left, at −160.
        assertEquals(200 - 2 * 180, canvas.screenX(0), 1e-3);
        assertEquals(0, canvas.pick(canvas.screenX(40), canvas.screenY(0)));
        // One horizontal line has no height: the width alone sets the scale.
        DesignFormats.Drawing line = new DesignFormats.Drawing();
        line.add(new float[]{-5, 3, 5, 3});
        DesignScreens.CadCanvas flat = new DesignScreens.CadCanvas(main, new CadModel(line));
        flat.layout(0, 0, 400, 200);
        // The span is 10 units, so 360 px / 10 = 36 px per unit; with no height the line sits on
        // the vertical centre, y 100.
        assertEquals(360 / 10f, flat.scale(), 1e-3);
        assertEquals(100, flat.screenY(3), 1e-3);
    }

    @Test
    public void wireframeFillsTheShorterSideWithYUp() throws Exception {
        WavefrontModel model = WavefrontModel.read(new java.io.ByteArrayInputStream("v 0 0 0\nv 2 4 0\nv 0 0 1\nl 1 2 3\n".getBytes(StandardCharsets.US_ASCII)));
        DesignScreens.Wireframe wire = new DesignScreens.Wireframe(Robolectric.buildActivity(MainActivity.class).setup().get(), model);
        wire.layout(0, 0, 400, 200);
        // Zero yaw and pitch make the projection a plain front view, so z drops out.
        wire.yaw = wire.pitch = 0;
        // Largest span 4 → 1 → 160 px (80% of 200), centred; y up.
        assertArrayEquals(new float[]{160, 180, 240, 20, 160, 180}, wire.project(), 1e-3f);
    }

    /**
     * Each open replaces activity, so find() and save() always act on the newest activity.
     */
    private void open(File file) throws Exception { activity = start(file); }

    private File file(String name, byte[] data) throws Exception {
        // newFolder gives every file its own directory, so names can repeat across opens.
        File file = new File(folder.newFolder(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] png(int[] colors, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The array is read row by row as ARGB_8888, and PNG is lossless, so the colours decode
        // back exactly.
        Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns the first view of the type in the window; get(0) throws when none is shown.
     */
    private <T extends View> T find(Class<T> type) { return views(activity.getWindow().getDecorView(), type).get(0); }

    private void tap(DesignScreens.CadCanvas canvas, float x, float y) throws Exception {
        // Drawing coordinates are turned into screen points first, so the tap follows the canvas's
        // current fit and zoom.
        float sx = canvas.screenX(x), sy = canvas.screenY(y);
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sx, sy, 0));
        // Down and up at the same point 10 ms apart make a tap, not a drag.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, sx, sy, 0));
    }

    private File save(String name) throws Exception {
        // The app must have asked for ACTION_CREATE_DOCUMENT with the expected file name as title;
        // the answer points at a "saved-" file in the temporary root, and settle lets the write
        // finish before the file is returned.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(name, picker.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(folder.getRoot(), "saved-" + name);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        settle(activity);
        return out;
    }

    /** 2×2 RGB with two raw layers: "Latar" over the whole image and "Rahasia", hidden at half opacity, 1×2 at x 1 with alpha. */
    private static byte[] layeredPsd() throws Exception {
        ByteArrayOutputStream layers = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(layers);
        // The layer count, 2, starts the layer table.
        table.writeShort(2);
        // Each spec is name, left, width, opacity byte, flags byte and channel ids, with -1 as the
        // alpha channel; flags 2 marks Rahasia hidden.
        Object[][] specs = {{"Latar", 0, 2, 255, 0, new int[]{0, 1, 2}}, {"Rahasia", 1, 1, 128, 2, new int[]{-1, 0, 1, 2}}};
        for (Object[] spec : specs) {
            int left = (int) spec[1], width = (int) spec[2];
            // Bounds are written as top, left, bottom, right, so Rahasia covers x 1 to 2 over both
            // rows.
            table.writeInt(0); table.writeInt(left); table.writeInt(2); table.writeInt(left + width);
            int[] channels = (int[]) spec[5];
            table.writeShort(channels.length);
            // Each channel's length is a 2-byte compression field plus width × 2 raw bytes.
            for (int id : channels) { table.writeShort(id); table.writeInt(2 + width * 2); }
            table.writeBytes("8BIMnorm");
            table.write(new byte[]{(byte) (int) spec[3], 0, (byte) (int) spec[4], 0});
            String name = (String) spec[0];
            // The Pascal name, length byte included, is padded to a multiple of 4: "Latar" has 5
            // letters, so (5 + 4) / 4 × 4 = 8 bytes, one length byte and seven name bytes.
            int padded = (name.length() + 4) / 4 * 4;
            // The extra-data length covers two empty 4-byte blocks plus the padded name.
            table.writeInt(8 + padded); table.writeInt(0); table.writeInt(0);
            table.writeByte(name.length());
            table.write(Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), padded - 1));
        }
        for (Object[] spec : specs) for (int id : (int[]) spec[5]) {
            table.writeShort(0);
            // Each channel starts with compression 0, raw, then alpha bytes of 255 or colour bytes
            // 40 × id + i.
            for (int i = 0; i < (int) spec[2] * 2; i++) table.writeByte(id < 0 ? 255 : 40 * id + i);
        }
        ByteArrayOutputStream psd = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(psd);
        // Header: signature, version 1, six reserved bytes, 3 channels, height and width 2, depth
        // 8 and colour mode 3, RGB.
        out.writeBytes("8BPS"); out.writeShort(1); out.write(new byte[6]); out.writeShort(3);
        out.writeInt(2); out.writeInt(2); out.writeShort(8); out.writeShort(3);
        // Empty colour-mode data and image-resource sections.
        out.writeInt(0); out.writeInt(0);
        // The layer-and-mask section length counts the 4-byte layer-info length that follows plus
        // the table itself.
        out.writeInt(layers.size() + 4); out.writeInt(layers.size()); out.write(layers.toByteArray());
        out.writeShort(0);
        int[] composite = {R, G, B, W};
        // The composite is raw and planar: every pixel's red byte, then green, then blue, with
        // writeByte keeping the low 8 bits of each shifted colour.
        for (int shift = 16; shift >= 0; shift -= 8) for (int color : composite) out.writeByte(color >> shift);
        return psd.toByteArray();
    }
}
