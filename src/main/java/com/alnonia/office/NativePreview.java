/*
 * Pulls embedded preview images out of three drawing file formats, chosen by the format key given
 * to read, and returns them as labelled PNG or BMP byte arrays. Each reader first checks a
 * signature. On a mismatch most readers return an empty list; unknown keys and unrecognised CDR
 * ZIP packages throw instead. Candidates come from ZIP entries, RIFF chunks, a DWG image record
 * table or a raw byte scan. Every candidate must pass pngEnd or dibToBmp before it is returned.
 * Counts and loop iterations are capped throughout, and LIMIT bounds the size of each image read.
 */
package com.alnonia.office;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

final class NativePreview {
    /**
     * 12 << 20 is 12,582,912 bytes (12 MiB). It caps each image, the CDR page total, buffered
     * reads and the byte range scanned in RIFF and SKP files.
     */
    private static final int LIMIT = 12 << 20;
    private static final byte[] PNG = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static final byte[] DWG_MARK = {31, 37, 109, 7, (byte) 0xd4, 54, 40,
            40, (byte) 0x9d, 87, (byte) 0xca, 63, (byte) 0x9d, 68, 16, 43};

    /**
     * The key must match exactly, including case. An empty result means no usable preview was
     * found, not an error.
     */
    static List<Preview> read(File file, String format) throws IOException {
        return switch (format) {
            case "CDR" -> cdr(file);
            case "SKP" -> skp(file);
            case "DWG" -> dwg(file);
            default -> throw new IOException("Format tidak dikenal.");
        };
    }

    private static List<Preview> cdr(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry mime = zip.getEntry("mimetype");
            // Any one of the two content entries, or a matching mimetype checked below, is enough
            // to accept the package.
            boolean ok =
                    zip.getEntry("content/root.dat") != null ||
                            zip.getEntry("content/riffData.cdr") != null;
            // A mimetype entry of unknown size (-1) also passes this test. The limited read of 181
            // bytes still throws if more data arrives.
            if (mime != null && mime.getSize() <= 180) {
                try (InputStream in = zip.getInputStream(mime)) {
                    ok |= new String(limited(in, 181), StandardCharsets.US_ASCII)
                            .trim().startsWith("application/x-vnd.corel.zcf.draw.");
                }
            }
            if (!ok) throw new IOException("Paket CDR tidak dikenali.");

            var pattern = Pattern.compile("previews/page([0-9]{1,5})\\.png", Pattern.CASE_INSENSITIVE);
            TreeMap<Integer, ZipEntry> pages = new TreeMap<>();
            ZipEntry thumb = null;
            var entries = zip.entries();
            int count = 0;
            // The count guard caps the scan at 6000 entries, whatever their names are.
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (++count > 6000) throw new IOException("Paket CDR terlalu kompleks.");
                var m = pattern.matcher(entry.getName());
                if (m.matches()) {
                    // TreeMap keeps the pages in numeric order. putIfAbsent keeps the first entry
                    // when two names give the same number, such as page01.png and page1.png.
                    pages.putIfAbsent(Integer.valueOf(m.group(1)), entry);
                } else if ("previews/thumbnail.png".equalsIgnoreCase(entry.getName())) {
                    thumb = entry;
                }
            }
            var result = new ArrayList<Preview>();
            int total = 0;
            for (var entry : pages.entrySet()) {
                // At most 20 pages are kept. An image that would push the running total past LIMIT
                // is skipped, but a later, smaller page can still fit.
                if (result.size() >= 20 || total >= LIMIT) break;
                byte[] image = zipPng(zip, entry.getValue());
                if (image != null && total + image.length <= LIMIT) {
                    result.add(new Preview("Halaman " + entry.getKey(), image));
                    total += image.length;
                }
            }
            // The thumbnail is used only when no page image survived, and it does not count toward
            // the page total.
            if (result.isEmpty() && thumb != null) {
                byte[] image = zipPng(zip, thumb);
                if (image != null) result.add(new Preview("Thumbnail CDR", image));
            }
            return result;
        } catch (ZipException ignored) {
            // Not a ZIP package: try the older RIFF-based CDR layout
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // The first four bytes are read big-endian and must equal the container tag. The
                // form check below compares only the top three bytes of the form type.
                if (raf.length() < 12 || raf.readInt() != 0x52494646) return Collections.emptyList();
                raf.seek(8);
                int form = raf.readInt();
                if ((form >>> 8) != 0x434452) return Collections.emptyList();
                // Only chunks that start within the first LIMIT bytes are walked, for at most 4999
                // iterations.
                long end = Math.min(raf.length(), LIMIT);
                int i = 0;
                while (raf.getFilePointer() + 8 <= end && ++i < 5000) {
                    int type = raf.readInt();
                    long size = readLeUnsignedFromFile(raf);
                    // Chunk type is read big-endian but size little-endian. Odd sizes are padded
                    // by one byte, so a 45-byte chunk body advances 46 bytes.
                    long next = raf.getFilePointer() + size + (size & 1);
                    if (next > raf.length()) break;
                    if (type == 0x44495350 && size >= 44 && size <= LIMIT) {
                        byte[] dib = new byte[(int) size];
                        raf.readFully(dib);
                        // The 4-byte offset skips the start of the chunk body before the bitmap
                        // header is parsed.
                        byte[] bmp = dibToBmp(dib, 4);
                        if (bmp != null) return List.of(new Preview("Thumbnail CDR RIFF", bmp));
                    }
                    raf.seek(next);
                }
                return Collections.emptyList();
            }
        }
    }

    private static byte[] zipPng(ZipFile zip, ZipEntry entry) throws IOException {
        // A size of -1 (unknown) is rejected here. The limited read still throws if the stream
        // grows past LIMIT.
        if (entry.getSize() < 0 || entry.getSize() > LIMIT) return null;
        try (InputStream in = zip.getInputStream(entry)) {
            byte[] data = limited(in, LIMIT);
            int end = pngEnd(data, 0);
            // Bytes after the PNG end chunk are cut off. Data that does not parse as a PNG gives
            // null.
            return end < 0 ? null : Arrays.copyOf(data, end);
        }
    }

    private static List<Preview> dwg(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (raf.length() < 32) return Collections.emptyList();
            byte[] top = new byte[6];
            raf.readFully(top);
            // The first six bytes must be the letters AC10 followed by two digits.
            if (!new String(top, StandardCharsets.US_ASCII).matches("AC10[0-9]{2}")) return Collections.emptyList();
            raf.seek(0x0d);
            long offset = readLeUnsignedFromFile(raf);
            // 21 covers the 16-byte marker, the 4-byte header length and the 1-byte record count
            // that are read from this offset.
            if (offset < 32 || offset + 21 > raf.length()) return Collections.emptyList();
            raf.seek(offset);
            byte[] start = new byte[16];
            raf.readFully(start);
            if (!Arrays.equals(start, DWG_MARK)) return Collections.emptyList();
            long headerLength = readLeUnsignedFromFile(raf);
            int records = raf.readUnsignedByte();
            if (headerLength < 1 || records < 1 || records > 40 ||
                    raf.getFilePointer() + records * 9L > raf.length()) return Collections.emptyList();
            record Entry(int type, long offset, long length) {}
            var list = new ArrayList<Entry>();
            for (int i = 0; i < records; i++) {
                int type = raf.readUnsignedByte();
                long imageOffset = readLeUnsignedFromFile(raf);
                long length = readLeUnsignedFromFile(raf);
                // Only types 2 and 6 are kept, and their data must lie after the record table and
                // inside the file.
                if ((type == 2 || type == 6) && length > 0 && length <= LIMIT &&
                        imageOffset >= offset + 21 + records * 9L && imageOffset + length <= raf.length()) {
                    list.add(new Entry(type, imageOffset, length));
                }
            }
            // Sorting by type, highest first, tries type 6 records (parsed as PNG) before type 2
            // records (parsed as a bitmap). An invalid PNG falls through to the next record.
            list.sort((a, b) -> Integer.compare(b.type, a.type));
            for (var entry : list) {
                byte[] data = new byte[(int) entry.length];
                raf.seek(entry.offset);
                raf.readFully(data);
                if (entry.type == 6) {
                    int end = pngEnd(data, 0);
                    if (end > 0) return List.of(new Preview("Thumbnail DWG", Arrays.copyOf(data, end)));
                } else {
                    byte[] bmp = dibToBmp(data, 0);
                    if (bmp != null) return List.of(new Preview("Thumbnail DWG", bmp));
                }
            }
            return Collections.emptyList();
        }
    }

    private static List<Preview> skp(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (raf.length() < 32) return Collections.emptyList();
            byte[] head = new byte[(int) Math.min(raf.length(), 160)];
            raf.readFully(head);
            // Removing NUL bytes lets the marker text match even when each character is followed
            // by a zero byte.
            if (!new String(head, StandardCharsets.ISO_8859_1).replace("\0", "")
                    .contains("SketchUp Model")) return Collections.emptyList();
            byte[] data = new byte[(int) Math.min(raf.length(), LIMIT)];
            raf.seek(0);
            raf.readFully(data);
            int n = 0;
            // The upper bound leaves room for the 8-byte signature plus the 25-byte first chunk.
            // At most 80 signature hits are tried, and the first valid PNG wins.
            for (int i = 0; i < data.length - 33; i++) {
                if (data[i] != PNG[0] || !starts(data, i, PNG)) continue;
                if (++n > 80) break;
                int end = pngEnd(data, i);
                if (end > 0) return List.of(new Preview("Thumbnail SKP", Arrays.copyOfRange(data, i, end)));
            }
            return Collections.emptyList();
        }
    }

    /**
     * Returns the absolute index just past the final chunk, not a length. For a PNG at off 0 with
     * one data chunk of L bytes, the result is 8 + 25 + (12 + L) + 12 = 57 + L. The result is -1
     * on any structural or CRC failure.
     */
    static int pngEnd(byte[] data, int off) {
        if (!starts(data, off, PNG)) return -1;
        int pos = off + 8, index = 0;
        boolean seenIdat = false;
        while (pos + 12 <= data.length) {
            // 3000 chunks is the most that will be walked.
            if (++index > 3000) return -1;
            long length = be(data, pos);
            int type = (int) be(data, pos + 4);
            if (length > LIMIT) return -1;
            long end = pos + 12L + length;
            if (end > data.length || end - off > LIMIT) return -1;
            if (index == 1) {
                // The first chunk must have the expected header type and exactly 13 data bytes.
                if (type != 0x49484452 || length != 13) return -1;
                long width = be(data, pos + 8), height = be(data, pos + 12);
                // 4000x3000 (12,000,000 pixels) passes. 4000x3001 fails.
                if (width < 1 || height < 1 || width * height > 12_000_000 ||
                        width > 8192 || height > 8192) return -1;
            }
            CRC32 crc = new CRC32();
            // The CRC covers the type and data fields and is compared with the 4 bytes that follow
            // the data.
            crc.update(data, pos + 4, (int) length + 4);
            if (crc.getValue() != be(data, pos + 8 + (int) length)) return -1;
            pos += (int) length + 12;
            seenIdat |= type == 0x49444154;
            // The terminating chunk must be empty and must come after at least one chunk of the
            // type tracked by seenIdat.
            if (type == 0x49454e44) return seenIdat && length == 0 ? pos : -1;
        }
        return -1;
    }

    private static byte[] dibToBmp(byte[] data, int off) {
        if (data.length - off < 40) return null;
        // Data that already starts with a BMP file header is returned unchanged, but only when off
        // is 0.
        if (off == 0 && data[0] == 'B' && data[1] == 'M') return data;
        long headerSize = le(data, off);
        // Height is read as signed and made positive, so top-down bitmaps pass. Integer.MIN_VALUE
        // becomes 2147483648 and is then rejected by the 8192 limit.
        long width = le(data, off + 4), height = Math.abs((long) (int) le(data, off + 8));
        int planes = le16(data, off + 12), bits = le16(data, off + 14);
        if (headerSize != 40 || width < 1 || height < 1 || width > 8192 ||
                height > 8192 || width * height > 12_000_000 || planes != 1 ||
                le(data, off + 16) != 0 || (bits != 1 && bits != 4 && bits != 8 &&
                bits != 24 && bits != 32)) return null;
        long colors = bits <= 8 ? le(data, off + 32) : 0;
        // A palette count of zero means the full 2^bits palette, for example 256 entries at 8
        // bits.
        if (colors == 0 && bits <= 8) colors = 1L << bits;
        if (colors > 256) return null;
        long pixelOffset = headerSize + colors * 4;
        // Rows are padded to 4 bytes. At width 10 and 24 bits, (240 + 31) / 32 * 4 gives 32 bytes
        // per row.
        long stride = ((width * bits + 31) / 32) * 4;
        if (pixelOffset + stride * height > data.length - off) return null;
        byte[] bmp = new byte[14 + data.length - off];
        bmp[0] = 'B';
        bmp[1] = 'M';
        put(bmp, 2, bmp.length);
        // The pixel offset moves past the 14-byte file header. An 8-bit bitmap with 256 palette
        // entries gets 40 + 1024 + 14 = 1078. Bytes 6 to 9 stay zero.
        put(bmp, 10, (int) pixelOffset + 14);
        System.arraycopy(data, off, bmp, 14, data.length - off);
        return bmp;
    }

    private static boolean starts(byte[] data, int off, byte[] signature) {
        if (off < 0 || off + signature.length > data.length) return false;
        for (int i = 0; i < signature.length; i++) {
            if (data[off + i] != signature[i]) return false;
        }
        return true;
    }

    private static long be(byte[] data, int off) {
        // Builds an unsigned 32-bit big-endian value. Only the top byte needs a long shift to stay
        // non-negative.
        return ((long) (data[off] & 255) << 24) | ((data[off + 1] & 255) << 16) |
                ((data[off + 2] & 255) << 8) | (data[off + 3] & 255);
    }

    private static int le16(byte[] data, int off) {
        return (data[off] & 255) | ((data[off + 1] & 255) << 8);
    }

    /**
     * Builds an unsigned 32-bit little-endian value from two 16-bit halves.
     */
    private static long le(byte[] data, int off) {
        return le16(data, off) | ((long) le16(data, off + 2) << 16);
    }

    private static void put(byte[] data, int off, int value) {
        // Writes value as 4 little-endian bytes.
        for (int i = 0; i < 4; i++) data[off + i] = (byte) (value >>> (8 * i));
    }

    private static long readLeUnsignedFromFile(RandomAccessFile raf) throws IOException {
        // RandomAccessFile reads big-endian, so the bytes are reversed to give an unsigned
        // little-endian value.
        return Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
    }

    static byte[] limited(InputStream in, int max) throws IOException {
        var out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            // max itself is allowed, and one byte more throws. The check runs before each write,
            // so the buffer never holds more than max bytes.
            if (out.size() + n > max) throw new IOException("Ukuran bagian melebihi batas.");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * image holds PNG bytes or BMP file bytes, depending on which path produced it.
     */
    record Preview(String label, byte[] image) {}
}
