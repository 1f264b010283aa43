/*
 * Renders one presentation slide as a scaled, touchable Android view and turns taps and drags into
 * edit, move and select callbacks. The constructor reads the slide XML once and decodes up to 110
 * sp and pic elements into Art records holding geometry in slide units, fill, text and an optional
 * downsampled photo. The layout's shape tree supplies positions for placeholders that lack their
 * own transform. onDraw fits the slide into the view and stores the scale factor and the left and
 * top offsets, which onTouchEvent later uses to map touches back into slide units, so touches are
 * refused until a draw has set a positive factor. A drag moves the pressed shape only on screen,
 * and the new position goes out through Events on release.
 */
package com.alnonia.office;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SlideCanvas extends View {
    private static final String PRESENTATION_NS = "http://schemas.openxmlformats.org/presentationml/2006/main";
    private static final String DRAWINGML_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String RELATIONSHIP_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /**
     * Host callbacks. select fires on a plain tap, with null when no shape was hit. edit fires on
     * a tap of the element given as the initial selection. move fires after a drag, with the new
     * position and the unchanged size in slide units.
     */
    interface Events {
        void edit(Element element);
        void move(Element element, int x, int y, int width, int height);
        void select(Element element);
    }

    /**
     * Snapshot of one shape, decoded once. Position and size are in slide units, and rotation is
     * in 1/60000 of a degree. Colours are ARGB, and values read from srgbClr always get full
     * alpha. The text defaults only matter when there is no text body, and then text stays empty
     * and nothing is drawn.
     */
    private static final class Art {
        Element element;
        int x, y, w, h, rotation, fill;
        boolean filled, ellipse, movable;
        Bitmap photo;
        String text = "";
        int textColor = 0xFF192638;
        float pointSize = 24;
        boolean bold;
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
    }

    /**
     * Kept in document order, which is also paint order, so hit testing walks it backwards and the
     * last-drawn shape wins.
     */
    private final ArrayList<Art> shapes = new ArrayList<>();
    private final Events events;
    private final Element initialSelection;
    private final boolean play;
    private final int width, height, background;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Touch state shared with onDraw. offsetX and offsetY are the drag displacement in screen
     * pixels, and factor, left and top are the mapping written by the most recent onDraw.
     */
    private Art pressed;
    private float pressedX, pressedY, offsetX, offsetY, factor, left, top;
    private boolean moved;

    SlideCanvas(
            MainActivity context,
            OfficePackage pkg,
            OfficePackage.Section slide,
            Element selected,
            boolean present,
            Events listener
    ) {
        super(context);
        events = listener;
        initialSelection = selected;
        play = present;
        setBackgroundColor(present ? 0xFF14181E : 0xFFE5E8EE);
        setContentDescription(UiLanguage.tr(present ? "Pratinjau slide" : "Kanvas slide, ketuk objek atau tarik untuk pindah"));

        // Holds width then height in slide units, and every default position in decode is a
        // fraction of these.
        int[] size = OfficeLayouts.slideSize(pkg);
        width = size[0];
        height = size[1];
        // Each child call returns null if any step of cSld, bg, bgPr, solidFill is missing, and
        // srgb then falls back to opaque white.
        background = srgb(
                child(
                        child(
                                child(
                                        OfficePackage.first(slide.document.getDocumentElement(), PRESENTATION_NS, "cSld"),
                                        PRESENTATION_NS,
                                        "bg"
                                ),
                                PRESENTATION_NS,
                                "bgPr"
                        ),
                        DRAWINGML_NS,
                        "solidFill"
                ),
                0xFFFFFFFF
        );
        Element slideTree = OfficeLayouts.slideTree(slide);
        Element layoutTree = null;
        Map<String, OfficePackage.Relationship> relationships = Collections.emptyMap();
        // If reading relationships or the layout throws, the map stays empty and the layout tree
        // null. Pictures then get no bitmap, and placeholders without a transform fall back to the
        // defaults in decode.
        try {
            relationships = pkg.relationships(slide.path);
            String layoutPath = pkg.relatedByType(slide.path, "slideLayout");
            if (layoutPath != null) layoutTree = child(child(pkg.parse(layoutPath).getDocumentElement(), PRESENTATION_NS, "cSld"), PRESENTATION_NS, "spTree");
        } catch (Exception ignored) {
        }

        int photos = 0;
        if (slideTree != null) {
            // Only direct children of the tree are visited, so elements nested inside other
            // children are not shown, and scanning stops once 110 shapes are collected.
            for (Node node = slideTree.getFirstChild(); node != null && shapes.size() < 110; node = node.getNextSibling()) {
                if (!(node instanceof Element source) || !PRESENTATION_NS.equals(node.getNamespaceURI())) continue;
                String name = source.getLocalName();
                if (!name.equals("sp") && !name.equals("pic")) continue;
                // The current count is passed as the index so that default vertical positions
                // stagger from one shape to the next.
                Art art = decode(source, layoutTree, shapes.size());
                if (name.equals("pic")) {
                    Element blip = child(child(source, PRESENTATION_NS, "blipFill"), DRAWINGML_NS, "blip");
                    OfficePackage.Relationship rel = blip == null ? null : relationships.get(blip.getAttributeNS(RELATIONSHIP_NS, "embed"));
                    // The first few pictures get a larger decode size, later ones a smaller one, up to 15 in total.
                    if (rel != null && photos < 15) {
                        art.photo = bitmap(pkg.entries.get(rel.path), photos < 5 ? 740 : 410);
                        // Only successful decodes are counted, so an image that fails to decode
                        // does not use up one of the 15 slots.
                        if (art.photo != null) photos++;
                    }
                }
                shapes.add(art);
            }
        }
    }

    /**
     * Null-tolerant lookup that lets long lookup chains stop at the first missing element without
     * separate checks.
     */
    private static Element child(Element parent, String namespace, String name) {
        return parent == null ? null : OfficePackage.first(parent, namespace, name);
    }

    private static int srgb(Element fill, int fallback) {
        Element color = child(fill, DRAWINGML_NS, "srgbClr");
        // Only exactly six hex digits are accepted, so "1A2B3C" becomes 0xFF1A2B3C, while other
        // colour forms or malformed values use the fallback.
        if (color != null && color.getAttribute("val").matches("[0-9A-Fa-f]{6}")) {
            return 0xFF000000 | Integer.parseInt(color.getAttribute("val"), 16);
        }
        return fallback;
    }

    private static Bitmap bitmap(byte[] bytes, int maxSide) {
        if (bytes == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions. Data that cannot be decoded leaves
        // non-positive sizes and returns null, as do sides above 30000.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 30_000 || bounds.outHeight > 30_000) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / options.inSampleSize > maxSide) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Every missing part gets a default based on the slide size, and width and height are clamped
     * to at least 1, so each Art can be drawn and hit-tested.
     */
    private Art decode(Element source, Element layoutTree, int index) {
        Art art = new Art();
        art.element = source;
        art.movable = true;
        Element properties = child(source, PRESENTATION_NS, "spPr");
        Element xfrm = child(properties, DRAWINGML_NS, "xfrm");
        Element placeholder = child(child(source, PRESENTATION_NS, "nvSpPr"), PRESENTATION_NS, "nvPr");
        placeholder = child(placeholder, PRESENTATION_NS, "ph");
        // Stays empty when the shape is not a placeholder, which makes the title and subTitle
        // checks below false.
        String type = placeholder == null ? "" : placeholder.getAttribute("type");
        boolean title = type.equals("title") || type.equals("ctrTitle");
        // Placeholders without their own transform inherit it from the matching layout placeholder.
        if (xfrm == null && placeholder != null && layoutTree != null) {
            String id = placeholder.getAttribute("idx");
            for (Element candidate : OfficePackage.children(layoutTree, PRESENTATION_NS, "sp")) {
                Element layoutPlaceholder = child(child(child(candidate, PRESENTATION_NS, "nvSpPr"), PRESENTATION_NS, "nvPr"), PRESENTATION_NS, "ph");
                // Placeholders match on idx. When both have no idx (getAttribute gives ""), the
                // type must match too, so a slide title placeholder without idx pairs with the
                // layout's title placeholder.
                if (layoutPlaceholder != null && id.equals(layoutPlaceholder.getAttribute("idx")) &&
                        (!id.isEmpty() || type.equals(layoutPlaceholder.getAttribute("type")))) {
                    xfrm = child(child(candidate, PRESENTATION_NS, "spPr"), DRAWINGML_NS, "xfrm");
                    break;
                }
            }
        }
        Element offset = child(xfrm, DRAWINGML_NS, "off");
        Element extent = child(xfrm, DRAWINGML_NS, "ext");
        // Defaults put x at one twelfth of the width and titles at a quarter of the height. Other
        // shapes go at 0.45 plus 0.09 per index modulo 4, so index 6 gives 6 % 4 = 2 and lands at
        // 0.63 of the height.
        art.x = OfficeLayouts.integer(offset, "x", width / 12);
        art.y = OfficeLayouts.integer(offset, "y", title ? height / 4 : (int) (height * (.45 + index % 4 * .09)));
        art.w = Math.max(1, OfficeLayouts.integer(extent, "cx", width * 5 / 6));
        art.h = Math.max(1, OfficeLayouts.integer(extent, "cy", height / 5));
        art.rotation = OfficeLayouts.integer(xfrm, "rot", 0);

        Element geometry = child(properties, DRAWINGML_NS, "prstGeom");
        Element solidFill = child(properties, DRAWINGML_NS, "solidFill");
        art.ellipse = geometry != null && geometry.getAttribute("prst").equals("ellipse");
        art.filled = solidFill != null;
        // The colour is stored even without a solidFill, but it is painted only when filled is
        // true.
        art.fill = srgb(solidFill, 0xFF2255EE);

        Element body = child(source, PRESENTATION_NS, "txBody");
        if (body != null) {
            ArrayList<String> lines = new ArrayList<>();
            Element firstParagraph = null;
            Element firstRunProperties = null;
            // Each paragraph becomes one line, and br elements add breaks inside it. Any other
            // DrawingML child that has a t element contributes its text.
            for (Element paragraph : OfficePackage.children(body, DRAWINGML_NS, "p")) {
                if (firstParagraph == null) firstParagraph = paragraph;
                StringBuilder line = new StringBuilder();
                for (Node node = paragraph.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (!(node instanceof Element) || !DRAWINGML_NS.equals(node.getNamespaceURI())) continue;
                    if ("br".equals(node.getLocalName())) line.append('\n');
                    else {
                        Element run = (Element) node;
                        Element text = child(run, DRAWINGML_NS, "t");
                        if (text != null) {
                            line.append(text.getTextContent());
                            // Size, weight and colour all come from the first run that actually
                            // has text, not from the first run in the body.
                            if (firstRunProperties == null) firstRunProperties = child(run, DRAWINGML_NS, "rPr");
                        }
                        // The length check runs after whole runs are appended, so a line can pass
                        // 5000 characters by up to one run.
                        if (line.length() > 5_000) break;
                    }
                }
                lines.add(line.toString());
                if (lines.size() >= 35) break;
            }
            art.text = String.join("\n", lines);
            if (art.text.length() > 10_000) art.text = art.text.substring(0, 10_000);
            // sz is in hundredths of a point, so 4000 means 40 pt. Defaults are 40 for titles, 24
            // for subtitles and 20 otherwise, and the result is clamped to the range 4 to 120.
            art.pointSize = Math.max(4, Math.min(120, OfficeLayouts.integer(firstRunProperties, "sz", title ? 4_000 : type.equals("subTitle") ? 2_400 : 2_000) / 100f));
            art.bold = title || OfficeLayouts.integer(firstRunProperties, "b", 0) == 1;
            art.textColor = srgb(child(firstRunProperties, DRAWINGML_NS, "solidFill"), 0xFF192638);
            Element paragraphProperties = child(firstParagraph, DRAWINGML_NS, "pPr");
            String align = paragraphProperties == null ? "" : paragraphProperties.getAttribute("algn");
            // && binds tighter than ||. Text is centred when algn is ctr, or when algn is absent
            // on a title or subtitle. The value r gives ALIGN_OPPOSITE, and anything else keeps
            // left alignment.
            if (align.equals("ctr") || align.isEmpty() && (title || "subTitle".equals(type))) art.align = Layout.Alignment.ALIGN_CENTER;
            if (align.equals("r")) art.align = Layout.Alignment.ALIGN_OPPOSITE;
        }
        return art;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float margin = play ? 9f : 15f;
        // A view too small for the margins returns before factor, left and top are updated.
        if (getWidth() <= margin * 2f || getHeight() <= margin * 2f) return;
        // Uniform scale that fits the whole slide inside the margins, and the slide is then
        // centred on both axes.
        factor = Math.min((getWidth() - margin * 2f) / width, (getHeight() - margin * 2f) / height);
        left = (getWidth() - width * factor) / 2f;
        top = (getHeight() - height * factor) / 2f;
        RectF slideBounds = new RectF(left, top, left + width * factor, top + height * factor);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background);
        canvas.drawRect(slideBounds, paint);
        canvas.save();
        // Shapes or drag previews that extend past the slide edges are cut off at the slide
        // bounds.
        canvas.clipRect(slideBounds);

        for (Art art : shapes) {
            // Only the pressed shape is shifted, and its offset is already in screen pixels, so it
            // is not multiplied by factor.
            float x = left + art.x * factor + (pressed == art ? offsetX : 0);
            float y = top + art.y * factor + (pressed == art ? offsetY : 0);
            RectF bounds = new RectF(x, y, x + art.w * factor, y + art.h * factor);
            canvas.save();
            // Rotation is stored in 1/60000 of a degree.
            canvas.rotate(art.rotation / 60_000f, bounds.centerX(), bounds.centerY());
            // The photo is drawn first, so any fill and text for the same shape paint over it.
            if (art.photo != null) canvas.drawBitmap(art.photo, null, bounds, paint);
            if (art.filled) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(art.fill);
                if (art.ellipse) canvas.drawOval(bounds, paint);
                else canvas.drawRect(bounds, paint);
            }
            if (!art.text.isEmpty() && bounds.width() > 5 && bounds.height() > 5) {
                // 12700 EMU per point, scaled to screen pixels.
                float fontPx = Math.max(3, art.pointSize * 12_700 * factor);
                textPaint.setTextSize(fontPx);
                textPaint.setColor(art.textColor);
                textPaint.setTypeface(Typeface.create("sans-serif", art.bold ? Typeface.BOLD : Typeface.NORMAL));
                // Padding is 4 pixels, reduced to a quarter of the width for very narrow boxes.
                float padding = Math.min(bounds.width() / 4f, 4f);
                StaticLayout layout = StaticLayout.Builder.obtain(
                        art.text, 0, art.text.length(), textPaint, Math.max(1, (int) (bounds.width() - padding * 2f))
                ).setAlignment(art.align).setIncludePad(false).setMaxLines(28).build();
                canvas.save();
                canvas.clipRect(bounds);
                canvas.translate(bounds.left + padding, bounds.top + padding);
                layout.draw(canvas);
                canvas.restore();
            }
            // The outline appears only in the editor, around the initial selection and around the
            // shape being pressed.
            if (!play && (art.element == initialSelection || art == pressed)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFFF26635);
                paint.setStrokeWidth(2f);
                canvas.drawRect(bounds, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.restore();
        }
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false in presentation mode, without a listener or before a draw has set factor
        // lets the touch fall through to other handlers.
        if (play || events == null || factor <= 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedX = event.getX();
                pressedY = event.getY();
                moved = false;
                pressed = null;
                offsetX = offsetY = 0;
                // Converts the touch point into slide units with the mapping from the last draw.
                float sx = (pressedX - left) / factor;
                float sy = (pressedY - top) / factor;
                // Hit-test topmost first, rotating the touch point back into each shape's unrotated frame.
                for (int index = shapes.size() - 1; index >= 0; index--) {
                    Art art = shapes.get(index);
                    float centerX = art.x + art.w / 2f;
                    float centerY = art.y + art.h / 2f;
                    double radians = Math.toRadians(-(art.rotation / 60_000f));
                    double px = sx - centerX;
                    double py = sy - centerY;
                    double rx = Math.cos(radians) * px - Math.sin(radians) * py + centerX;
                    double ry = Math.sin(radians) * px + Math.cos(radians) * py + centerY;
                    if (rx >= art.x && ry >= art.y && rx < art.x + art.w && ry < art.y + art.h) { pressed = art; break; }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement of 7 pixels or less counts as a tap. Once moved is set, it stays set
                // until the next ACTION_DOWN, and it is never set when no shape was hit.
                if (pressed != null && Math.hypot(event.getX() - pressedX, event.getY() - pressedY) > 7) moved = true;
                if (moved) {
                    offsetX = event.getX() - pressedX;
                    offsetY = event.getY() - pressedY;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The drag is copied before the state is cleared, so the redraw shows the shape at
                // its old place until the host applies the move.
                Art target = pressed;
                float targetOffsetX = offsetX;
                float targetOffsetY = offsetY;
                pressed = null;
                offsetX = offsetY = 0;
                if (target == null) {
                    events.select(null);
                    return true;
                }
                if (moved) {
                    // The position is clamped so that at least half the shape stays on the slide.
                    // With w of 1000 and a width of 9000, x stays between -500 and 8500.
                    events.move(target.element,
                            Math.max(-target.w / 2, Math.min(width - target.w / 2, target.x + Math.round(targetOffsetX / factor))),
                            Math.max(-target.h / 2, Math.min(height - target.h / 2, target.y + Math.round(targetOffsetY / factor))),
                            target.w, target.h);
                } else if (target.element == initialSelection) events.edit(target.element);
                else events.select(target.element);
                invalidate();
                // Reports the gesture as a click so that click handling and accessibility see it.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = null;
                offsetX = offsetY = 0;
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * Runs the View click handling and always reports the click as handled.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
