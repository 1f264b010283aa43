package com.alnonia.office;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Non-destructive photo edits with undo. State holds rotate, flip (mirror), crop (normalized crop rect),
 *  light/contrast/saturation, and marks (pen/highlight/box/text) drawn in normalized 0..1 coordinates. Export applies
 *  the state with the same matrix used for display. */
final class RasterEdits {

    enum Mark { PEN, HIGHLIGHT, BOX, TEXT }

    /** The current view. Crop is a normalized rect in the photo's space (left,top,right,bottom ∈ 0..1). */
    record State(RectF crop, int turns, boolean mirror, float light, float contrast, float saturation, List<Overlay> marks) {
    }

    /** One mark, all coordinates normalized to the bitmap (0..1). */
    record Overlay(Mark type, float[] points, int color, String text) {
    }

    private static final int HISTORY_CAP = 40; // oldest entries are dropped beyond this
    private final ArrayDeque<State> undo = new ArrayDeque<>();
    State state = new State(new RectF(0, 0, 1, 1), 0, false, 0f, 1f, 1f, Collections.emptyList());

    /**
     * False again once every change is undone.
     */
    boolean changed() { return !undo.isEmpty(); }

    private void change(State next) {
        // At 40 entries the oldest is dropped, so undo reaches back at most 40 steps.
        if (undo.size() >= HISTORY_CAP) undo.removeFirst();
        undo.addLast(state);
        state = next;
    }

    void undo() { if (!undo.isEmpty()) state = undo.removeLast(); }

    void rotate() { State s = state; change(new State(s.crop(), (s.turns() + 1) % 4, s.mirror(), s.light(), s.contrast(), s.saturation(), s.marks())); }
    void flip() { State s = state; change(new State(s.crop(), s.turns(), !s.mirror(), s.light(), s.contrast(), s.saturation(), s.marks())); }
    void tone(float light, float contrast, float saturation) { State s = state; change(new State(s.crop(), s.turns(), s.mirror(), light, contrast, saturation, s.marks())); }

    /** Crop keeps a rect intersected with the current crop, ignoring degenerate results. */
    void crop(RectF region) {
        State s = state;
        RectF next = new RectF(region);
        // intersect trims next in place. No overlap with the current crop means no change and no
        // undo entry.
        if (!next.intersect(s.crop())) return;
        // Slivers under 0.5% of a side are rejected.
        if (next.width() < 0.005f || next.height() < 0.005f) return;
        change(new State(next, s.turns(), s.mirror(), s.light(), s.contrast(), s.saturation(), s.marks()));
    }

    void add(Overlay mark) {
        State s = state;
        // Past 150 marks, new marks are ignored and no undo entry is made.
        if (s.marks().size() >= 150) return; // cap
        List<Overlay> next = new ArrayList<>(s.marks());
        next.add(mark);
        // An unmodifiable copy, so states kept for undo never see later marks.
        change(new State(s.crop(), s.turns(), s.mirror(), s.light(), s.contrast(), s.saturation(), List.copyOf(next)));
    }

    /** Oriented output size for a bitmap of size w×h under the given state (crop + turns). */
    static int[] size(State s, int w, int h) {
        // At least 1 pixel, so createBitmap never gets a zero side. For example, 1000 × 0.3333
        // rounds to 333.
        int cw = Math.max(1, Math.round(w * s.crop().width()));
        int ch = Math.max(1, Math.round(h * s.crop().height()));
        // Odd quarter turns swap width and height.
        boolean swap = (s.turns() & 1) == 1;
        return swap ? new int[]{ch, cw} : new int[]{cw, ch};
    }

    /** The canvas transform: center → mirror → rotate → recentre, for a w×h source under a state. */
    static Matrix transform(State s, int w, int h) {
        int[] out = size(s, w, h);
        Matrix m = new Matrix();
        // Moves the crop centre to the origin so mirror and rotation pivot about it, then the last
        // translate puts it at the output centre. For a 400×300 photo with full crop and one turn,
        // the output is 300×400 and point (200,150) lands at (150,200).
        m.setTranslate(-s.crop().centerX() * w, -s.crop().centerY() * h);
        m.postScale(s.mirror() ? -1f : 1f, 1f);
        m.postRotate(s.turns() * 90f);
        m.postTranslate(out[0] / 2f, out[1] / 2f);
        return m;
    }

    /** Paints the edited photo + marks into a canvas already sized to the oriented output. */
    static void paint(Canvas canvas, Bitmap photo, State s, Overlay live) {
        int w = photo.getWidth(), h = photo.getHeight();
        canvas.save();
        canvas.concat(transform(s, w, h));
        // The clip is in photo pixels because the transform is already concatenated. It hides
        // everything outside the crop, marks included.
        canvas.clipRect(s.crop().left * w, s.crop().top * h, s.crop().right * w, s.crop().bottom * h);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (s.light() != 0f || s.contrast() != 1f || s.saturation() != 1f) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(s.saturation());
            // Contrast scales around mid-grey 128, then light shifts. For contrast 1.2 and light
            // 10, b = 128·(−0.2)+10 = −15.6.
            float c = s.contrast(), b = 128f * (1f - c) + s.light();
            // postConcat applies this after the saturation step.
            cm.postConcat(new ColorMatrix(new float[]{ c,0,0,0,b,  0,c,0,0,b,  0,0,c,0,b,  0,0,0,1,0 }));
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        canvas.drawBitmap(photo, 0f, 0f, paint);
        marks(canvas, s.marks(), w, h);
        if (live != null) drawMark(canvas, live, w, h);
        canvas.restore();
    }

    /** Renders the edited photo into a new bitmap of the oriented output size. */
    static Bitmap flatten(Bitmap photo, State s) {
        int[] out = size(s, photo.getWidth(), photo.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(out[0], out[1], Bitmap.Config.ARGB_8888);
        paint(new Canvas(bitmap), photo, s, null);
        return bitmap;
    }

    static void marks(Canvas canvas, List<Overlay> marks, int w, int h) {
        for (Overlay mark : marks) drawMark(canvas, mark, w, h);
    }

    private static void drawMark(Canvas canvas, Overlay mark, int w, int h) {
        float[] points = mark.points();
        // Stroke and text scale with the shorter side. On a 1000×800 photo the pen is 6.4 px wide.
        float unit = Math.min(w, h);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mark.color());
        paint.setStrokeWidth(Math.max(1f, unit * 0.008f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (mark.type()) {
            case PEN, HIGHLIGHT -> {
                if (mark.type() == Mark.HIGHLIGHT) {
                    paint.setAlpha(92);
                    paint.setStrokeWidth(unit * 0.029f);
                }
                paint.setStyle(Paint.Style.STROKE);
                if (points.length == 2) canvas.drawPoint(points[0] * w, points[1] * h, paint);
                else {
                    Path path = new Path();
                    path.moveTo(points[0] * w, points[1] * h);
                    for (int i = 2; i < points.length; i += 2) path.lineTo(points[i] * w, points[i + 1] * h);
                    canvas.drawPath(path, paint);
                }
            }
            case BOX -> {
                if (points.length < 4) return;
                paint.setStyle(Paint.Style.STROKE);
                // Min and max let the box be dragged from any corner.
                canvas.drawRect(Math.min(points[0], points[2]) * w, Math.min(points[1], points[3]) * h,
                        Math.max(points[0], points[2]) * w, Math.max(points[1], points[3]) * h, paint);
            }
            case TEXT -> {
                paint.setTextSize(unit * 0.049f);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                canvas.drawText(mark.text(), points[0] * w, points[1] * h, paint);
            }
        }
    }
}
