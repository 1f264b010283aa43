package com.alnonia.office;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.InflaterInputStream;

/** Inspects PSD metadata without materializing unselected layer channels. */
final class PsdLayers {
    private static long readUnsignedInt(RandomAccessFile in) throws IOException {
        return Integer.toUnsignedLong(in.readInt());
    }

    private static void skip(RandomAccessFile in, long bytes, long limit) throws IOException {
        long target = in.getFilePointer() + bytes;
        if (bytes < 0 || target > limit) throw new IOException("Bagian layer PSD tidak lengkap.");
        in.seek(target);
    }

    static Catalog read(File source) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            long length = in.length();
            if (length < 30 || in.readInt() != 0x38425053) throw new IOException("Bukan PSD.");
            int version = in.readUnsignedShort();
            if (version != 1) throw new IOException("Bukan PSD.");
            in.seek(14);
            int height = in.readInt();
            int width = in.readInt();
            int depth = in.readUnsignedShort(), mode = in.readUnsignedShort();
            if (depth != 8 || (mode != 3 && mode != 1))
                throw new IOException("Pemeriksa layer hanya mendukung RGB dan grayscale 8-bit.");

            skip(in, readUnsignedInt(in), length); // color mode
            skip(in, readUnsignedInt(in), length); // resources
            long maskLength = readUnsignedInt(in);
            long maskEnd = in.getFilePointer() + maskLength;
            if (maskLength == 0) return new Catalog(width, height, mode == 1, Collections.emptyList());
            if (maskLength < 4 || maskEnd > length)
                throw new IOException("Tabel layer PSD tidak valid.");
            long layersLength = readUnsignedInt(in);
            long layersEnd = in.getFilePointer() + layersLength;
            if (layersLength == 0) return new Catalog(width, height, mode == 1, Collections.emptyList());
            if (layersLength < 2 || layersEnd > maskEnd)
                throw new IOException("Tabel layer PSD tidak valid.");
            int count = Math.abs(in.readShort());
            if (count > 1_000) throw new IOException("Terlalu banyak layer PSD.");

            record ChannelRef(int id, long length) {}
            record Record(String name, int x, int y, int w, int h, int opacity, boolean visible,
                          List<ChannelRef> channels) {}
            List<Record> records = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                long top = in.readInt(), left = in.readInt(), bottom = in.readInt(), right = in.readInt();
                long w = right - left, h = bottom - top;
                if (w < 0 || w > 100_000 || h < 0 || h > 100_000)
                    throw new IOException("Batas layer tidak valid.");
                int channels = in.readUnsignedShort();
                if (channels > 64) throw new IOException("Terlalu banyak channel.");
                var channelRefs = new ArrayList<ChannelRef>();
                for (int c = 0; c < channels; c++) channelRefs.add(new ChannelRef(in.readShort(), readUnsignedInt(in)));
                skip(in, 8, layersEnd); // blend signature and mode
                int opacity = in.readUnsignedByte(), clipping = in.readUnsignedByte();
                int flags = in.readUnsignedByte(); in.readUnsignedByte();
                long extraLength = readUnsignedInt(in);
                long extraEnd = in.getFilePointer() + extraLength;
                if (extraEnd > layersEnd || extraLength < 12)
                    throw new IOException("Metadata layer rusak.");
                skip(in, readUnsignedInt(in), extraEnd); // mask
                skip(in, readUnsignedInt(in), extraEnd); // blending ranges
                int nameLength = in.readUnsignedByte();
                byte[] encoded = new byte[nameLength]; in.readFully(encoded);
                skip(in, (4 - ((nameLength + 1) % 4)) % 4, extraEnd);
                String name = new String(encoded, StandardCharsets.ISO_8859_1);
                // Scan the additional layer info blocks for a Unicode layer name.
                for (int block = 0; block < 2_000 && in.getFilePointer() + 12 <= extraEnd; block++) {
                    int signature = in.readInt(), key = in.readInt();
                    if (signature != 0x3842494d) break; // 8BIM
                    long size = readUnsignedInt(in), after = in.getFilePointer() + size + (size & 1);
                    if (after > extraEnd) break;
                    if (key == 0x6c756e69 /* luni */ && size >= 4) {
                        long units = readUnsignedInt(in);
                        if (units > 0 && units <= 240 && units * 2 <= size - 4) {
                            byte[] unicode = new byte[(int) units * 2];
                            in.readFully(unicode);
                            name = new String(unicode, StandardCharsets.UTF_16BE).replace("\u0000", "");
                        }
                    }
                    in.seek(after);
                }
                in.seek(extraEnd); // skip the remaining additional layer info
                if (name.isEmpty()) name = "Layer " + (i + 1);
                records.add(new Record(name, (int) left, (int) top, (int) w, (int) h,
                        opacity, ((flags & 2) == 0), channelRefs));
            }
            long cursor = in.getFilePointer();
            var layers = new ArrayList<Layer>();
            for (Record record : records) {
                var channels = new ArrayList<Channel>();
                for (ChannelRef c : record.channels()) {
                    if (c.length() + cursor > layersEnd) throw new IOException("Data channel terpotong.");
                    channels.add(new Channel(c.id(), cursor, c.length()));
                    cursor += c.length();
                }
                Layer catalogEntry = new Layer(record.name(), record.x(), record.y(), record.w(), record.h(),
                        record.opacity(), record.visible(), Collections.unmodifiableList(channels));
                if (catalogEntry.pixels()) layers.add(catalogEntry);
            }
            return new Catalog(width, height, mode == 1, Collections.unmodifiableList(layers));
        }
    }

    record Catalog(int width, int height, boolean gray, List<Layer> layers) {}
    record Layer(String name, int x, int y, int width, int height, int opacity, boolean visible, List<Channel> channels) {
        boolean pixels() { return width > 0 && height > 0 && channels.stream().anyMatch(c -> c.id() == 0); }
    }
    record Channel(int id, long offset, long length) {}

    /** Decodes one selected layer's raw, PackBits or ZIP channels into a raster within the pixel limits. */
    static DesignFormats.Raster decode(File source, Catalog catalog,
                                       Layer selected) throws IOException {
        if (!selected.pixels()) throw new IOException("Layer tidak berisi gambar.");
        int scale = 1;
        while ((long) ((selected.width + scale - 1) / scale) * ((selected.height + scale - 1) / scale)
                > 8_000_000L || (Math.max(selected.width, selected.height) + scale - 1) / scale > 8_192) scale++;
        DesignFormats.Raster image = new DesignFormats.Raster((selected.width + scale - 1) / scale,
                (selected.height + scale - 1) / scale, selected.width, selected.height);
        var seen = new HashSet<Integer>(); boolean color = false;
        for (Channel channel : selected.channels) {
            if (channel.length < 2 || channel.id < -1 || channel.id > (catalog.gray ? 0 : 2)
                    || !seen.add(channel.id)) continue;
            if (channel.id == 0) color = true;
            try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
                in.seek(channel.offset); int compression = in.readUnsignedShort();
                if (compression > 3) throw new IOException("Kompresi channel tidak didukung.");
                Chunk data = new Chunk(in, channel.length - 2);
                DataInputStream rows = new DataInputStream(new BufferedInputStream(data));
                int[] sizes = null;
                if (compression == 1) { sizes = new int[selected.height]; for (int y=0; y<sizes.length; y++) sizes[y]=rows.readUnsignedShort(); }
                InputStream plain = compression >= 2 ? new InflaterInputStream(rows) : rows;
                try {
                    byte[] encoded; byte[] row = new byte[selected.width];
                    for (int y=0; y<selected.height; y++) {
                        if (sizes != null) {
                            int size = sizes[y];
                            if (y % scale != 0) { skipBytes(rows, size); continue; }
                            encoded=new byte[size]; rows.readFully(encoded);
                            packBits(encoded,row);
                        }
                        else {
                            if (y % scale != 0) { skipBytes(plain, selected.width); continue; }
                            read(plain,row);
                        }
                        if (compression==3) for (int x=1; x<row.length; x++) row[x]+=row[x-1];
                        int out = (y/scale) * image.width;
                        for (int x=0; x<row.length; x+=scale) {
                            int value=row[x]&255;
                            if (channel.id == -1) image.colors[out]=(image.colors[out]&0x00ffffff)|(value<<24);
                            else if (catalog.gray) image.colors[out]|=value*0x010101;
                            else image.colors[out]|=(value<<(16-channel.id*8));
                            out++;
                        }
                    }
                } finally { plain.close(); }
            }
        }
        if (!color) throw new IOException("Channel warna tidak ditemukan.");
        return image;
    }
    private static void skipBytes(InputStream in, int count) throws IOException {
        while (count > 0) {
            long skipped=in.skip(count);
            if (skipped <= 0) { if (in.read()<0) throw new EOFException(); skipped=1; }
            count -= (int) skipped;
        }
    }
    private static void read(InputStream in, byte[] out) throws IOException {
        int off=0; while (off<out.length) { int r=in.read(out,off,out.length-off); if (r<1) throw new EOFException(); off+=r; }
    }
    private static void packBits(byte[] in, byte[] out) throws IOException {
        int i=0,o=0;
        while (i < in.length) { int n=in[i++];
            if (n>=0) { if (i+n+1>in.length||o+n+1>out.length) throw new IOException("Channel PSD rusak."); System.arraycopy(in,i,out,o,n+1); i+=n+1; o+=n+1; }
            else if (n!=-128) { if (i>=in.length||o+1-n>out.length) throw new IOException("Channel PSD rusak."); Arrays.fill(out,o,o+1-n,in[i++]); o+=1-n; }
        }
        if (o!=out.length) throw new IOException("Channel PSD tidak lengkap.");
    }
    private static final class Chunk extends InputStream {
        private final RandomAccessFile file; private long left;
        Chunk(RandomAccessFile file,long left){this.file=file;this.left=left;}
        public int read() throws IOException{ if(left<=0)return -1; int v=file.read(); if(v>=0)left--; return v; }
        public int read(byte[] b,int off,int len) throws IOException { if(len==0)return 0; if(left<=0)return -1; int r=file.read(b,off,(int)Math.min(left,len)); if(r>0)left-=r; return r; }
    }
}
