/*
 * Decodes flat 8-bit RGB or grayscale PSD images into a downsampled ARGB preview raster, writes
 * flat RGB PSD files from row callbacks, and turns ASCII DXF drawings into 2D point paths with
 * bounds. The PSD reader checks the header, skips the three length-prefixed sections, picks a
 * sampling step, then decodes each color channel row by row and ORs its bytes into one shared
 * Raster. The DXF reader pairs code and value lines through a byte-capped stream and groups them
 * per entity. It stores BLOCKS and ENTITIES members in a DxfCollector, whose render pass expands
 * INSERT references under affine transforms into a Drawing. Size, count and depth limits either
 * throw IOException or count the affected entity as omitted.
 */
package com.alnonia.office;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.InflaterInputStream;

/** Pembaca desain lokal untuk file PSD flat dan DXF 2D tanpa dependensi asing. */
final class DesignFormats {
    /**
     * Upper bound on each of the three section lengths the reader skips; it is 256 MiB.
     */
    private static final long MAX_PSD_BYTES = 268_435_456L;
    /**
     * Any path with a coordinate whose absolute value exceeds this is dropped whole by
     * Drawing.add.
     */
    private static final double MAX_DXF_COORDINATE = 10_000_000_000D;

    /**
     * Holds the sampled preview: width and height are the downsampled size, and the original
     * fields keep the PSD's real size.
     */
    static final class Raster {
        final int width;
        final int height;
        final int originalWidth;
        final int originalHeight;
        /**
         * Row-major ARGB pixels, out.width per row; every channel reader ORs its bits into these.
         */
        final int[] colors;

        Raster(int width, int height, int originalWidth, int originalHeight) {
            this.width = width;
            this.height = height;
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
            // psd() only builds rasters of at most 10 million pixels, so this int product cannot
            // overflow.
            colors = new int[width * height];
            // Starting every pixel as opaque black leaves the color bits zero, so each channel can
            // OR its byte in without clearing first.
            Arrays.fill(colors, 0xFF000000);
        }
    }

    /**
     * Must fill pixels, an array of the output width, with the ARGB colors of row y; writeFlatPsd
     * asks for each row once per channel, three times in all.
     */
    interface PixelRows {
        void load(int y, int[] pixels);
    }

    /**
     * Returns a raster whose longest side is at most 8,192 and whose area is at most 10 million
     * pixels, sampled every step-th row and column; only the color channels are read, and any
     * extra channels after them are left unread.
     */
    static Raster psd(InputStream source) throws IOException {
        DataInputStream in =
                new DataInputStream(new BufferedInputStream(source));
        // Checks the four-byte PSD signature and version 1.
        if (in.readInt() != 0x38425053 || in.readUnsignedShort() != 1) {
            throw new IOException("Bukan file PSD yang didukung.");
        }
        // Skips the six reserved header bytes.
        skip(in, 6);
        int channels = in.readUnsignedShort();
        int height = in.readInt();
        int width = in.readInt();
        int depth = in.readUnsignedShort();
        int mode = in.readUnsignedShort();
        // Rejects empty images, sides over 30,000, more than 56 channels and more than 100 million
        // source pixels before anything is allocated.
        if (width < 1 || height < 1 || width > 30_000 || height > 30_000
                || channels < 1 || channels > 56
                || (long) width * height > 100_000_000L) {
            throw new IOException("Ukuran PSD melebihi batas pratinjau.");
        }
        // Mode 3 is RGB, with three color channels, and mode 1 is grayscale, with one; any other
        // mode maps to 0 and is rejected below.
        int colorChannels = mode == 3 ? 3 : mode == 1 ? 1 : 0;
        if (colorChannels == 0 || depth != 8 || channels < colorChannels) {
            throw new IOException(
                    "Pratinjau mendukung PSD RGB atau grayscale 8-bit.");
        }
        // The color mode data, image resources and layer/mask sections each start with an unsigned
        // 32-bit length and are skipped unread.
        for (int section = 0; section < 3; section++) {
            long length = Integer.toUnsignedLong(in.readInt());
            if (length > MAX_PSD_BYTES) {
                throw new IOException("Bagian PSD terlalu besar.");
            }
            skip(in, length);
        }
        // PSD compression 0 is raw, 1 is PackBits RLE, 2 is zip and 3 is zip with prediction;
        // larger values are refused.
        int compression = in.readUnsignedShort();
        if (compression > 3) {
            throw new IOException("Kompresi pratinjau PSD ini belum didukung.");
        }

        // Perkecil dengan langkah sampel agar bitmap pratinjau tetap ringkas.
        int step = 1;
        // Raises step until the sampled area is at most 10 million and the longer side fits in
        // 8,192; for example, 30000x20000 needs step 8, giving 3750x2500 = 9.375 million, since
        // step 7 still gives about 12.25 million.
        while (true) {
            int rasterWidth = (width + step - 1) / step;
            int rasterHeight = (height + step - 1) / step;
            if ((long) rasterWidth * rasterHeight <= 10_000_000L
                    && (Math.max(width, height) + step - 1) / step <= 8_192) {
                break;
            }
            step++;
        }
        Raster out = new Raster(
                (width + step - 1) / step, (height + step - 1) / step,
                width, height);
        // With RLE, the file stores a 2-byte packed length for every row of every channel, channel
        // by channel; all are read to move past the table, but only the color channels' lengths
        // are kept, at index channel * height + y.
        int[] packedLengths = null;
        if (compression == 1) {
            packedLengths = new int[height * colorChannels];
            for (int i = 0; i < height * channels; i++) {
                int length = in.readUnsignedShort();
                if (i < packedLengths.length) {
                    packedLengths[i] = length;
                }
            }
        }
        // Zip data forms one deflate stream over all channels, so one InflaterInputStream is kept
        // for the whole loop; raw and RLE data are read straight from in.
        InputStream read = compression >= 2 ? new InflaterInputStream(in) : in;
        try {
            byte[] row = new byte[width];
            for (int channel = 0; channel < colorChannels; channel++) {
                for (int y = 0; y < height; y++) {
                    if (compression == 1) {
                        int length = packedLengths[channel * height + y];
                        // Rows off the sampling grid are skipped by their exact packed length, so
                        // the stream stays aligned on the next row.
                        if (y % step != 0) {
                            skip(in, length);
                            continue;
                        }
                        byte[] packed = new byte[length];
                        in.readFully(packed);
                        // Expands into exactly width bytes or throws, so row never keeps stale
                        // bytes from an earlier row.
                        packBits(packed, row);
                    } else {
                        // Raw and inflated rows are always width bytes long, so skipping a row off
                        // the grid means skipping width bytes.
                        if (y % step != 0) {
                            skip(read, width);
                            continue;
                        }
                        readFully(read, row);
                    }
                    // Prediction stores each byte as a delta from its left neighbour, summed with
                    // byte wraparound; stored 10, 5, 250 becomes 10, 15, 9.
                    if (compression == 3) {
                        for (int x = 1; x < width; x++) {
                            row[x] = (byte) (row[x] + row[x - 1]);
                        }
                    }
                    // The output row is y / step, and x advances by step while index advances by
                    // one, giving ceil(width / step) = out.width samples.
                    int rowStart = (y / step) * out.width;
                    for (int x = 0, index = rowStart; x < width; x += step, index++) {
                        int value = row[x] & 0xFF;
                        // Grayscale copies one byte into red, green and blue (0x80 gives
                        // 0x808080); RGB channel 0 shifts by 16 into red, channel 1 by 8 into
                        // green, and channel 2 by 0 into blue.
                        out.colors[index] |= colorChannels == 1
                                ? value * 0x010101
                                : value << (16 - channel * 8);
                    }
                }
            }
        } finally {
            // Closing the InflaterInputStream also closes the wrapped streams down to source; in
            // the raw and RLE cases source stays open.
            if (read != in) read.close();
        }
        return out;
    }

    /**
     * Writes a 3-channel 8-bit RGB header with empty sections and raw data in planar order, all
     * red rows first, then green, then blue; it flushes but does not close target.
     */
    static void writeFlatPsd(
            OutputStream target, int width, int height, PixelRows rows)
            throws IOException {
        if (width < 1 || height < 1
                || (long) width * height > 10_000_000L) {
            throw new IOException("Ukuran hasil melebihi kapasitas PSD lokal.");
        }
        DataOutputStream out =
                new DataOutputStream(new BufferedOutputStream(target));
        out.writeInt(0x38425053);
        out.writeShort(1);
        // Six reserved zero bytes, followed by the channel count 3, height, width, depth 8 and
        // color mode 3 (RGB).
        out.write(new byte[6]);
        out.writeShort(3);
        out.writeInt(height);
        out.writeInt(width);
        out.writeShort(8);
        out.writeShort(3);
        // Zero lengths for the color mode data, image resources and layer/mask sections, which
        // psd() skips.
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(0); // Raw RGB channels; tanpa transparansi.
        int[] source = new int[width];
        byte[] row = new byte[width];
        // A shift of 16 selects red, 8 green and 0 blue, so the planes come out in PSD channel
        // order.
        for (int shift = 16; shift >= 0; shift -= 8) {
            for (int y = 0; y < height; y++) {
                rows.load(y, source);
                for (int x = 0; x < width; x++) {
                    int color = source[x];
                    int alpha = color >>> 24;
                    // Blends the channel over white with rounding: alpha 0 gives 255, alpha 255
                    // keeps the value, and red 255 at alpha 128 gives (32640 + 32385 + 127) / 255
                    // = 255.
                    row[x] = (byte) ((((color >>> shift) & 0xFF) * alpha
                            + (255 - alpha) * 255 + 127) / 255);
                }
                out.write(row);
            }
        }
        out.flush();
    }

    /**
     * Keeps reading until target is full; a read of 0 or -1 bytes is treated as end of stream.
     */
    private static void readFully(InputStream source, byte[] target)
            throws IOException {
        for (int done = 0; done < target.length; ) {
            int read = source.read(target, done, target.length - done);
            if (read < 1) throw new EOFException();
            done += read;
        }
    }

    /**
     * InputStream.skip may skip fewer bytes or none, so when it makes no progress one byte is read
     * to tell a stall from end of stream.
     */
    private static void skip(InputStream source, long bytes) throws IOException {
        while (bytes > 0) {
            long skipped = source.skip(bytes);
            if (skipped <= 0) {
                if (source.read() < 0) throw new EOFException();
                skipped = 1;
            }
            bytes -= skipped;
        }
    }

    /**
     * Decodes PackBits into target: a control of 0..127 copies control + 1 literal bytes, a
     * control of -1..-127 repeats the next byte 1 - control times (-3 gives 4 copies), and -128 is
     * a no-op.
     */
    private static void packBits(byte[] source, byte[] target)
            throws IOException {
        int in = 0;
        int out = 0;
        while (in < source.length) {
            // The byte is sign-extended, so control falls in -128..127.
            int control = source[in++];
            if (control >= 0) {
                int count = control + 1;
                if (in + count > source.length || out + count > target.length) {
                    throw new IOException("Data RLE PSD rusak.");
                }
                System.arraycopy(source, in, target, out, count);
                in += count;
                out += count;
            } else if (control != -128) {
                int count = 1 - control;
                if (in == source.length || out + count > target.length) {
                    throw new IOException("Data RLE PSD rusak.");
                }
                Arrays.fill(target, out, out + count, source[in++]);
                out += count;
            }
        }
        // The decoded row must fill target exactly; excess output is already rejected by the
        // bounds checks above.
        if (out != target.length) throw new IOException("Baris PSD tidak lengkap.");
    }

    /**
     * Affine map sending (px, py) to (a*px + c*py + x, b*px + d*py + y).
     */
    private record Transform(double a, double b, double c, double d,
            double x, double y) {

        /**
         * Composes so that other applies first and this second, which lets a parent transform wrap
         * a nested block's local one.
         */
        Transform times(Transform other) {
            return new Transform(a * other.a + c * other.b,
                    b * other.a + d * other.b,
                    a * other.c + c * other.d,
                    b * other.c + d * other.d,
                    a * other.x + c * other.y + x,
                    b * other.x + d * other.y + y);
        }

        /**
         * Transforms the array in place and returns the same array; the identity check skips the
         * work for top-level entities.
         */
        float[] points(float[] source) {
            if (a == 1 && b == 0 && c == 0 && d == 1 && x == 0 && y == 0) {
                return source;
            }
            for (int i = 0; i < source.length; i += 2) {
                double px = source[i];
                double py = source[i + 1];
                source[i] = (float) (a * px + c * py + x);
                source[i + 1] = (float) (b * px + d * py + y);
            }
            return source;
        }
    }

    /**
     * Collects the accepted paths as flat x,y float arrays, with their running bounds, the total
     * point count, and a count of entities that were skipped; the bounds stay infinite while no
     * path has been added.
     */
    static final class Drawing {
        final List<float[]> paths = new ArrayList<>();
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        int points;
        int omitted;

        void add(float[] points) throws IOException {
            // The 150,000-point cap is checked before the coordinate filter, so even a path that
            // would be dropped can trigger it.
            if (this.points + points.length / 2 > 150_000) {
                throw new IOException("Gambar DXF terlalu kompleks untuk penampil lokal.");
            }
            for (float point : points) {
                // A NaN coming from a missing coordinate code, an infinity, or an out-of-range
                // value drops the whole path and counts it once as omitted.
                if (!Float.isFinite(point) || Math.abs(point) > MAX_DXF_COORDINATE) {
                    omitted++;
                    return;
                }
            }
            paths.add(points);
            this.points += points.length / 2;
            for (int i = 0; i < points.length; i += 2) {
                minX = Math.min(minX, points[i]);
                minY = Math.min(minY, points[i + 1]);
                maxX = Math.max(maxX, points[i]);
                maxY = Math.max(maxY, points[i + 1]);
            }
        }
    }

    /**
     * Reads code/value line pairs in UTF-8 from a stream capped at 32 MiB. section marks a
     * just-seen SECTION waiting for its name, entityName the entity whose groups are being
     * gathered, truncated an entity over the group cap, and entities whether an ENTITIES section
     * appeared. Each code 0 hands the finished entity to the collector, and the ENDSEC that closes
     * ENTITIES stops reading before render.
     */
    static Drawing dxf(InputStream source) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new Limit(source), StandardCharsets.UTF_8));
        DxfCollector collector = new DxfCollector();
        List<Group> entity = new ArrayList<>();
        String pending;
        String value;
        boolean section = false;
        String sectionName = "";
        String entityName = null;
        boolean truncated = false;
        boolean entities = false;
        int groups = 0;
        while ((pending = in.readLine()) != null) {
            value = in.readLine();
            if (value == null) {
                throw new IOException("Pasangan kode DXF tidak lengkap.");
            }
            int code;
            try {
                // Strips a byte-order mark and whitespace; a code line that is not an integer
                // means the file is not ASCII DXF, so parsing stops.
                code = Integer.parseInt(codeLine(pending));
            } catch (NumberFormatException error) {
                throw new IOException("Penampil mendukung DXF ASCII 2D.");
            }
            groups++;
            // Caps the whole file at one million code/value pairs.
            if (groups > 1_000_000) {
                throw new IOException("DXF memiliki terlalu banyak data.");
            }
            String text = value.trim();
            if (code == 0) {
                // Code 0 ends the entity gathered so far: it goes to the collector, or it is
                // counted as omitted if it hit the group cap.
                if (entityName != null && !truncated) {
                    collector.take(sectionName, entityName, entity);
                } else if (truncated) {
                    collector.drawing.omitted++;
                }
                entity.clear();
                truncated = false;
                // After SECTION, the next code 2 group gives the section name.
                if (text.equals("SECTION")) {
                    entityName = null;
                    section = true;
                } else if (text.equals("ENDSEC")) {
                    // Nothing after the end of the ENTITIES section is read.
                    if (sectionName.equals("ENTITIES")) {
                        // Entitas terakhir sudah diambil di atas.
                        entityName = null;
                        break;
                    }
                    entityName = null;
                    sectionName = "";
                    section = false;
                } else if (!sectionName.equals("ENTITIES")
                        && !sectionName.equals("BLOCKS")) {
                    // Objects in sections such as HEADER or TABLES are not gathered.
                    entityName = null;
                } else {
                    // In BLOCKS and ENTITIES every code 0 value becomes an entity, including
                    // BLOCK, ENDBLK, VERTEX, SEQEND and EOF, which the collector and renderer
                    // handle by name.
                    entityName = text;
                }
            } else if (section && code == 2) {
                // Clearing section here means later code 2 groups, such as block names, are not
                // taken as section names.
                entities |= text.equals("ENTITIES");
                section = false;
                sectionName = text;
            } else if (entityName != null) {
                // Once an entity has 20,000 groups, its further groups are dropped and the whole
                // entity is counted as omitted at the next code 0.
                if (entity.size() >= 20_000) {
                    truncated = true;
                } else if (!truncated) {
                    entity.add(new Group(code, text));
                }
            }
        }
        // Flushes a last entity when the file ends without another code 0.
        if (entityName != null && !truncated) {
            collector.take(sectionName, entityName, entity);
        }
        collector.render();
        // Fails if there was no ENTITIES section or if nothing drawable came out of it.
        if (!entities || collector.drawing.paths.isEmpty()) {
            throw new IOException("Tidak ada objek 2D yang didukung di DXF ini.");
        }
        return collector.drawing;
    }

    /**
     * Removes U+FEFF, which a UTF-8 byte-order mark decodes to at the start of the first line.
     */
    private static String codeLine(String value) {
        return value.replace("\uFEFF", "").trim();
    }

    /**
     * Adds one untransformed entity to drawing; the caller transforms the resulting paths
     * afterwards. Unreadable numbers count the entity as omitted.
     */
    private static void drawEntity(Drawing drawing, String type, List<Group> props)
            throws IOException {
        try {
            // Skips paper-space entities (code 67) and any extrusion other than (0, 0, 1).
            if (get(props, 67, 0) != 0
                    || get(props, 210, 0) != 0
                    || get(props, 220, 0) != 0
                    || get(props, 230, 1) != 1) {
                drawing.omitted++;
                return;
            }
            // A missing start point becomes NaN, which Drawing.add then rejects.
            float x1 = (float) get(props, 10, Double.NaN);
            float y1 = (float) get(props, 20, Double.NaN);
            switch (type) {
                case "LINE" -> drawing.add(new float[]{x1, y1,
                        (float) get(props, 11, Double.NaN),
                        (float) get(props, 21, Double.NaN)});
                // Approximates the curve with chords of at most 5 degrees and at least 4 segments;
                // a circle gives 72 segments and 73 points, the last matching the first.
                case "CIRCLE", "ARC" -> {
                    double radius = get(props, 40, 0);
                    double start = type.equals("ARC") ? get(props, 50, 0) : 0D;
                    double end = type.equals("ARC") ? get(props, 51, 0) : 360D;
                    if (radius <= 0 || !Double.isFinite(start) || !Double.isFinite(end)) {
                        drawing.omitted++;
                        return;
                    }
                    // Normalizes the arc sweep into [0, 360): an arc from 350 to 10 gives (-340 %
                    // 360 + 360) % 360 = 20 degrees, so 4 segments.
                    double sweep = type.equals("CIRCLE") ? 360D
                            : ((end - start) % 360D + 360D) % 360D;
                    int segments = Math.max(4, (int) Math.ceil(sweep / 5D));
                    float[] points = new float[(segments + 1) * 2];
                    for (int i = 0; i <= segments; i++) {
                        double angle = Math.toRadians(start + sweep * i / segments);
                        points[i * 2] = (float) (x1 + radius * Math.cos(angle));
                        points[i * 2 + 1] = (float) (y1 + radius * Math.sin(angle));
                    }
                    drawing.add(points);
                }
                // Builds vertices from code 10/20 pairs in file order; a nonzero bulge (code 42)
                // means curved segments, so the polyline is omitted, as it is when it has fewer
                // than two vertices.
                case "LWPOLYLINE" -> {
                    List<Float> points = new ArrayList<>();
                    boolean bulge = false;
                    float x = Float.NaN;
                    for (Group item : props) {
                        if (item.code == 10) {
                            x = Float.parseFloat(item.value);
                        } else if (item.code == 20 && !Float.isNaN(x)) {
                            points.add(x);
                            points.add(Float.parseFloat(item.value));
                            // Setiap titik butuh kode 10 baru.
                            x = Float.NaN;
                        } else if (item.code == 42) {
                            bulge |= Double.parseDouble(item.value) != 0D;
                        }
                    }
                    if (bulge || points.size() < 4) {
                        drawing.omitted++;
                        return;
                    }
                    // Bit 1 of code 70 marks a closed polyline, so the first vertex is appended
                    // again.
                    if (((int) get(props, 70, 0) & 1) != 0) {
                        points.add(points.get(0));
                        points.add(points.get(1));
                    }
                    float[] result = new float[points.size()];
                    for (int i = 0; i < result.length; i++) result[i] = points.get(i);
                    drawing.add(result);
                }
                default -> {
                    // Jenis entitas lain dilewati dan dihitung sebagai objek yang tidak ditampilkan.
                    if (!type.equals("EOF")) drawing.omitted++;
                }
            }
        } catch (NumberFormatException error) {
            drawing.omitted++;
        }
    }

    /**
     * Gathers all entities first and draws them in render, so INSERT can look up blocks by name.
     * current is the block filled between BLOCK and ENDBLK; savedGroups and renderedEntities hold
     * the running counts behind the complexity caps.
     */
    private static final class DxfCollector {
        final Drawing drawing = new Drawing();
        final Map<String, Block> blocks = new HashMap<>();
        final ArrayList<DxfEntity> main = new ArrayList<>();
        Block current;
        int savedGroups;
        int renderedEntities;

        /**
         * props is copied because dxf() clears and reuses its list after each call. Members of a
         * BLOCK with an empty name, an unreadable base point, or one past the 10,000-block cap are
         * dropped uncounted, and a repeated name replaces the earlier block.
         */
        void take(String section, String type, List<Group> props)
                throws IOException {
            if (section.equals("BLOCKS")) {
                if (type.equals("BLOCK")) {
                    String name = text(props, 2);
                    current = null;
                    if (!name.isEmpty() && blocks.size() < 10_000) {
                        try {
                            blocks.put(name, current = new Block(
                                    get(props, 10, 0), get(props, 20, 0)));
                        } catch (NumberFormatException ignored) {
                            current = null;
                        }
                    }
                } else if (type.equals("ENDBLK")) {
                    current = null;
                } else if (current != null) {
                    count(props);
                    current.members.add(new DxfEntity(
                            type, new ArrayList<>(props)));
                }
            } else if (section.equals("ENTITIES")) {
                count(props);
                main.add(new DxfEntity(type, new ArrayList<>(props)));
            }
        }

        private void count(List<Group> props) throws IOException {
            // Counts each stored entity's groups plus one for its type, across blocks and main
            // together.
            if ((savedGroups += props.size() + 1) > 640_000) {
                throw new IOException("Gambar CAD terlalu kompleks.");
            }
        }

        /**
         * Starts from the identity transform at depth 0 with no block on the insert chain.
         */
        void render() throws IOException {
            sequence(main, new HashSet<>(), new Transform(
                    1, 0, 0, 1, 0, 0), 0);
        }

        /**
         * Draws items under parent. active holds the block names on the current INSERT chain, so
         * an insert that recurses into itself is omitted. Past depth 10 a block draws nothing and
         * is not counted.
         */
        private void sequence(List<DxfEntity> items, Set<String> active,
                Transform parent, int depth) throws IOException {
            if (depth > 10) return;
            for (int index = 0; index < items.size(); index++) {
                // Counts every visited entity across all block expansions, so a block inserted
                // many times cannot multiply the work without limit.
                if (++renderedEntities > 300_000) {
                    throw new IOException("Ekspansi blok CAD terlalu kompleks.");
                }
                DxfEntity entity = items.get(index);
                List<Group> props = entity.props;
                if (entity.name.equals("INSERT")) {
                    try {
                        String name = text(props, 2);
                        Block block = blocks.get(name);
                        // An INSERT is omitted if its block is unknown, it is in paper space, it
                        // asks for more than one column or row (codes 70 and 71), or its block is
                        // already being expanded.
                        if (block == null || get(props, 67, 0) != 0
                                || get(props, 70, 1) > 1
                                || get(props, 71, 1) > 1
                                || !active.add(name)) {
                            drawing.omitted++;
                            continue;
                        }
                        try {
                            double tx = get(props, 10, 0);
                            double ty = get(props, 20, 0);
                            double sx = get(props, 41, 1);
                            double sy = get(props, 42, 1);
                            double angle = Math.toRadians(get(props, 50, 0));
                            double cos = Math.cos(angle);
                            double sin = Math.sin(angle);
                            // Scale followed by rotation; the translation maps the block base
                            // point onto the insertion point. With base (1, 0), insert (5, 5), 90
                            // degrees and scale 1, the point (2, 0) lands at (5, 6).
                            double a = sx * cos;
                            double b = sx * sin;
                            double c = -sy * sin;
                            double d = sy * cos;
                            Transform local = new Transform(a, b, c, d,
                                    tx - block.x * a - block.y * c,
                                    ty - block.x * b - block.y * d);
                            // The local transform applies first and the enclosing ones after, as
                            // times composes.
                            sequence(block.members, active,
                                    parent.times(local), depth + 1);
                        } finally {
                            // Removing the name on every exit, an unreadable number included,
                            // lets sibling inserts of the same block still expand.
                            active.remove(name);
                        }
                    } catch (NumberFormatException ignored) {
                        drawing.omitted++;
                    }
                    continue;
                }
                // A POLYLINE takes the VERTEX entities after it, and an optional SEQEND, moving
                // index past them so they are not drawn again.
                if (entity.name.equals("POLYLINE")) {
                    ArrayList<Float> points = new ArrayList<>();
                    boolean invalid = false;
                    while (index + 1 < items.size()
                            && items.get(index + 1).name.equals("VERTEX")) {
                        index++;
                        try {
                            List<Group> vertex = items.get(index).props;
                            // A nonzero bulge or an unreadable number on any vertex marks the
                            // whole polyline invalid; a missing coordinate becomes NaN and is
                            // rejected in Drawing.add.
                            invalid |= get(vertex, 42, 0) != 0;
                            points.add((float) get(vertex, 10, Double.NaN));
                            points.add((float) get(vertex, 20, Double.NaN));
                        } catch (NumberFormatException ignored) {
                            invalid = true;
                        }
                    }
                    if (index + 1 < items.size()
                            && items.get(index + 1).name.equals("SEQEND")) {
                        index++;
                    }
                    // Flag 16 (3D) membuat polyline dilewati bila flag tidak terbaca.
                    int flags = 16;
                    try {
                        flags = (int) get(props, 70, 0);
                    } catch (NumberFormatException ignored) {
                    }
                    // Mask 0x50 covers flag bits 16 and 64, which DXF uses for 3D polylines and
                    // polyface meshes.
                    if (invalid || points.size() < 4 || (flags & 0x50) != 0) {
                        drawing.omitted++;
                        continue;
                    }
                    if ((flags & 1) != 0) {
                        points.add(points.get(0));
                        points.add(points.get(1));
                    }
                    float[] flat = new float[points.size()];
                    for (int i = 0; i < flat.length; i++) flat[i] = points.get(i);
                    drawing.add(parent.points(flat));
                    continue;
                }
                // Other entities are drawn into a scratch Drawing, so their paths can be
                // transformed before the main Drawing applies its limits and bounds to the final
                // coordinates.
                Drawing nested = new Drawing();
                drawEntity(nested, entity.name, props);
                drawing.omitted += nested.omitted;
                for (float[] path : nested.paths) {
                    drawing.add(parent.points(path));
                }
            }
        }
    }

    /**
     * Returns the first value with the code, or an empty string if there is none.
     */
    private static String text(List<Group> values, int code) {
        for (Group item : values) if (item.code == code) return item.value;
        return "";
    }

    /**
     * Parses the first value with the code; a NumberFormatException reaches the caller, and each
     * caller either counts the entity as omitted or falls back.
     */
    private static double get(List<Group> values, int code, double fallback) {
        for (Group item : values) {
            if (item.code == code) return Double.parseDouble(item.value);
        }
        return fallback;
    }

    /**
     * Counts down a 32 MiB byte budget; any read once the budget is spent throws instead of
     * returning data.
     */
    private static final class Limit extends FilterInputStream {
        long left = 32L * 1024 * 1024;

        Limit(InputStream input) { super(input); }

        @Override public int read() throws IOException {
            if (left <= 0) throw new IOException("DXF melebihi 32 MB.");
            int value = super.read();
            if (value >= 0) left--;
            return value;
        }

        @Override public int read(byte[] target, int offset, int length)
                throws IOException {
            if (left <= 0) throw new IOException("DXF melebihi 32 MB.");
            // The request is clipped to the bytes left, so a single bulk read cannot overrun the
            // budget.
            int read = super.read(target, offset, (int) Math.min(length, left));
            if (read > 0) left -= read;
            return read;
        }
    }

    /**
     * One DXF code/value pair, with the value already trimmed.
     */
    private static final class Group {
        final int code;
        final String value;
        Group(int code, String value) {
            this.code = code;
            this.value = value;
        }
    }

    /**
     * An entity's type name with the groups that followed its code 0 line.
     */
    private record DxfEntity(String name, List<Group> props) {}

    /**
     * A block's base point and its member entities in file order.
     */
    private static final class Block {
        final double x;
        final double y;
        final List<DxfEntity> members = new ArrayList<>();
        Block(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
