/*
 * Parses vertex, face and polyline lines of OBJ text into flat coordinate arrays, a deduplicated
 * list of undirected edges and the ordered list of shapes. read enforces caps on bytes, decoded
 * characters, line length, vertices, index references and edges. It keeps the parsed coordinates
 * as base and a centred copy scaled to unit span, made by preview, as xyz. transform builds a new
 * model by mirroring, scaling, rotating about the Y axis and offsetting base; it reuses the edge
 * array and reverses face order when mirroring. write serialises base and the shapes back as OBJ
 * with one-based indices only.
 */
package com.alnonia.office;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class WavefrontModel {
    /**
     * face is true for an "f" line, which is closed into a loop, and false for an "l" polyline;
     * vertices holds zero-based indices.
     */
    record Topology(boolean face, int[] vertices) { }

    /**
     * Both arrays store x, y, z per vertex: base holds the real coordinates and xyz holds
     * preview's normalised copy.
     */
    final float[] xyz, base;
    /**
     * Holds two ints per edge, smaller index first, in order of first appearance.
     */
    final int[] edges;
    final List<Topology> topology;

    private WavefrontModel(float[] points, int[] edgeIds, float[] baseXyz, List<Topology> shapes) {
        xyz = points;
        edges = edgeIds;
        base = baseXyz;
        topology = shapes;
    }

    static WavefrontModel read(InputStream source) throws IOException {
        ArrayList<float[]> points = new ArrayList<>();
        LinkedHashSet<Long> edgeSet = new LinkedHashSet<>();
        ArrayList<Topology> shapes = new ArrayList<>();
        // Caps the number of raw bytes taken from the source.
        InputStream bounded = new FilterInputStream(source) {
            // The budget is 20 MiB of raw bytes; each read is clamped to what remains, and the
            // next read after it is spent throws.
            private long left = 20L * 1024 * 1024;
            @Override
            public int read(byte[] output, int offset, int length) throws IOException {
                if (left == 0) throw new IOException("Ukuran OBJ melebihi batas penampil lokal.");
                int count = super.read(output, offset, (int) Math.min(length, left));
                // The -1 returned at end of stream is not subtracted.
                if (count > 0) left -= count;
                return count;
            }
            @Override
            public int read() throws IOException {
                if (left == 0) throw new IOException("Ukuran OBJ melebihi batas penampil lokal.");
                int value = super.read();
                if (value >= 0) left--;
                return value;
            }
        };
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                bounded, StandardCharsets.UTF_8));
        String line;
        long decodedChars = 0;
        int references = 0;
        while ((line = reader.readLine()) != null) {
            // The + 1 counts the terminator that readLine strips; this 16-million-character cap is
            // separate from the byte cap.
            decodedChars += line.length() + 1L;
            if (line.length() > 24_000 || decodedChars > 16_000_000) {
                throw new IOException("Ukuran OBJ melebihi batas penampil lokal.");
            }
            int comment = line.indexOf('#');
            if (comment >= 0) line = line.substring(0, comment);
            line = line.trim();
            // This requires a one-character keyword followed by whitespace, so "vt", "vn",
            // "usemtl" and similar lines are skipped.
            if (line.isEmpty() || line.length() < 2 || !Character.isWhitespace(line.charAt(1))) {
                continue;
            }
            char kind = line.charAt(0);
            if (kind != 'v' && kind != 'f' && kind != 'l') continue;
            String[] tokens = line.substring(2).trim().split("\\s+");
            try {
                if (kind == 'v') {
                    // Only the first three numbers are used; any further values on the line are
                    // ignored.
                    if (tokens.length < 3 || points.size() >= 60_000) {
                        throw new IOException("Titik OBJ tidak lengkap atau terlalu banyak.");
                    }
                    float[] point = new float[3];
                    for (int i = 0; i < 3; i++) {
                        point[i] = Float.parseFloat(tokens[i]);
                        // Each coordinate must be finite and at most 1e10 in magnitude.
                        if (!Float.isFinite(point[i]) || Math.abs(point[i]) > 1e10f) {
                            throw new IOException("Koordinat OBJ di luar batas.");
                        }
                    }
                    points.add(point);
                    continue;
                }
                // A face needs at least 3 references and a polyline at least 2.
                if (tokens.length < (kind == 'f' ? 3 : 2)) {
                    throw new IOException("Geometri OBJ tidak lengkap.");
                }
                // The running total across all f and l lines is checked before their indices are
                // parsed.
                references += tokens.length;
                if (references > 300_000) throw new IOException("Terlalu banyak referensi geometri.");
                int[] vertices = new int[tokens.length];
                int first = -1, previous = -1, index = 0;
                for (String token : tokens) {
                    int slash = token.indexOf('/');
                    // "7/2/5" keeps only 7, so texture and normal indices are dropped.
                    if (slash >= 0) token = token.substring(0, slash);
                    int reference = Integer.parseInt(token);
                    // Positive references are one-based, and negative ones count back from the
                    // vertices read so far. With 10 vertices, 3 maps to 2 and -1 maps to 9, while
                    // 0 maps to -1 and is rejected.
                    int vertex = reference < 0 ? points.size() + reference : reference - 1;
                    if (vertex < 0 || vertex >= points.size()) {
                        throw new IOException("Indeks titik OBJ tidak valid.");
                    }
                    if (first < 0) first = vertex;
                    else edge(edgeSet, previous, vertex);
                    previous = vertices[index++] = vertex;
                }
                // Closes a face from its last vertex back to its first; polylines stay open.
                if (kind == 'f') edge(edgeSet, previous, first);
                shapes.add(new Topology(kind == 'f', vertices));
                if (edgeSet.size() > 100_000) {
                    throw new IOException("Geometri OBJ terlalu kompleks.");
                }
            } catch (NumberFormatException numberError) {
                throw new IOException("Data angka OBJ tidak valid.", numberError);
            }
        }
        // Vertices alone, or shapes that only repeat one index, give no edges and are rejected.
        if (points.isEmpty() || edgeSet.isEmpty()) {
            throw new IOException("Tidak ada geometri poligon yang dapat ditampilkan.");
        }
        float[] position = new float[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            System.arraycopy(points.get(i), 0, position, i * 3, 3);
        }
        int[] pairs = new int[edgeSet.size() * 2];
        int cursor = 0;
        // The high 32 bits give the smaller index and the low 32 bits the larger, following edge's
        // packing.
        for (long value : edgeSet) { pairs[cursor++] = (int) (value >>> 32); pairs[cursor++] = (int) value; }
        return new WavefrontModel(preview(position), pairs, position, List.copyOf(shapes));
    }

    // Centers the coordinates and scales them by the largest axis span.
    static float[] preview(float[] source) throws IOException {
        // Seeding with the first vertex assumes at least one vertex, which read guarantees.
        float[] minimum = {source[0], source[1], source[2]}, maximum = minimum.clone();
        for (int i = 0; i < source.length; i++) {
            int axis = i % 3;
            minimum[axis] = Math.min(minimum[axis], source[i]);
            maximum[axis] = Math.max(maximum[axis], source[i]);
        }
        float span = 0f;
        for (int i = 0; i < 3; i++) span = Math.max(span, maximum[i] - minimum[i]);
        // A span of zero means every vertex is identical, so there is nothing to scale by.
        if (span <= 0 || !Float.isFinite(span)) {
            throw new IOException("Model OBJ tidak memiliki ukuran valid.");
        }
        float[] output = new float[source.length];
        for (int i = 0; i < source.length; i++) {
            int axis = i % 3;
            float center = minimum[axis] + (maximum[axis] - minimum[axis]) / 2f;
            // For x in 0..4, y in 0..2 and z in 0..1, the span is 4 and the centre is (2, 1, 0.5),
            // so (4, 2, 1) maps to (0.5, 0.25, 0.125). The widest axis always ends up within ±0.5.
            output[i] = (source[i] - center) / span;
        }
        return output;
    }

    /**
     * Mirrors and scales, then rotates by yaw degrees about Y, then adds the offsets. With yaw 90,
     * cosine is 0 and sine is 1, so the point (1, 0, 0) becomes (0, 0, -1) before the offsets.
     */
    WavefrontModel transform(
            float scale,
            float offsetX,
            float offsetY,
            float offsetZ,
            float yaw,
            int mirrorAxis) throws IOException {
        // mirrorAxis is -1 for no mirroring, or 0, 1 or 2 for x, y or z; offsets are only checked
        // through the bounds check on the results.
        if (scale <= 0f || scale > 1_000f || !Float.isFinite(scale)
                || !Float.isFinite(yaw) || mirrorAxis < -1 || mirrorAxis > 2) {
            throw new IOException("Transformasi tidak valid.");
        }
        double radians = Math.toRadians(yaw);
        double cosine = Math.cos(radians), sine = Math.sin(radians);
        float[] converted = new float[base.length];
        for (int i = 0; i < base.length; i += 3) {
            float px = base[i] * scale * (mirrorAxis == 0 ? -1f : 1f);
            float py = base[i + 1] * scale * (mirrorAxis == 1 ? -1f : 1f);
            float pz = base[i + 2] * scale * (mirrorAxis == 2 ? -1f : 1f);
            converted[i] = (float) (cosine * px + sine * pz + offsetX);
            converted[i + 1] = py + offsetY;
            converted[i + 2] = (float) (-sine * px + cosine * pz + offsetZ);
            for (int k = i; k < i + 3; k++) {
                // Applies the same ±1e10 bound that read enforces on parsed coordinates.
                if (!Float.isFinite(converted[k]) || Math.abs(converted[k]) > 1e10f) {
                    throw new IOException("Koordinat hasil di luar batas.");
                }
            }
        }
        List<Topology> transformedTopology = topology;
        // Mirroring flips the winding order of faces.
        if (mirrorAxis >= 0) {
            ArrayList<Topology> flipped = new ArrayList<>(topology.size());
            for (Topology shape : topology) {
                if (!shape.face()) {
                    flipped.add(shape);
                    continue;
                }
                int[] reversed = shape.vertices().clone();
                // Swaps from both ends inward, so [0, 1, 2, 3] becomes [3, 2, 1, 0]; the loop's
                // undirected edges stay the same, which is why edges is reused.
                for (int index = 0, end = reversed.length - 1; index < end; index++, end--) {
                    int value = reversed[index];
                    reversed[index] = reversed[end];
                    reversed[end] = value;
                }
                flipped.add(new Topology(true, reversed));
            }
            transformedTopology = List.copyOf(flipped);
        }
        // The result's base holds the converted coordinates, so later transforms build on this
        // one, while xyz is renormalised and keeps the same preview size whatever the scale.
        return new WavefrontModel(preview(converted), edges, converted, transformedTopology);
    }

    void write(OutputStream target) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                target, StandardCharsets.US_ASCII));
        writer.write("# RDC Office OBJ geometry only\n");
        for (int i = 0; i < base.length; i += 3) {
            // Float's string form can be scientific, such as 1.0E-5, which read's parseFloat
            // accepts.
            writer.write("v " + base[i] + " " + base[i + 1] + " " + base[i + 2] + "\n");
        }
        for (Topology shape : topology) {
            writer.write(shape.face() ? "f" : "l");
            // Writes each index as a positive one-based number, even where the source used a
            // negative reference.
            for (int vertex : shape.vertices()) writer.write(" " + (vertex + 1));
            writer.write("\n");
        }
        // Flushes but does not close target, so the caller keeps ownership of the stream.
        writer.flush();
    }

    // Packs an undirected edge as (smaller index << 32 | larger index).
    private static void edge(Set<Long> output, int left, int right) {
        // A repeated consecutive index adds no edge; since the smaller index comes first, edge(3,
        // 1) and edge(1, 3) give the same key and are stored once.
        if (left != right) {
            output.add((long) Math.min(left, right) << 32 | Math.max(left, right) & 0xffff_ffffL);
        }
    }
}
