/*
 * Wraps the sheet's scroll views to add pinch zoom and step zoom. While two or more fingers are
 * down, the children get one cancel and a ScaleGestureDetector drives update, which scales and
 * translates the cell container as a cheap preview and reports each percent through
 * Listener.preview. finish then either drops the preview, or commits it through Listener.resize
 * and, at the next pre-draw after that relayout, removes the transform and scrolls to the offsets
 * tracked during the gesture. zoomBy runs the same path for a single centred step.
 */
package com.alnonia.office;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class SheetViewport extends FrameLayout {
    interface Listener {
        void preview(float percent);
        void resize(float percent);
    }
    private final HorizontalScrollView horizontal;
    private final ScrollView vertical;
    private final LinearLayout cells;
    private final Listener listener;
    private final ScaleGestureDetector detector;
    /**
     * current is the committed percent; initial and live are the percents at the anchor and now.
     * baseX and baseY are the scroll offsets at the anchor, x and y the offsets the content will
     * need at live, and contentW and contentH the unscaled content size.
     */
    private float current, live, initial, focusX, focusY, baseX, baseY, x, y, contentW, contentH;
    /**
     * multi marks a gesture that went multi-touch, scaled a preview transform in place, and
     * committing a resize still waiting for its pre-draw.
     */
    private boolean multi, scaled, committing;

    SheetViewport(Context context, HorizontalScrollView horizontal, ScrollView vertical,
                  LinearLayout cells, float current, Listener listener) {
        super(context);
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.cells = cells;
        this.listener = listener;
        this.current = current;
        addView(horizontal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        vertical.setClipChildren(false);
        vertical.setClipToPadding(false);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!multi || committing || getWidth() == 0 || cells.getChildCount() == 0) return false;
                // Anchors only once per preview, so a scale that restarts within the same preview
                // carries on from the same base.
                if (!scaled) { startAnchor(); scaled = true; }
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                return true;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (!Float.isFinite(factor) || factor <= 0) return false;
                float nextFocusX = detector.getFocusX(), nextFocusY = detector.getFocusY();
                // percent clamps the result, so factor 1.5 applied to 200 gives 250 rather than
                // 300.
                update(SheetZoom.percent(live * factor, live), nextFocusX, nextFocusY);
                return true;
            }
        });
        detector.setQuickScaleEnabled(false);
        detector.setStylusScaleEnabled(false);
    }

    private void startAnchor() {
        initial = live = current;
        baseX = x = horizontal.getScrollX();
        baseY = y = vertical.getScrollY();
        contentW = cells.getChildAt(0).getWidth();
        contentH = cells.getHeight();
    }

    private void update(float scale, float nextFocusX, float nextFocusY) {
        // step is the change since the last event and total the change since the anchor. Example:
        // initial 100, live 120 and scale 150 give step 1.25 and total 1.5.
        float step = scale / live, total = scale / initial;
        // Keeps the content point under the old focus beneath the new focus. Example: x 0, focus
        // staying at 100 and step 1.5 give 50, clamped to the scaled content size minus the view.
        x = SheetZoom.offset(x, focusX, nextFocusX, step, contentW * total, getWidth());
        y = SheetZoom.offset(y, focusY, nextFocusY, step, contentH * total, getHeight());
        live = scale;
        focusX = nextFocusX;
        focusY = nextFocusY;
        cells.setPivotX(0);
        cells.setPivotY(0);
        cells.setScaleX(total);
        cells.setScaleY(total);
        // The scroll views still sit at baseX and baseY, so translating by baseX - x shows the
        // scaled content as if it were scrolled to x and y, with no relayout.
        cells.setTranslationX(baseX - x);
        cells.setTranslationY(baseY - y);
        listener.preview(live);
    }

    private void clearTransform() {
        cells.setScaleX(1);
        cells.setScaleY(1);
        cells.setTranslationX(0);
        cells.setTranslationY(0);
    }

    void zoomBy(float delta) {
        if (committing || multi || getWidth() == 0 || cells.getChildCount() == 0) return;
        startAnchor();
        focusX = getWidth() / 2f;
        focusY = getHeight() / 2f;
        scaled = true;
        update(SheetZoom.percent(current + delta, current), focusX, focusY);
        finish(true);
    }

    private void finish(boolean changed) {
        if (!scaled) return;
        scaled = false;
        // A cancelled gesture restores the committed percent in the preview.
        if (!changed) { clearTransform(); listener.preview(current); return; }
        float goalX = x, goalY = y;
        // An unchanged percent needs no relayout, so the offsets are applied at once.
        if (live == current) { clearTransform(); horizontal.scrollTo(Math.round(goalX), 0);
            vertical.scrollTo(0, Math.round(goalY)); return; }
        current = live;
        // Blocks new gestures and zoomBy until the pre-draw after the resize layout, when the new
        // content size exists and the scroll targets can be reached.
        committing = true;
        listener.resize(live);
        ViewTreeObserver treeObserver = getViewTreeObserver();
        // A dead observer would never call back, so the transform is dropped right away.
        if (!treeObserver.isAlive()) { clearTransform(); committing = false; return; }
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                ViewTreeObserver observer = getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                clearTransform();
                horizontal.scrollTo(Math.round(goalX), 0);
                vertical.scrollTo(0, Math.round(goalY));
                committing = false;
                return true;
            }
        });
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) { multi = false; scaled = false; }
        // The first extra finger sends the children a cancelled copy so the scroll views abandon
        // their drag, and stops the parent from intercepting.
        if (event.getPointerCount() > 1 && !multi && action != MotionEvent.ACTION_CANCEL) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            multi = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        detector.onTouchEvent(event);
        if (!multi) return super.dispatchTouchEvent(event);
        // Lifting to one finger commits the zoom; multi stays set, so the remaining finger does
        // not scroll until it lifts.
        if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2) finish(true);
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Only a normal final lift commits; a cancel discards the preview.
            finish(action == MotionEvent.ACTION_UP);
            multi = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }
}
