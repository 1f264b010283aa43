/*
 * Keeps the drawing as a list of entities, where a circle is stored as center x, y and radius and
 * any other entity as a flat run of x,y pairs. Paths loaded from a DesignFormats.Drawing all start
 * as non-circle entities. Callers add, remove or move, scale and rotate entities, and each
 * accepted change can be undone. points() turns a circle into a closed polyline for drawing.
 * write() emits the list as DXF group-code text.
 */
package com.alnonia.office;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Editable list of drawing entities with a bounded undo history. Every change goes through checkpoint()
 * first, so each snapshot holds the state from just before that change.
 */
final class CadModel {
    /**
     * Mutated in place. Snapshots copy only the list, but transform builds a new array and Entity
     * instead of editing the old one, so earlier snapshots keep their coordinates.
     */
    final ArrayList<Entity> entities = new ArrayList<>();

    /**
     * Oldest snapshot at the front, newest at the back, so undo() restores the most recent one.
     */
    final ArrayDeque<List<Entity>> undo = new ArrayDeque<>();

    final int omitted;

    /**
     * The undo history starts empty, so changed() is false until the first edit.
     */
    CadModel(DesignFormats.Drawing drawing) {
        for (float[] path : drawing.paths) {
            entities.add(new Entity(path, false));
        }
        omitted = drawing.omitted;
    }

    /** Saves a snapshot for undo, keeping at most 14 of them. */
    void checkpoint() {
        // Once 14 snapshots exist, the oldest is dropped, so only the last 14 changes can be
        // undone.
        if (undo.size() >= 14) {
            undo.removeFirst();
        }
        undo.addLast(new ArrayList<>(entities));
    }

    boolean changed() {
        return !undo.isEmpty();
    }

    void undo() {
        if (!undo.isEmpty()) {
            entities.clear();
            entities.addAll(undo.removeLast());
        }
    }

    /**
     * A negative index is ignored and takes no snapshot.
     */
    void remove(int index) {
        if (index >= 0) {
            checkpoint();
            entities.remove(index);
        }
    }

    /**
     * All checks run before checkpoint(), so rejected input leaves the history untouched. Every
     * coordinate must be finite and within ±100,000,000, and a circle's third value is its radius,
     * which must be positive. The size test runs before the add, so a list of 20,000 still accepts
     * one more, giving 20,001.
     */
    void add(float[] points, boolean circle) {
        for (float value : points) {
            if (!Float.isFinite(value) || Math.abs(value) > 100_000_000f) {
                throw new IllegalArgumentException("Koordinat di luar batas.");
            }
        }
        if (circle && points[2] <= 0f) {
            throw new IllegalArgumentException("Radius harus lebih dari nol.");
        }
        if (entities.size() > 20_000) {
            throw new IllegalArgumentException("Gambar terlalu kompleks.");
        }
        checkpoint();
        entities.add(new Entity(points, circle));
    }

    void transform(int index, float dx, float dy, float scale, float angle) {
        // Offsets are not checked here; an extreme dx or dy is caught by the result check below.
        // Scale must lie in (0, 1000].
        if (index < 0 || index >= entities.size() || !Float.isFinite(scale) || scale <= 0f || scale > 1000f || !Float.isFinite(angle)) {
            throw new IllegalArgumentException("Transformasi tidak valid.");
        }
        Entity entity = entities.get(index);
        float[] points = entity.points.clone();
        // For a circle the angle is ignored: the center moves and the radius scales.
        if (entity.circle) {
            points[0] += dx;
            points[1] += dy;
            points[2] *= scale;
        } else {
            // The bounding box covers every x,y pair, and its center is the pivot for scaling and
            // rotation.
            float minX = points[0], maxX = minX;
            float minY = points[1], maxY = minY;
            for (int i = 0; i < points.length; i += 2) {
                minX = Math.min(minX, points[i]);
                maxX = Math.max(maxX, points[i]);
                minY = Math.min(minY, points[i + 1]);
                maxY = Math.max(maxY, points[i + 1]);
            }
            // Scale and rotate around the center of the bounding box.
            float centerX = (minX + maxX) / 2f;
            float centerY = (minY + maxY) / 2f;
            double radians = Math.toRadians(angle);
            double cos = Math.cos(radians), sin = Math.sin(radians);
            for (int i = 0; i < points.length; i += 2) {
                // Example: points (0,0) and (2,0), scale 2, angle 90, no offset. The center is
                // (1,0), and the first point becomes x=-2, y=0, which maps to (1,-2). The second
                // point maps to (1,2).
                double x = (points[i] - centerX) * scale;
                double y = (points[i + 1] - centerY) * scale;
                points[i] = (float) (centerX + x * cos - y * sin + dx);
                points[i + 1] = (float) (centerY + x * sin + y * cos + dy);
            }
        }
        // The bound here is 1,000,000,000, ten times add()'s limit, so a transformed entity can
        // hold coordinates that add() would refuse.
        for (float value : points) {
            if (!Float.isFinite(value) || Math.abs(value) > 1_000_000_000f) {
                throw new IllegalArgumentException("Posisi hasil di luar batas.");
            }
        }
        // The snapshot is taken only after every check has passed, so a failed transform records
        // nothing.
        checkpoint();
        entities.set(index, new Entity(points, entity.circle));
    }

    /**
     * A non-circle returns its stored array itself. A circle is sampled every 5 degrees for i =
     * 0..72, giving 73 points (146 floats); the last point repeats the first, which closes the
     * loop.
     */
    static float[] points(Entity entity) {
        if (!entity.circle) {
            return entity.points;
        }
        float[] output = new float[146];
        for (int i = 0; i <= 72; i++) {
            double angle = Math.PI * i / 36.0;
            output[i * 2] = entity.points[0] + entity.points[2] * (float) Math.cos(angle);
            output[i * 2 + 1] = entity.points[1] + entity.points[2] * (float) Math.sin(angle);
        }
        return output;
    }

    /**
     * Writes a header that names the AC1009 version, then one entry per entity on layer "0". A
     * circle becomes CIRCLE with its center in codes 10/20 and its radius in 40. A 4-float path
     * becomes one LINE. A longer path becomes one LINE per consecutive pair of points. The writer
     * is flushed but not closed, so the stream stays open for the caller.
     */
    static void write(OutputStream stream, List<Entity> entities) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.US_ASCII));
        code(writer, 0, "SECTION");
        code(writer, 2, "HEADER");
        code(writer, 9, "$ACADVER");
        code(writer, 1, "AC1009");
        code(writer, 0, "ENDSEC");
        code(writer, 0, "SECTION");
        code(writer, 2, "ENTITIES");
        for (Entity entity : entities) {
            float[] points = entity.points;
            if (entity.circle) {
                code(writer, 0, "CIRCLE");
                code(writer, 8, "0");
                code(writer, 10, points[0]);
                code(writer, 20, points[1]);
                code(writer, 40, points[2]);
            } else if (points.length == 4) {
                code(writer, 0, "LINE");
                code(writer, 8, "0");
                code(writer, 10, points[0]);
                code(writer, 20, points[1]);
                code(writer, 11, points[2]);
                code(writer, 21, points[3]);
            } else {
                // Example: 6 floats give segments (p0,p1)-(p2,p3) and (p2,p3)-(p4,p5), so two LINE
                // entries.
                for (int i = 2; i < points.length; i += 2) {
                    code(writer, 0, "LINE");
                    code(writer, 8, "0");
                    code(writer, 10, points[i - 2]);
                    code(writer, 20, points[i - 1]);
                    code(writer, 11, points[i]);
                    code(writer, 21, points[i + 1]);
                }
            }
        }
        code(writer, 0, "ENDSEC");
        code(writer, 0, "EOF");
        writer.flush();
    }

    private static void code(Writer writer, int code, Object value) throws IOException {
        // Each item is two text lines, the group code and then the value. Floats use
        // Float.toString, which switches to exponent form such as 1.0E8 for large values.
        writer.write(code + "\n" + value + "\n");
    }

    record Entity(float[] points, boolean circle) {
    }
}
