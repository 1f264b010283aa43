/*
 * Builds a range from two cell references in either order using OfficePackage.position, which
 * gives the row at index 0 and the column at index 1. It tests whether a cell lies inside, formats
 * the range back as "start:end", and counts its cells.
 */
package com.alnonia.office;

/** A rectangular block of cells, inclusive on all sides. */
record CellRange(int top, int left, int bottom, int right) {
    static CellRange between(String first, String second) {
        int[] start = OfficePackage.position(first);
        int[] end = OfficePackage.position(second);
        // min/max normalize the corners, so ("B3", "A1") and ("A1", "B3") give the same range.
        return new CellRange(
                Math.min(start[0], end[0]),
                Math.min(start[1], end[1]),
                Math.max(start[0], end[0]),
                Math.max(start[1], end[1])
        );
    }

    boolean includes(int row, int column) {
        return row >= top && row <= bottom && column >= left && column <= right;
    }

    String address() {
        return OfficePackage.address(top, left) + ':' +
                OfficePackage.address(bottom, right);
    }

    long size() {
        // The cast to long happens before the multiply, so large ranges do not overflow int. For
        // example, 1,048,576 rows times 16,384 columns gives 17,179,869,184.
        return (long) (bottom - top + 1) * (right - left + 1);
    }
}
