/*
 * Clamps zoom percents to 50 through 250 and computes focus-anchored scroll offsets that stay
 * within the content.
 */
package com.alnonia.office;

final class SheetZoom {
    static final float MIN = 50f, MAX = 250f;
    /**
     * A non-finite value returns fallback; for example, NaN keeps the previous percent.
     */
    static float percent(float value, float fallback) {
        return Float.isFinite(value) ? Math.max(MIN, Math.min(MAX, value)) : fallback;
    }
    static float offset(float start, float focusStart, float focusNow, float scale, float size, float view) {
        return clamp((start + focusStart) * scale - focusNow, size, view);
    }
    static float clamp(float point, float size, float view) {
        return Math.max(0, Math.min(point, Math.max(0, size - view)));
    }
    private SheetZoom() {}
}
