/*
 * Draws a spreadsheet on one custom view, painting only the visible rows and columns, optional row
 * and column headers, and an optional frozen top row. The scroll offsets x and y and the zoom
 * percentage decide every cell's screen position. setOffset clamps the offsets, and report tells
 * the Model when the position, the zoom or the visible row span changes. onTouchEvent sends
 * two-finger input to pinch zoom, and sends handle or long-press drags to range extension with
 * edge auto-scroll. All other input goes to the GestureDetector for scrolling, flinging and taps.
 * The Model supplies cell content and selection state and receives the user's actions.
 */
package com.alnonia.office;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

/**
 * Canvas Excel: semua sel, background, layar beku, dan gestur sentuh digambar
 * di satu permukaan, bukan membuat ratusan sel View.
 */
final class SheetGrid extends View {

    /**
     * Callbacks to the owner of the sheet data: cell supplies content, tap, begin, extend and
     * header report user actions, and range, anchor and endpoint are read on every draw to paint
     * the selection.
     */
    interface Model {
        Display cell(int row, int col);
        void tap(Cell cell);
        void position(double x, double y, float scale, int first, int last);
        void header(boolean rows, int index);
        void begin(Cell cell);
        void extend(Cell cell, boolean finish);
        CellRange range();
        Cell anchor();
        Cell endpoint();
    }

    /**
     * Holds a sheet row number and a column that starts at 1, as the (col - 1) arithmetic below
     * assumes.
     */
    record Cell(int row, int col) {
        String address() { return OfficePackage.address(row, col); }
    }

    record Display(String text, OfficeStyles.CellLook look) {
    }

    /**
     * at(index) turns a display index into a sheet row number, and indexOf goes the other way,
     * giving a negative value for rows it does not hold.
     */
    private final SheetRows rows;
    private final Model model;
    private final boolean headers, freeze, lines;
    private final float dp, sp;
    private final OverScroller fling;
    private final ScaleGestureDetector scaling;
    private final GestureDetector gesture;
    private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A go target requested before layout, replayed by onSizeChanged once the width is known.
     */
    private Cell jump;
    /**
     * Pixel offsets into the scrolling area, which starts right of the row header and below the
     * header and frozen row; at zoom 100 a cell is 108 by 35 dp.
     */
    private double x, y;
    private float zoom, focusX, focusY;
    /**
     * The values last sent to Model.position; NaN never compares equal, so the first report always
     * fires.
     */
    private int firstReported = -1, lastReported = -1;
    private double xReported = Double.NaN, yReported = Double.NaN;
    private float scaleReported = Float.NaN;
    /**
     * Set when a second finger lands and kept until the gesture ends; while it is set, scrolling,
     * flinging, long press and range drag are ignored.
     */
    private boolean multi;
    /**
     * moved records whether a range drag saw any movement, so a press on the handle without moving
     * does not extend the selection.
     */
    private boolean dragRange, moved;
    /**
     * The latest touch point, which edgeTick reads between touch events.
     */
    private float lastX, lastY;

    SheetGrid(Context context, SheetRows rows, boolean headers, boolean freeze, boolean lines,
              double x, double y, float zoom, Model model) {
        super(context);
        this.rows = rows;
        this.headers = headers;
        // The frozen row is rows.at(0), so freezing needs at least one row.
        this.freeze = freeze && rows.size() > 0;
        this.lines = lines;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.model = model;
        dp = getResources().getDisplayMetrics().density;
        sp = getResources().getDisplayMetrics().scaledDensity;
        fling = new OverScroller(context);
        setFocusable(true);
        setContentDescription(UiLanguage.tr("Sheet Excel. Geser untuk melihat baris. Tekan lama sel untuk memulai blok."));
        scaling = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                // multi is already set by ACTION_POINTER_DOWN before scaling sees the event, so
                // only a real two-finger pinch can start.
                return multi;
            }

            public boolean onScale(ScaleGestureDetector detector) {
                // Passing both the previous and the current focus lets the content under the
                // fingers follow them while they pan during the pinch.
                changeZoom(SheetGrid.this.zoom * detector.getScaleFactor(), focusX, focusY,
                        detector.getFocusX(), detector.getFocusY());
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                return true;
            }
        });
        // Double-tap-drag and stylus scaling are turned off, so only a two-finger pinch changes
        // the zoom.
        scaling.setQuickScaleEnabled(false);
        scaling.setStylusScaleEnabled(false);
        gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is what makes the detector deliver the later scroll, fling
            // and tap events.
            public boolean onDown(MotionEvent event) { return true; }

            public boolean onScroll(MotionEvent first, MotionEvent second,
                                    float dx, float dy) {
                // dx and dy point opposite to the finger's motion, so adding them moves the
                // content along with the finger.
                if (!multi && !dragRange) setOffset(SheetGrid.this.x + dx, SheetGrid.this.y + dy);
                return true;
            }

            public boolean onFling(MotionEvent first, MotionEvent second,
                                   float vx, float vy) {
                if (multi || dragRange) return false;
                // Velocity is negated for the same reason as in onScroll; computeScroll applies
                // each fling frame through setOffset.
                fling.fling((int) SheetGrid.this.x, (int) SheetGrid.this.y, (int) -vx, (int) -vy,
                        0, (int) maxX(), 0, (int) maxY());
                postInvalidateOnAnimation();
                return true;
            }

            public boolean onSingleTapUp(MotionEvent event) {
                // Without clamping, hit returns null in the header areas, so taps there do
                // nothing.
                Cell cell = hit(event.getX(), event.getY(), false);
                if (cell != null) {
                    performClick();
                    model.tap(cell);
                }
                return true;
            }

            public void onLongPress(MotionEvent event) {
                // A handle drag already under way keeps its anchor.
                if (multi || dragRange) return;
                float px = event.getX(), py = event.getY();
                Cell cell = hit(px, py, false);
                if (cell != null) {
                    model.begin(cell);
                    startDrag();
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    invalidate();
                } else if (headers && px >= left() && py >= 0 && py < headerH()) {
                    model.header(false, SheetRows.index(SheetGrid.this.x + px - left(), widthCell(),
                            SheetRows.COLUMN_LIMIT) + 1);
                } else if (headers && px < left() && py >= headerH()) {
                    Cell row = hit(left(), py, true);
                    if (row != null) model.header(true, row.row);
                }
            }
        });
    }

    /**
     * With density 2 and zoom 150, the width is 2 * 108 * 1.5 = 324 px.
     */
    private double widthCell() { return dp * 108 * zoom / 100.0; }
    private double heightCell() { return dp * 35 * zoom / 100.0; }
    /**
     * The row header grows with zoom but never shrinks below 28 dp; at zoom 50, 38 * 0.5 = 19 dp,
     * so 28 dp is used.
     */
    private float left() {
        return headers ? Math.max(28 * dp, dp * 38 * zoom / 100f) : 0;
    }
    private float headerH() {
        return headers ? (float) heightCell() : 0;
    }
    /**
     * The y coordinate where scrolling rows begin: the header height, plus one row when a row is
     * frozen.
     */
    private float top() {
        return headerH() + (freeze ? (float) heightCell() : 0);
    }
    private int frozen() { return freeze ? 1 : 0; }
    /**
     * SheetRows.clamp derives the largest horizontal offset from the width of COLUMN_LIMIT columns
     * and the visible width right of the header; maxY leaves out the frozen row.
     */
    private double maxX() {
        return SheetRows.clamp(Double.POSITIVE_INFINITY,
                widthCell() * SheetRows.COLUMN_LIMIT, getWidth() - left());
    }
    private double maxY() {
        return SheetRows.clamp(Double.POSITIVE_INFINITY,
                heightCell() * (rows.size() - frozen()), getHeight() - top());
    }

    /**
     * After construction x and y change only here, so every scroll, fling, zoom, jump and edge
     * tick is clamped to [0, max] and reported.
     */
    private void setOffset(double nextX, double nextY) {
        x = Math.max(0, Math.min(nextX, maxX()));
        y = Math.max(0, Math.min(nextY, maxY()));
        report();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The maxima depend on view size, so the offset is clamped again; a pending jump is run
        // instead now that the width exists.
        if (jump != null) {
            Cell cell = jump;
            jump = null;
            go(cell.row, cell.col);
        } else setOffset(x, y);
    }

    void go(int row, int col) {
        // Before layout the width is 0 and maxX would be wrong, so the target is kept for
        // onSizeChanged.
        if (getWidth() == 0) { jump = new Cell(row, col); return; }
        int index = rows.indexOf(row);
        // For a row that rows does not hold, only the column is scrolled to, and the view returns
        // to the top.
        if (index < 0) { setOffset((col - 1) * widthCell(), 0); return; }
        // The frozen row is always visible, so y is kept for it; with a frozen row and a 70 px
        // height, index 5 gives y = 4 * 70 = 280.
        setOffset((col - 1) * widthCell(),
                index < frozen() ? y : (index - frozen()) * heightCell());
    }

    /**
     * Returns the sheet row number at the top of the scrolling area, falling back to rows.at(0)
     * when the index is negative.
     */
    int firstRow() {
        int index = SheetRows.index(y, heightCell(), rows.size() - frozen());
        return index < 0 ? rows.at(0) : rows.at(index + frozen());
    }

    int firstCol() {
        return SheetRows.index(x, widthCell(), SheetRows.COLUMN_LIMIT) + 1;
    }

    /**
     * factor is added to the zoom percentage rather than multiplied, and the change is anchored at
     * the view centre.
     */
    void zoomBy(float factor) {
        changeZoom(zoom + factor, getWidth() / 2f, getHeight() / 2f,
                getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * left() and top() depend on zoom, so they are read before the change: the old focus is
     * measured from the old origin and the new focus from the new one.
     */
    private void changeZoom(float next, float oldX, float oldY, float nextX, float nextY) {
        float previous = zoom;
        float offsetX = left(), offsetY = top();
        zoom = SheetZoom.percent(next, previous);
        // The ratio uses the value SheetZoom.percent returned, not the requested value; going from
        // 100 to 125 gives 1.25.
        double ratio = zoom / previous;
        setOffset(SheetRows.anchored(x, Math.max(0, oldX - offsetX),
                Math.max(0, nextX - left()), ratio),
                SheetRows.anchored(y, Math.max(0, oldY - offsetY),
                        Math.max(0, nextY - top()), ratio));
    }

    private void report() {
        // Before layout there is nothing to report.
        if (getWidth() == 0) return;
        int first = firstRow();
        // The last visible row is found at the bottom pixel row of the scrolling area, which is
        // why 1 is subtracted.
        int index = SheetRows.index(
                y + Math.max(0, getHeight() - top() - 1), heightCell(), rows.size() - frozen());
        int last = index < 0 ? first : rows.at(index + frozen());
        // Any x or y change is reported, even one that keeps the same rows in view.
        if (first != firstReported || last != lastReported || zoom != scaleReported
                || x != xReported || y != yReported) {
            firstReported = first;
            lastReported = last;
            xReported = x;
            yReported = y;
            scaleReported = zoom;
            model.position(x, y, zoom, first, last);
        }
    }

    @Override
    public void computeScroll() {
        // The framework calls this during drawing; while the fling runs, its position is applied
        // and another frame is requested.
        if (fling.computeScrollOffset()) {
            setOffset(fling.getCurrX(), fling.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * With clamp false, points in the headers or outside the view return null; with clamp true,
     * they are pinned to the nearest edge cell, so a drag past an edge still targets a cell.
     */
    private Cell hit(float px, float py, boolean clamp) {
        if (!clamp && (px < left() || py < headerH()
                || px >= getWidth() || py >= getHeight())) return null;
        float edgeX = Math.max(0, Math.min(getWidth() - left() - 1, px - left()));
        int column = SheetRows.index(x + edgeX, widthCell(), SheetRows.COLUMN_LIMIT) + 1;
        // Points in the frozen band always map to the frozen row, whatever y is.
        if (freeze && py < top() && py >= headerH())
            return new Cell(rows.at(0), column);
        float edgeY = Math.max(0, Math.min(getHeight() - top() - 1, py - top()));
        int index = SheetRows.index(y + edgeY, heightCell(), rows.size() - frozen());
        // A negative index means there are no scrolling rows.
        return index < 0 ? null : new Cell(rows.at(index + frozen()), column);
    }

    /**
     * Returns the cell's screen rectangle at the current scroll, which may be off screen; it is
     * null when rows does not hold the row.
     */
    private RectF rect(Cell cell) {
        int index = rows.indexOf(cell.row);
        if (index < 0) return null;
        float px = (float) (left() + (cell.col - 1) * widthCell() - x);
        float py = index < frozen()
                ? headerH() : (float) (top() + (index - frozen()) * heightCell() - y);
        return new RectF(px, py, px + (float) widthCell(), py + (float) heightCell());
    }

    /**
     * True when the touch is within 24 dp on both axes of the endpoint cell's bottom-right corner,
     * and that corner is not hidden behind a header.
     */
    private boolean nearHandle(float px, float py) {
        Cell end = model.endpoint();
        if (end == null) return false;
        RectF handle = rect(end);
        return handle != null && !(handle.right < left()) && !(handle.bottom < headerH())
                && Math.abs(px - handle.right) < 24 * dp
                && Math.abs(py - handle.bottom) < 24 * dp;
    }

    // Gulir otomatis saat blok diseret ke dekat tepi layar.
    private final Runnable edgeTick = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 32 ms, and the chain ends once the drag stops or a second
            // finger lands.
            if (!dragRange || multi) return;
            float margin = 34 * dp, dx = 0, dy = 0;
            // Speed grows with how deep the finger is inside the 34 dp margin; with dp = 2 and the
            // finger 10 px from the right edge, dx = (68 - 10) * 0.35 = 20.3 px per tick.
            if (lastX < left() + margin) dx = -Math.max(0, (left() + margin - lastX) * .35f);
            else if (lastX > getWidth() - margin) dx = Math.max(0, (lastX - getWidth() + margin) * .35f);
            if (lastY < top() + margin) dy = -Math.max(0, (top() + margin - lastY) * .35f);
            else if (lastY > getHeight() - margin) dy = Math.max(0, (lastY - getHeight() + margin) * .35f);
            // Nothing scrolls until the finger has moved, so a long press near an edge does not
            // start scrolling; after scrolling, the selection follows to the cell now under the
            // finger.
            if (moved && (dx != 0 || dy != 0)) {
                setOffset(x + dx, y + dy);
                dragAt(lastX, lastY, false);
            }
            postDelayed(this, 32);
        }
    };

    private void startDrag() {
        dragRange = true;
        // Removing any queued tick first keeps just one chain running.
        removeCallbacks(edgeTick);
        postDelayed(edgeTick, 32);
    }

    private void dragAt(float px, float py, boolean done) {
        // Clamped hit-testing lets a drag beyond the grid extend to the edge cell; done is true
        // only on the final lift.
        Cell cell = hit(px, py, true);
        if (cell != null) {
            model.extend(cell, done);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Stored for every event before any branching, so edgeTick always sees the latest point.
        lastX = event.getX();
        lastY = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch stops any fling and resets every mode; a press on the handle starts a
            // drag at once, without a long press.
            fling.forceFinished(true);
            multi = dragRange = moved = false;
            if (nearHandle(lastX, lastY)) startDrag();
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // When a second finger lands, the detector gets one cancel so a pending long press or
            // tap never fires.
            if (!multi) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                gesture.onTouchEvent(cancel);
                cancel.recycle();
            }
            multi = true;
            dragRange = false;
            removeCallbacks(edgeTick);
        }
        // The scale detector sees every event so it can follow the pointers.
        scaling.onTouchEvent(event);
        if (multi) {
            // Events stay swallowed until the last finger lifts, so lifting one finger does not
            // turn into a scroll.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                multi = false;
            return true;
        }
        if (dragRange && action == MotionEvent.ACTION_MOVE) {
            moved = true;
            dragAt(lastX, lastY, false);
            return true;
        }
        if (dragRange && (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL)) {
            // Finishes the selection only if the finger moved, then cancels the detector, which
            // never saw this up, so its state is cleared.
            if (action == MotionEvent.ACTION_UP && moved) dragAt(lastX, lastY, true);
            removeCallbacks(edgeTick);
            dragRange = false;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            gesture.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return gesture.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // super still runs any click listener and the accessibility event, and the click is always
        // reported as handled.
        super.performClick();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the edge ticks and the fling so no callbacks run after detach.
        removeCallbacks(edgeTick);
        fling.forceFinished(true);
        super.onDetachedFromWindow();
    }

    private void fill(Canvas canvas, float start, float top, float end,
                      float bottom, int color) {
        shape.setColor(color);
        shape.setStyle(Paint.Style.FILL);
        canvas.drawRect(start, top, end, bottom, shape);
    }

    /**
     * value is a hex colour without the leading '#'; null falls back.
     */
    private int color(String value, int fallback) {
        if (value == null) return fallback;
        return Color.parseColor('#' + value);
    }

    /**
     * Paints each cell's fill, selection tint, grid lines, anchor outline and text, then the row
     * header last, so cells scrolled left of it are covered.
     */
    private void drawRow(Canvas canvas, int number, float top, int first, int last) {
        float height = (float) heightCell(), width = (float) widthCell();
        CellRange selection = model.range();
        Cell anchor = model.anchor();
        for (int column = first; column <= last; column++) {
            float px = (float) (left() + (column - 1) * widthCell() - x);
            Display display = model.cell(number, column);
            OfficeStyles.CellLook style = display.look();
            fill(canvas, px, top, px + width, top + height,
                    color(style == null ? null : style.fill, Color.WHITE));
            // The translucent tint goes over the fill so the cell colour still shows.
            if (selection != null && selection.includes(number, column))
                fill(canvas, px, top, px + width, top + height, 0x44158850);
            if (lines) {
                // Only the right and bottom 1 px lines are drawn; neighbouring cells supply the
                // others.
                fill(canvas, px + width - 1, top, px + width, top + height, 0xffdbe4ef);
                fill(canvas, px, top + height - 1, px + width, top + height, 0xffdbe4ef);
            }
            if (anchor != null && anchor.row == number && anchor.col == column)
                outline(canvas, px, top, px + width, top + height, 1.6f * dp);
            if (display.text != null && !display.text.isEmpty())
                paintLabel(canvas, display.text, px, top, width, height, style);
        }
        if (headers) {
            fill(canvas, 0, top, left(), top + height, 0xffe8efec);
            fill(canvas, 0, top + height - 1, left(), top + height, 0xffdbe4ef);
            center(canvas, Integer.toString(number), left() / 2f, top + height / 2f);
        }
    }

    private void outline(Canvas canvas, float left, float top,
                         float right, float bottom, float width) {
        shape.setStyle(Paint.Style.STROKE);
        shape.setColor(0xff167149);
        shape.setStrokeWidth(width);
        // The stroke is inset by half its width so it stays inside the cell.
        canvas.drawRect(left + width / 2, top + width / 2,
                right - width / 2, bottom - width / 2, shape);
        shape.setStyle(Paint.Style.FILL);
    }

    private void center(Canvas canvas, String label, float cx, float cy) {
        text.setTextSize(11 * sp * zoom / 100);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setColor(0xff25394a);
        text.setTextAlign(Paint.Align.CENTER);
        text.setUnderlineText(false);
        // ascent is negative, so subtracting half of ascent plus descent puts the text's vertical
        // middle at cy.
        canvas.drawText(label, cx, cy - (text.ascent() + text.descent()) / 2, text);
    }

    private void paintLabel(Canvas canvas, String value, float px, float py, float width,
                            float height, OfficeStyles.CellLook style) {
        text.setTextSize(12 * sp * zoom / 100);
        text.setTypeface(Typeface.create(Typeface.DEFAULT,
                style != null && style.bold
                        ? (style.italic ? Typeface.BOLD_ITALIC : Typeface.BOLD)
                        : style != null && style.italic ? Typeface.ITALIC : Typeface.NORMAL));
        text.setUnderlineText(style != null && style.underline);
        text.setColor(color(style == null ? null : style.textColor, 0xff17233b));
        text.setTextAlign(Paint.Align.LEFT);
        // The text width is the cell width minus 4 dp padding on each side, never below zero.
        float pad = 4 * dp, textW = Math.max(0, width - pad * 2);
        String alignment = style == null ? "" : style.align, show = value;
        // Values are cut to 512 characters before measuring, and line breaks become spaces because
        // drawText draws a single line.
        if (show.length() > 512) show = show.substring(0, 512);
        show = show.replace('\n', ' ').replace('\r', ' ');
        // Wrapped text takes at most two lines, centred at 28% and 73% of the height, which is
        // 19.6 and 51.1 px in a 70 px cell.
        if (style != null && style.wrap && text.measureText(show) > textW) {
            int fit = text.breakText(show, true, textW, null);
            if (fit > 0 && fit < show.length()) {
                // Breaks at the last space at or before fit; with no space, or one at the start,
                // it breaks at fit.
                int space = show.lastIndexOf(' ', fit);
                if (space <= 0) space = fit;
                line(canvas, show.substring(0, space), px + pad, py + height * .28f, textW, alignment);
                line(canvas, show.substring(space).trim(),
                        px + pad, py + height * .73f, textW, alignment);
                return;
            }
        }
        line(canvas, show, px + pad, py + height * .5f, textW, alignment);
    }

    private void line(Canvas canvas, String part, float px, float py, float width, String alignment) {
        // Each line is ellipsized to the width, then shifted for centre or right alignment, with
        // the shift kept at 0 or more so it starts no further left than the padding.
        String label = TextUtils.ellipsize(part, text, width, TextUtils.TruncateAt.END).toString();
        float shift = "center".equals(alignment) ? (width - text.measureText(label)) / 2
                : "right".equals(alignment) ? width - text.measureText(label) : 0;
        canvas.drawText(label, px + Math.max(0, shift),
                py - (text.ascent() + text.descent()) / 2, text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scrolling rows are drawn first, clipped below top(), then the frozen row, the header
        // band and the handle, so the later layers cover rows scrolled beneath them.
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        int visibleLeft = firstCol();
        int visibleRight = SheetRows.index(x + Math.max(0, getWidth() - left() - 1),
                widthCell(), SheetRows.COLUMN_LIMIT) + 1;
        // A negative start means there are no scrolling rows, so that area stays blank.
        int start = SheetRows.index(y, heightCell(), rows.size() - frozen());
        int end = SheetRows.index(y + Math.max(0, getHeight() - top() - 1),
                heightCell(), rows.size() - frozen());
        if (start >= 0) {
            canvas.save();
            canvas.clipRect(0, top(), getWidth(), getHeight());
            for (int index = start; index <= end; index++) {
                // With a 70 px height, top 140 and y 100, index 3 is drawn at 140 + 210 - 100 =
                // 250.
                float py = (float) (top() + index * heightCell() - y);
                drawRow(canvas, rows.at(frozen() + index), py, visibleLeft, visibleRight);
            }
            canvas.restore();
        }
        if (freeze) drawRow(canvas, rows.at(0), headerH(), visibleLeft, visibleRight);
        if (headers) {
            fill(canvas, 0, 0, getWidth(), headerH(), 0xffe8efec);
            for (int col = visibleLeft; col <= visibleRight; col++) {
                float px = (float) (left() + (col - 1) * widthCell() - x);
                canvas.save();
                // The clip keeps letters and lines out of the corner above the row header.
                canvas.clipRect(left(), 0, getWidth(), headerH());
                // The column letters come from the row-1 address with the "1" removed.
                center(canvas, OfficePackage.address(1, col).replace("1", ""),
                        px + (float) widthCell() / 2, headerH() / 2);
                fill(canvas, px + (float) widthCell() - 1, 0,
                        px + (float) widthCell(), headerH(), 0xffdbe4ef);
                canvas.restore();
            }
        }
        Cell corner = model.endpoint();
        RectF handle = corner == null ? null : rect(corner);
        // The handle is drawn only when its corner is on screen, allowing 3 dp past the right and
        // bottom edges; the circle sits 4 dp inside the corner and is clipped to the cell area.
        if (handle != null && handle.right >= left()
                && handle.right <= getWidth() + 3 * dp
                && handle.bottom >= headerH()
                && handle.bottom <= getHeight() + 3 * dp) {
            canvas.save();
            canvas.clipRect(left(), headerH(), getWidth(), getHeight());
            shape.setColor(0xff167149);
            canvas.drawCircle(handle.right - 4 * dp, handle.bottom - 4 * dp, 5 * dp, shape);
            canvas.restore();
        }
    }
}
