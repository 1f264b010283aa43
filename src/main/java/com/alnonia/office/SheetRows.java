/*
 * Maps row slots to row numbers, where null values means every row up to ROW_LIMIT with slot n
 * holding row n+1, and keeps pixel helpers for slots and scroll clamping.
 */
package com.alnonia.office;

import java.util.Arrays;

final class SheetRows {
    static final int ROW_LIMIT = 1_048_576, COLUMN_LIMIT = 16_384;
    private final int[] values;
    SheetRows(int[] values) { this.values = values; }
    int size() { return values == null ? ROW_LIMIT : values.length; }
    int at(int slot) { return values == null ? slot + 1 : values[slot]; }
    /**
     * binarySearch needs values sorted ascending and returns a negative result for an absent row.
     */
    int indexOf(int row) { return values == null ? row - 1 : Arrays.binarySearch(values, row); }
    static int index(double point, double cell, int count) {
        return count <= 0 || cell <= 0 ? -1 : (int)Math.max(0, Math.min(count - 1, Math.floor(point / cell)));
    }
    static double clamp(double point, double size, double view) {
        return Math.max(0, Math.min(point, Math.max(0, size - Math.max(0, view))));
    }
    static double anchored(double start, double cell, double finger, double scale) {
        return Math.max(0, (start + cell) * scale - finger);
    }
}
