/*
 * Draws one small icon inside the view's padded area: either a document sheet with a folded corner
 * and a text label, or a line glyph chosen by name. All shapes are laid out in a fixed 48-by-48
 * unit square, which onDraw scales to fit the area, centers, and then hands to drawPaper or
 * drawGlyph. drawPaper can call drawGlyph to place a shrunken white glyph on the sheet. Both
 * methods share one Paint and set the style, color and shader they need before each use.
 */
package com.alnonia.office;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

final class WorkspaceArt extends View {

    /**
     * Reused by every draw step, so a step must not rely on settings that an earlier step may have
     * changed.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mark;
    private final int ink;
    private final boolean filled;
    private final boolean paper;

    WorkspaceArt(Context context, String mark, int ink, boolean filled, boolean paper) {
        super(context);
        this.mark = mark;
        this.ink = ink;
        this.filled = filled;
        this.paper = paper;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Darkens the color for the gradient's far end, with blue kept slightly stronger. For example
     * (48,128,192) becomes (32,87,147). Color.rgb always returns an opaque color.
     */
    private static int dark(int color) {
        return Color.rgb(
                (int) (Color.red(color) * 0.68),
                (int) (Color.green(color) * 0.68),
                (int) (Color.blue(color) * 0.77)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This is the content size after padding. If it is zero or negative, nothing is drawn.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // One unit equals scale pixels. For example, a 120x96 content area gives scale 2, so the
        // icon is 96x96 and is offset 12 px horizontally and 0 px vertically.
        float scale = Math.min(width, height) / 48f;
        // Saving and restoring keeps the translate and scale from leaking into later drawing on
        // the same canvas.
        canvas.save();
        canvas.translate(
                getPaddingLeft() + ((width - 48f * scale) / 2f),
                getPaddingTop() + ((height - 48f * scale) / 2f)
        );
        canvas.scale(scale, scale);
        if (paper) {
            drawPaper(canvas, mark, ink, filled);
        } else {
            drawGlyph(canvas, mark, ink, filled);
        }
        canvas.restore();
    }

    private void drawPaper(Canvas canvas, String label, int color, boolean gradient) {
        // The top-right corner is cut diagonally from (29,2) to (44,17), and the other three
        // corners are rounded with radius 5.
        Path sheet = new Path();
        sheet.moveTo(10f, 2f);
        sheet.lineTo(29f, 2f);
        sheet.lineTo(44f, 17f);
        sheet.lineTo(44f, 41f);
        sheet.quadTo(44f, 46f, 39f, 46f);
        sheet.lineTo(10f, 46f);
        sheet.quadTo(5f, 46f, 5f, 41f);
        sheet.lineTo(5f, 7f);
        sheet.quadTo(5f, 2f, 10f, 2f);
        sheet.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setShader(gradient
                ? new LinearGradient(4, 0, 48, 49, color, dark(color), Shader.TileMode.CLAMP)
                : null);
        // The pale fill takes 18% of each channel plus 209. A channel of 0 becomes 209 and a
        // channel of 255 becomes 254, so no channel goes past 255.
        if (!gradient) {
            paint.setColor(Color.rgb(
                    (int) (Color.red(color) * 0.18 + 209.0),
                    (int) (Color.green(color) * 0.18 + 209.0),
                    (int) (Color.blue(color) * 0.18 + 209.0)
            ));
        }
        canvas.drawPath(sheet, paint);
        // The shader is cleared so that the fold and the label use flat colors.
        paint.setShader(null);

        Path fold = new Path();
        fold.moveTo(29f, 2f);
        fold.lineTo(29f, 14f);
        fold.quadTo(29f, 17f, 32f, 17f);
        fold.lineTo(44f, 17f);
        fold.close();
        // On a gradient sheet the fold is translucent white. Otherwise it is the ink's RGB at
        // alpha 0x40.
        paint.setColor(gradient ? 0x83FFFFFF : (0x40000000 | (color & 0x00FFFFFF)));
        canvas.drawPath(fold, paint);

        // Only these five labels have a matching glyph case, and a glyph is drawn only on gradient
        // sheets.
        boolean glyph = gradient && ("CAD".equals(label) || "PDF".equals(label)
                || "PSD".equals(label) || "CDR".equals(label) || "SKP".equals(label));
        if (glyph) {
            canvas.save();
            // At 0.6 scale the 48-unit glyph becomes 28.8 units, spanning x 9 to 37.8 and y 8 to
            // 36.8.
            canvas.translate(9f, 8f);
            canvas.scale(0.6f, 0.6f);
            drawGlyph(canvas, label, 0xFFFFFFFF, false);
            canvas.restore();
        }

        // The style is reset because drawGlyph leaves the paint set to STROKE.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(gradient ? 0xFFFFFFFF : color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // The size shrinks as the label gets longer: "PDF" uses 11, a four-character label uses
        // 9.5, and five or more characters use 8.5. CAD uses 5.3 because it prints the longer "DWG
        // / DXF".
        paint.setTextSize("CAD".equals(label)
                ? 5.3f : (label.length() > 4 ? 8.5f : (label.length() > 3 ? 9.5f : 11f)));
        // Text is centered on x 24.5. The baseline drops to 40 when a glyph sits above it.
        canvas.drawText("CAD".equals(label) ? "DWG / DXF" : label, 24.5f, glyph ? 40f : 34f, paint);
    }

    /**
     * Draws 3-unit strokes with round caps and joins. Any name without a case returns without
     * drawing.
     */
    private void drawGlyph(Canvas canvas, String name, int color, boolean filled) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        Path stroke = new Path();
        switch (name) {
            case "home":
                stroke.moveTo(6, 21); stroke.lineTo(24, 6); stroke.lineTo(42, 21);
                stroke.lineTo(42, 38); stroke.quadTo(42, 42, 38, 42); stroke.lineTo(29, 42);
                stroke.lineTo(29, 31); stroke.lineTo(19, 31); stroke.lineTo(19, 42);
                stroke.lineTo(10, 42); stroke.quadTo(6, 42, 6, 38); stroke.close();
                // Only the home glyph uses the filled flag, switching from outline to solid.
                if (filled) paint.setStyle(Paint.Style.FILL);
                break;
            case "folder":
                stroke.moveTo(6, 13); stroke.lineTo(19, 13); stroke.lineTo(25, 18);
                stroke.lineTo(40, 18); stroke.quadTo(43, 18, 43, 21); stroke.lineTo(43, 36);
                stroke.quadTo(43, 39, 40, 39); stroke.lineTo(8, 39); stroke.quadTo(5, 39, 5, 36);
                stroke.lineTo(5, 16); stroke.quadTo(5, 13, 8, 13); stroke.close();
                break;
            case "plus":
                // The plus is drawn directly and the method returns, so the shared path is never
                // drawn.
                canvas.drawLine(24, 8, 24, 40, paint); canvas.drawLine(8, 24, 40, 24, paint);
                return;
            case "account":
                canvas.drawCircle(24, 15, 8, paint);
                stroke.moveTo(8, 41); stroke.cubicTo(9, 25, 39, 25, 40, 41);
                break;
            case "settings":
                // Builds a gear from 32 points: positions 1 and 2 of every 4 sit at radius 18 and
                // the rest at 14.5, which forms 8 teeth.
                for (int i = 0; i < 32; i++) {
                    double angle = Math.PI * 2 * i / 32;
                    float radius = i % 4 == 1 || i % 4 == 2 ? 18f : 14.5f;
                    float x = 24 + (float) Math.cos(angle) * radius;
                    float y = 24 + (float) Math.sin(angle) * radius;
                    if (i == 0) stroke.moveTo(x, y); else stroke.lineTo(x, y);
                }
                stroke.close(); canvas.drawCircle(24, 24, 5, paint);
                break;
            case "PDF":
                stroke.moveTo(8, 35); stroke.cubicTo(27, 30, 29, 6, 23, 6);
                stroke.cubicTo(18, 7, 24, 35, 40, 32); stroke.cubicTo(42, 27, 16, 28, 8, 35); stroke.close();
                break;
            case "SKP":
                stroke.moveTo(24, 6); stroke.lineTo(41, 15); stroke.lineTo(41, 34); stroke.lineTo(24, 43);
                stroke.lineTo(7, 34); stroke.lineTo(7, 15); stroke.close();
                stroke.moveTo(7, 15); stroke.lineTo(24, 24); stroke.lineTo(41, 15);
                stroke.moveTo(24, 24); stroke.lineTo(24, 43);
                break;
            case "PSD":
                // Draws three overlapping diamonds that start at y 7, 14 and 21, each 20 units
                // tall and 36 wide.
                for (int y = 7; y <= 21; y += 7) {
                    stroke.moveTo(6, y + 10); stroke.lineTo(24, y); stroke.lineTo(42, y + 10);
                    stroke.lineTo(24, y + 20); stroke.close();
                }
                break;
            case "CDR":
                stroke.moveTo(8, 34); stroke.cubicTo(14, 14, 31, 19, 40, 10);
                // The squares mark the curve's end points and the circle sits near its middle.
                // These are drawn before the curve path.
                canvas.drawRect(5, 31, 11, 37, paint); canvas.drawRect(37, 7, 43, 13, paint);
                canvas.drawCircle(26, 20, 3, paint);
                break;
            case "CAD":
                canvas.drawCircle(24, 12, 5, paint);
                stroke.moveTo(21, 17); stroke.lineTo(10, 40);
                stroke.moveTo(27, 17); stroke.lineTo(38, 40);
                stroke.moveTo(16, 29); stroke.lineTo(32, 29);
                break;
            default:
                return;
        }
        // Any circles or rectangles drawn in the cases above are painted before this path.
        canvas.drawPath(stroke, paint);
    }
}
