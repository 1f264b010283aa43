/*
 * Parses SVG markup with a SAX reader into a pruned DOM tree that keeps only container and basic
 * shape elements with a fixed set of attributes, and gathers class rules from style blocks into a
 * shared map. A second pass walks that tree. It resolves inherited, class, attribute and inline
 * presentation values, composes transforms, and turns each rect, circle, ellipse, line, polyline,
 * polygon, path and text into an item of a fresh vector scene. Coordinates are scaled so the
 * larger source side becomes 800. readElements must run before walk, because walk reads the class
 * map it fills. The two counters report imported and skipped objects.
 */
package com.alnonia.office;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Converts a bounded SVG subset into simple independent editable objects. */
final class SvgImport {
    /**
     * An optional sign, then an integer with an optional fraction or a bare fraction, then an
     * optional exponent. For example "-1.5e3", ".5" and "3." all match whole.
     */
    static final String NUMBER = "[-+]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][-+]?[0-9]+)?";
    private static final String SVG_NS = "http://www.w3.org/2000/svg";
    private static final Pattern NUM = Pattern.compile(NUMBER);
    /**
     * Splits path data into numbers and single command letters. A sign starts a new number, so
     * "M10-5" yields "M", "10" and "-5".
     */
    private static final Pattern TOKEN = Pattern.compile(NUMBER + "|[a-zA-Z]");
    /**
     * Captures a class name of up to 120 characters and a brace-free body of up to 2048
     * characters. The possessive quantifiers never backtrack into those runs.
     */
    private static final Pattern CLASS = Pattern.compile("\\.([a-zA-Z0-9_-]{1,120}+)\\s*\\{([^{}]{1,2048}+)}");
    /**
     * Captures a function name and its raw argument text, e.g. "translate(10,20)" gives
     * "translate" and "10,20".
     */
    private static final Pattern TRANSFORM = Pattern.compile("([a-zA-Z]+)\\s*\\(([^)]*)\\)");
    /**
     * The only presentation properties read from attributes, style strings and class rules; every
     * other property is dropped.
     */
    private static final Set<String> NEED_STYLE = Set.of("fill", "stroke", "stroke-width", "font-size", "fill-opacity", "stroke-opacity", "display", "visibility");
    /**
     * Element names copied into the pruned tree; any other element becomes a placeholder during
     * parsing.
     */
    private static final Set<String> SHAPES = Set.of("svg", "g", "rect", "circle", "ellipse", "line", "polyline", "polygon", "path", "text");
    /**
     * Together with NEED_STYLE, the attribute names copied onto kept elements; all others are
     * discarded while parsing.
     */
    private static final Set<String> ATTRIBUTES = Set.of("viewBox", "class", "style", "transform", "d", "points",
            "x", "y", "x1", "y1", "x2", "y2", "cx", "cy", "rx", "ry", "r", "width", "height");

    /**
     * Receives every imported item; load clears its history before returning it.
     */
    private final VectorProject scene = VectorProject.read("RDC-VECTOR-1|0");
    /**
     * Class name to property map, filled when a style element closes and read by walk. A later
     * rule for the same class replaces the earlier map entirely rather than merging.
     */
    private final Map<String, Map<String, String>> css = new HashMap<>();
    /**
     * missed is returned in Result as skipped; visits bounds the walk.
     */
    private int imported, missed, visits;

    /**
     * Example of the mapping: viewBox "-50 -50 100 100" gives scale 8 and a base translation of
     * 400,400, so source point (-50,-50) lands at (0,0) and the page is 800 by 800.
     */
    static Result load(InputStream stream) throws Exception {
        String markup = new String(NativePreview.limited(stream, 6 * 1024 * 1024), StandardCharsets.UTF_8);
        // The check runs on raw text, so these sequences anywhere, even inside a comment, reject
        // the file before any parsing.
        if (markup.indexOf('\0') >= 0 || markup.contains("<!DOCTYPE") || markup.contains("<!ENTITY"))
            throw new IOException("Deklarasi SVG tidak didukung.");
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        // A UTF-8 byte order mark decodes to U+FEFF and is dropped before the XML reader sees the
        // text.
        if (markup.startsWith("\uFEFF")) markup = markup.substring(1);
        SvgImport builder = new SvgImport();
        Element root = builder.readElements(markup);
        // A viewBox with more than four numbers throws out of load. With fewer than four, width
        // and height are used instead, defaulting to 800 and 300.
        double[] box = numbers(root.getAttribute("viewBox"), 4);
        double min_x, min_y, source_width, source_height;
        if (box.length == 4) { min_x = box[0]; min_y = box[1]; source_width = box[2]; source_height = box[3]; }
        else { source_width = numberAttribute(root, "width", 800); source_height = numberAttribute(root, "height", 300); min_x = 0; min_y = 0; }
        // Zero or negative sizes are refused here, which also keeps the division on the next line
        // from producing infinity.
        if (source_width <= 0 || source_height <= 0) throw new IOException("Ukuran SVG tidak valid.");
        // The larger side maps to 800. For example, 400 by 200 gives scale 2 and a page of 800 by
        // 400.
        double scale = 800 / Math.max(source_width, source_height);
        // The page is clamped to 1..800. A 1000 by 1 source scales the short side to 0.8, which
        // becomes 1.
        builder.scene.pageW = (float) Math.max(1, Math.min(800, source_width * scale));
        builder.scene.pageH = (float) Math.max(1, Math.min(800, source_height * scale));
        Matrix base = new Matrix(scale, 0, 0, scale, -min_x * scale, -min_y * scale);
        // The walk starts at depth 0 with no inherited style; walk itself returns quietly on
        // interrupt, so the check after it turns that into an error.
        builder.walk(root, base, Map.of(), 0);
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        if (builder.imported == 0) throw new IOException("SVG tidak berisi objek sederhana yang bisa diedit.");
        builder.scene.clearHistory();
        return new Result(builder.scene, builder.imported, builder.missed);
    }

    /**
     * Builds the DOM from SAX events. The frames stack holds exactly one entry per open element,
     * so endElement can always pop. Frames with a null element are placeholders whose subtree is
     * ignored.
     */
    private Element readElements(String markup) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        SAXParserFactory parser_factory = SAXParserFactory.newInstance();
        parser_factory.setNamespaceAware(true);
        XMLReader reader = parser_factory.newSAXParser().getXMLReader();
        // Any external entity lookup fails the parse. The feature switches are applied where the
        // parser supports them, and an unsupported feature is ignored.
        reader.setEntityResolver((public_id, system_id) -> { throw new SAXException("External SVG entity rejected"); });
        for (String feature : List.of("http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"))
            try { reader.setFeature(feature, false); } catch (SAXNotRecognizedException | SAXNotSupportedException ignored) { }
        Deque<Frame> frames = new ArrayDeque<>();
        reader.setContentHandler(new DefaultHandler() {
            // kept caps copied elements at 1,600. cssChars totals consumed style text against
            // 32,768. attributeChars totals copied attribute text against 440,000.
            private int kept, cssChars, attributeChars;

            // Interruption travels inside a SAXException and is unwrapped after parse so callers
            // see an InterruptedIOException.
            private void check() throws SAXException {
                if (Thread.currentThread().isInterrupted()) throw new SAXException(new InterruptedIOException());
            }

            @Override
            public void startElement(String namespace, String local, String name, Attributes attributes) throws SAXException {
                check();
                boolean root = frames.isEmpty();
                // The first element must be svg with either no namespace or the SVG namespace.
                if (root && (!"svg".equals(local) || (!namespace.isEmpty() && !SVG_NS.equals(namespace))))
                    throw new SAXException("Bukan dokumen SVG valid.");
                // Nesting past 128 aborts the whole parse, while nesting past 40 (below) only
                // skips the element.
                if (frames.size() >= 128) throw new SAXException("Struktur SVG terlalu dalam.");
                Frame parent = frames.peek();
                // A style element gets a buffer and the style flag. Its text is parsed into class
                // rules when it closes, as long as the CSS budget is not yet spent.
                if ("style".equals(local) && cssChars < 32_768 && (namespace.isEmpty() || SVG_NS.equals(namespace))) {
                    frames.push(new Frame(null, new StringBuilder(), true));
                    return;
                }
                // Children of a text or style element share the parent's buffer, so their
                // character data joins it. Their frame lacks the style flag, so the 240-character
                // text limit applies.
                if (!root && parent.text != null) { frames.push(new Frame(null, parent.text, false)); return; }
                // Depth over 40, too many kept elements, a placeholder parent, an unknown name or
                // a foreign namespace all yield a placeholder. missed is counted only when the
                // parent is real, so a skipped subtree counts once.
                if (frames.size() > 40 || kept >= 1_600 || (!root && parent.element == null)
                        || !SHAPES.contains(local) || (!namespace.isEmpty() && !SVG_NS.equals(namespace))) {
                    if (root || parent != null && parent.element != null) missed++;
                    frames.push(new Frame(null, null, false));
                    return;
                }
                // Shapes are kept only directly under svg or g; a rect nested in a circle becomes
                // an uncounted placeholder.
                if (!root && !"svg".equals(parent.element.getLocalName()) && !"g".equals(parent.element.getLocalName())) {
                    frames.push(new Frame(null, null, false));
                    return;
                }
                // Always created in the SVG namespace, even for unqualified source elements, so
                // getLocalName later returns the bare name.
                Element element = document.createElementNS(SVG_NS, local);
                for (int i = 0; i < attributes.getLength(); i++) {
                    String attr = attributes.getLocalName(i);
                    if (!ATTRIBUTES.contains(attr) && !NEED_STYLE.contains(attr)) continue;
                    String value = attributes.getValue(i);
                    // Path data and point lists may reach 18,000 characters, others 1,024. One
                    // oversized value turns the whole element and its subtree into a single missed
                    // placeholder.
                    int limit = attr.equals("d") || attr.equals("points") ? 18_000 : 1_024;
                    if (value.length() > limit || attributeChars + value.length() > 440_000) {
                        missed++;
                        frames.push(new Frame(null, null, false));
                        return;
                    }
                    attributeChars += value.length();
                    element.setAttribute(attr, value);
                }
                // Only elements that passed every attribute check are counted and attached.
                kept++;
                if (root) document.appendChild(element);
                else parent.element.appendChild(element);
                frames.push(new Frame(element, "text".equals(local) ? new StringBuilder() : null, false));
            }

            @Override public void characters(char[] data, int offset, int length) throws SAXException {
                check();
                Frame current = frames.peek();
                if (current == null || current.text == null) return;
                // Style text may add at most 16,384 characters per block and no more than what
                // remains of the 32,768 total. For example, with 30,000 consumed the limit is
                // 2,768. Other buffers stop at 240, and excess is dropped silently.
                int limit = current.style ? Math.min(16_384, 32_768 - cssChars) : 240;
                int taken = Math.max(0, Math.min(length, limit - current.text.length()));
                if (taken > 0) current.text.append(data, offset, taken);
            }

            @Override public void endElement(String namespace, String local, String name) throws SAXException {
                check();
                Frame current = frames.pop();
                if (current.style) {
                    // The CSS budget is charged only when a style block closes, so a block's own
                    // limit is computed from earlier blocks.
                    cssChars += current.text.length();
                    Matcher rules = CLASS.matcher(current.text);
                    // Rule extraction stops once 500 distinct class names are stored.
                    while (css.size() < 500 && rules.find()) {
                        check();
                        Map<String, String> values = new HashMap<>();
                        style(values, rules.group(2));
                        css.put(rules.group(1), values);
                    }
                } else if (current.element != null && current.text != null) {
                    current.element.setTextContent(current.text.toString());
                }
            }
        });
        try { reader.parse(new InputSource(new StringReader(markup))); }
        catch (SAXException problem) {
            // Restores the interruption raised by check; other SAX failures propagate unchanged.
            if (problem.getException() instanceof InterruptedIOException interrupted) throw interrupted;
            throw problem;
        }
        Element root = document.getDocumentElement();
        if (root == null) throw new IOException("Bukan dokumen SVG valid.");
        return root;
    }

    /**
     * Recursion stops past depth 40 or after 4,000 visited elements in total. Stopped elements are
     * not counted as missed.
     */
    private void walk(Element element, Matrix parent, Map<String, String> inherited, int depth) {
        if (Thread.currentThread().isInterrupted() || depth > 40 || ++visits > 4_000) return;
        String local = element.getLocalName();
        if (List.of("style", "defs", "title", "desc", "metadata").contains(local)) return;
        // The cascade runs in this order: inherited values, then class rules in class-attribute
        // order, then presentation attributes, then the inline style. Later wins, so a class fill
        // of red with fill="blue" and style="fill:green" ends green. The copy keeps a child's
        // values from reaching its siblings.
        Map<String, String> style = new HashMap<>(inherited);
        for (String name : element.getAttribute("class").split("\\s+"))
            if (css.containsKey(name)) style.putAll(css.get(name));
        for (String name : NEED_STYLE) if (element.hasAttribute(name)) style.put(name, element.getAttribute(name));
        style(style, element.getAttribute("style"));
        // Hidden elements return before drawing or recursing, so their whole subtree is skipped
        // without counting.
        if ("none".equals(style.get("display")) || "hidden".equals(style.get("visibility"))) return;
        try {
            // The element's own transform is applied to its coordinates first, then the parent's.
            Matrix matrix = parent.times(transform(element.getAttribute("transform")));
            // Fill defaults to opaque black and stroke to none, where 0 means unpainted. An
            // opacity of zero or less clears the paint, and other opacity values leave the color
            // unchanged.
            int fill = parse(style.get("fill-opacity"), 1) <= 0 ? 0 : color(style.get("fill"), 0xFF000000);
            int stroke = parse(style.get("stroke-opacity"), 1) <= 0 ? 0 : color(style.get("stroke"), 0);
            // Stroke width is multiplied by the transformed x-unit length and clamped to 0..30.
            // For example, width 2 under scale 2 gives 4, and an unpainted stroke gets width 0.
            float width = stroke == 0 ? 0 : (float) Math.min(30, Math.max(0, parse(style.get("stroke-width"), 1) * matrix.scale()));
            switch (local) {
                // Children receive the composed matrix and this element's resolved style as their
                // inherited values.
                case "svg", "g" -> {
                    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
                        if (child instanceof Element nested) walk(nested, matrix, style, depth + 1);
                }
                case "rect" -> {
                    double x = numberAttribute(element, "x", 0), y = numberAttribute(element, "y", 0);
                    double w = numberAttribute(element, "width", 0), h = numberAttribute(element, "height", 0);
                    if (w <= 0 || h <= 0) return;
                    // Corners are emitted in order as a closed four-point shape.
                    shape(new double[] { x, y, x + w, y, x + w, y + h, x, y + h }, matrix, true, fill, stroke, width);
                } case "circle", "ellipse" -> {
                    // rx and ry fall back to r. r=5 alone gives a circle of 36 points spaced every
                    // 10 degrees.
                    double cx = numberAttribute(element, "cx", 0), cy = numberAttribute(element, "cy", 0);
                    double rx = numberAttribute(element, "rx", numberAttribute(element, "r", 0));
                    double ry = numberAttribute(element, "ry", numberAttribute(element, "r", 0));
                    if (rx <= 0 || ry <= 0) return;
                    double[] points = new double[72];
                    for (int i = 0; i < 36; i++) {
                        double angle = Math.PI * i / 18;
                        points[i * 2] = cx + rx * Math.cos(angle);
                        points[i * 2 + 1] = cy + ry * Math.sin(angle);
                    }
                    shape(points, matrix, true, fill, stroke, width);
                } case "line" -> shape(new double[] { numberAttribute(element, "x1", 0), numberAttribute(element, "y1", 0),
                        numberAttribute(element, "x2", 0), numberAttribute(element, "y2", 0) }, matrix, false, fill, stroke, width);
                // More than 400 numbers (200 points) throw inside numbers and are caught below as
                // one missed element.
                case "polyline", "polygon" -> shape(numbers(element.getAttribute("points"), 400), matrix, local.equals("polygon"), fill, stroke, width);
                case "path" -> {
                    List<SubPath> subs = path(element.getAttribute("d"));
                    // A filled path with several subpaths still imports every piece as its own
                    // item, but also adds one to missed.
                    if (subs.size() > 1 && fill != 0) missed++;
                    for (SubPath sub : subs) shape(sub.points, matrix, sub.closed, fill, stroke, width);
                } case "text" -> {
                    // The rotation comes from the matrix's x column. rotate(90) gives a=0 and b=1,
                    // so the item is rotated 90 degrees. The font size is scaled like the stroke
                    // and clamped to 1..240.
                    double[] point = matrix.apply(numberAttribute(element, "x", 0), numberAttribute(element, "y", 0));
                    String text = element.getTextContent().trim();
                    if (text.isEmpty()) return;
                    text = text.length() > 120 ? text.substring(0, 120) : text;
                    float size = (float) Math.min(240, Math.max(1, parse(style.get("font-size"), 16) * matrix.scale()));
                    VectorProject.Item item = scene.create(VectorProject.Kind.TEXT, (float) point[0], (float) point[1],
                            1, size, text, new float[0], false).geometry((float) point[0], (float) point[1],
                            1, size, (float) Math.toDegrees(Math.atan2(matrix.b, matrix.a)));
                    scene.add(item.appearance(fill, stroke, width));
                    imported++;
                } default -> missed++;
            }
        } catch (IllegalArgumentException invalid) {
            missed++;
        }
    }

    /**
     * Needs 2 to 200 points with paired coordinates, and at least 3 points if closed; otherwise
     * the shape counts as missed.
     */
    private void shape(double[] input, Matrix matrix, boolean closed, int fill, int stroke, float width) {
        if (input.length < 4 || input.length % 2 != 0 || input.length > 400 || closed && input.length < 6) { missed++; return; }
        // A filled open shape without a stroke shows only its fill, which SVG paints as if closed.
        if (!closed && fill != 0 && width <= 0 && input.length >= 6) closed = true;
        // Nothing visible to draw: skipped without counting it as missed.
        if (!(closed && fill != 0) && width <= 0) return;
        // Each transformed point must be finite and within 1,300 of the origin on both axes.
        // Otherwise the throw reaches walk and the element is missed.
        double[] points = new double[input.length];
        double min_x = Double.POSITIVE_INFINITY, min_y = min_x, max_x = -min_x, max_y = -min_x;
        for (int i = 0; i < input.length; i += 2) {
            double[] value = matrix.apply(input[i], input[i + 1]);
            if (!Double.isFinite(value[0]) || !Double.isFinite(value[1]) || Math.abs(value[0]) > 1_300
                    || Math.abs(value[1]) > 1_300) throw new IllegalArgumentException();
            points[i] = value[0];
            points[i + 1] = value[1];
            min_x = Math.min(min_x, value[0]); max_x = Math.max(max_x, value[0]);
            min_y = Math.min(min_y, value[1]); max_y = Math.max(max_y, value[1]);
        }
        // Box sides are at least 1, so normalizing never divides by zero. A line from (10,50) to
        // (90,50) gets height 1 and normalized y values of 0.
        double item_width = Math.max(1, max_x - min_x), item_height = Math.max(1, max_y - min_y);
        // Coordinates are stored relative to the box in the 0..1 range. For example, x=50 in a box
        // from 10 spanning 80 becomes 0.5.
        float[] normal = new float[input.length];
        for (int i = 0; i < input.length; i += 2) {
            normal[i] = (float) ((points[i] - min_x) / item_width);
            normal[i + 1] = (float) ((points[i + 1] - min_y) / item_height);
        }
        VectorProject.Item item = scene.create(VectorProject.Kind.PATH, (float) min_x, (float) min_y,
                (float) item_width, (float) item_height, "", normal, closed);
        scene.add(item.appearance(fill, stroke, width));
        imported++;
    }

    /**
     * Splits on semicolons and then on the first colon, keeping trimmed pairs whose name is in
     * NEED_STYLE. "fill: red; stroke:#00f" adds fill=red and stroke=#00f, an empty string adds
     * nothing, and a repeated name keeps its last value.
     */
    private static void style(Map<String, String> values, String markup) {
        for (String part : markup.split(";")) {
            String[] pair = part.trim().split(":", 2);
            if (pair.length == 2 && NEED_STYLE.contains(pair[0].trim())) values.put(pair[0].trim(), pair[1].trim());
        }
    }

    /**
     * Returns an opaque ARGB value, or 0 for no paint. "#0af" expands to "#00aaff" and gives
     * 0xFF00AAFF. Gradient references, unlisted names and functional notations return the
     * fallback.
     */
    private static int color(String markup, int fallback) {
        if (markup == null) return fallback;
        markup = markup.trim().toLowerCase(Locale.ROOT);
        if (markup.matches("#[a-f0-9]{6}")) return 0xFF000000 | Integer.parseInt(markup.substring(1), 16);
        if (markup.matches("#[a-f0-9]{3}")) {
            markup = "#" + markup.charAt(1) + markup.charAt(1) + markup.charAt(2) + markup.charAt(2) + markup.charAt(3) + markup.charAt(3);
            return 0xFF000000 | Integer.parseInt(markup.substring(1), 16);
        }
        if (markup.startsWith("url(")) return fallback;
        return switch (markup) {
            case "black" -> 0xFF000000; case "white" -> 0xFFFFFFFF; case "red" -> 0xFFFF0000;
            case "green" -> 0xFF008000; case "blue" -> 0xFF0000FF; case "yellow" -> 0xFFFFFF00;
            case "none", "transparent" -> 0; default -> fallback;
        };
    }

    private static double numberAttribute(Element element, String attribute, double fallback) {
        return parse(element.getAttribute(attribute), fallback);
    }

    /**
     * Reads only a leading number, so "12px" gives 12 and "50%" gives 50. Absent DOM attributes
     * arrive as empty strings and get the fallback. Infinite values or magnitudes over one billion
     * throw.
     */
    private static double parse(String markup, double fallback) {
        if (markup == null) return fallback;
        Matcher matcher = NUM.matcher(markup.trim());
        if (!matcher.lookingAt()) return fallback;
        double result = Double.parseDouble(matcher.group());
        if (!Double.isFinite(result) || Math.abs(result) > 1_000_000_000) throw new IllegalArgumentException();
        return result;
    }

    /**
     * Collects every number whatever the separators, so "0,0 10,0 10,10" gives six values.
     * Exceeding maximum throws rather than truncating.
     */
    private static double[] numbers(String markup, int maximum) {
        ArrayList<Double> values = new ArrayList<>();
        for (Matcher matcher = NUM.matcher(markup); matcher.find();) {
            if (values.size() >= maximum) throw new IllegalArgumentException();
            values.add(parse(matcher.group(), 0));
        }
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i);
        return result;
    }

    /**
     * Functions compose left to right, so "translate(10,0) scale(2)" maps x to 2x+10. More than 18
     * functions, an unknown name such as skewX, or a wrong argument count throws. Text outside
     * function syntax is ignored.
     */
    private static Matrix transform(String markup) {
        Matrix result = new Matrix(1, 0, 0, 1, 0, 0);
        Matcher matcher = TRANSFORM.matcher(markup);
        int count = 0;
        while (matcher.find()) {
            if (++count > 18) throw new IllegalArgumentException();
            double[] args = numbers(matcher.group(2), 6);
            Matrix next = switch (matcher.group(1)) {
                case "matrix" -> { if (args.length != 6) throw new IllegalArgumentException();
                    yield new Matrix(args[0], args[1], args[2], args[3], args[4], args[5]); }
                case "translate" -> { if (args.length < 1) throw new IllegalArgumentException();
                    yield new Matrix(1, 0, 0, 1, args[0], args.length > 1 ? args[1] : 0); }
                case "scale" -> { if (args.length < 1) throw new IllegalArgumentException();
                    yield new Matrix(args[0], 0, 0, args.length > 1 ? args[1] : args[0], 0, 0); }
                case "rotate" -> { if (args.length != 1 && args.length != 3)
                    throw new IllegalArgumentException();
                    double radians = Math.toRadians(args[0]), cosine = Math.cos(radians), sine = Math.sin(radians);
                    double x = args.length == 3 ? args[1] : 0, y = args.length == 3 ? args[2] : 0;
                    // A rotation about (x,y) equals translate(x,y), then rotate, then
                    // translate(-x,-y), folded into one translation column.
                    yield new Matrix(cosine, sine, -sine, cosine, x - cosine * x + sine * y, y - sine * x - cosine * y); }
                default -> throw new IllegalArgumentException();
            };
            result = result.times(next);
        }
        return result;
    }

    /**
     * Supports M, L, H, V, C, S, Q, T and Z in both cases, and any other letter throws. Repeated
     * coordinates after M continue as line commands, so "m10 10 20 0" becomes a move to (10,10)
     * and a line to (30,10).
     */
    private static List<SubPath> path(String markup) {
        Matcher matcher = TOKEN.matcher(markup);
        ArrayList<String> tokens = new ArrayList<>();
        while (matcher.find()) {
            if (tokens.size() >= 10_000) throw new IllegalArgumentException();
            tokens.add(matcher.group());
        }
        ArrayList<SubPath> result = new ArrayList<>();
        ArrayList<Double> current = new ArrayList<>();
        int index = 0; char command = 0, previous = 0;
        double current_x = 0, current_y = 0, start_x = 0, start_y = 0, control_x = 0, control_y = 0;
        while (index < tokens.size()) {
            String token = tokens.get(index);
            boolean explicit = Character.isLetter(token.charAt(0));
            if (explicit) { command = token.charAt(0); index++; }
            if (command == 0) throw new IllegalArgumentException();
            char upper = Character.toUpperCase(command);
            boolean relative = Character.isLowerCase(command);
            // Z needs its own letter. It closes the subpath, returns to the subpath start and
            // clears the command, so bare numbers after it throw.
            if (upper == 'Z') {
                if (!explicit) throw new IllegalArgumentException();
                close(result, current, true);
                current_x = start_x; current_y = start_y; previous = 'Z'; command = 0;
                continue;
            }
            int needed = switch (upper) {
                case 'M', 'L', 'T' -> 2; case 'H', 'V' -> 1; case 'Q', 'S' -> 4; case 'C' -> 6; default -> 0; };
            if (needed == 0 || index + needed > tokens.size()) throw new IllegalArgumentException();
            double[] args = new double[needed];
            for (int i = 0; i < needed; i++, index++) {
                String number = tokens.get(index);
                if (!NUM.matcher(number).matches()) throw new IllegalArgumentException();
                args[i] = parse(number, 0);
                // Relative arguments, control points included, are offset by the point before this
                // command. Odd indices and V use y, the rest use x.
                if (relative) args[i] += upper == 'V' || i % 2 == 1 ? current_y : current_x;
            }
            if (upper == 'M') {
                close(result, current, false);
                current_x = args[0]; current_y = args[1]; current.add(current_x); current.add(current_y);
                start_x = current_x; start_y = current_y; command = relative ? 'l' : 'L'; previous = 'M';
                continue;
            }
            // A drawing command after Z without a new M starts its subpath at the current point.
            if (current.isEmpty()) { current.add(current_x); current.add(current_y); }
            if (upper == 'L' || upper == 'H' || upper == 'V') {
                if (upper != 'V') current_x = args[0];
                if (upper != 'H') current_y = args[needed - 1];
                current.add(current_x); current.add(current_y);
            } else {
                // Q and T use one control point. For them c2 equals c1, so control_x and control_y
                // hold the quadratic control for a following T.
                boolean cubic = upper == 'C' || upper == 'S', quadratic = !cubic;
                double c1x = current_x, c1y = current_y;
                if (upper == 'C' || upper == 'Q') { c1x = args[0]; c1y = args[1]; }
                else if (cubic ? previous == 'C' || previous == 'S' : previous == 'Q' || previous == 'T') {
                    // Smooth curves reflect the previous control point.
                    c1x = 2 * current_x - control_x; c1y = 2 * current_y - control_y;
                }
                double end_x = args[needed - 2], end_y = args[needed - 1], c2x = c1x, c2y = c1y;
                if (cubic) { c2x = args[needed - 4]; c2y = args[needed - 3]; }
                control_x = c2x; control_y = c2y;
                // Curves are flattened into five line segments.
                for (int step = 1; step <= 5; step++) {
                    // Example: a quadratic from (0,0) via (5,10) to (10,0) at amount 0.2 gives x =
                    // 2·0.8·0.2·5 + 0.04·10 = 2.0 and y = 2·0.8·0.2·10 = 3.2.
                    double amount = step / 5.0, inverse = 1 - amount;
                    double point_x = quadratic
                            ? inverse * inverse * current_x + 2 * inverse * amount * c1x + amount * amount * end_x
                            : inverse * inverse * inverse * current_x + 3 * inverse * inverse * amount * c1x
                            + 3 * inverse * amount * amount * c2x + amount * amount * amount * end_x;
                    double point_y = quadratic
                            ? inverse * inverse * current_y + 2 * inverse * amount * c1y + amount * amount * end_y
                            : inverse * inverse * inverse * current_y + 3 * inverse * inverse * amount * c1y
                            + 3 * inverse * amount * amount * c2y + amount * amount * amount * end_y;
                    current.add(point_x); current.add(point_y);
                }
                current_x = end_x; current_y = end_y;
            }
            // A subpath past 400 coordinates (200 points) throws, and the whole path element is
            // missed.
            if (current.size() > 400) throw new IllegalArgumentException();
            previous = upper;
        }
        close(result, current, false);
        return result;
    }

    /**
     * Subpaths with fewer than two points are discarded, e.g. a lone "M5 5". The buffer is cleared
     * either way for the next subpath.
     */
    private static void close(List<SubPath> output, List<Double> points, boolean closed) {
        if (points.size() < 4) points.clear();
        else {
            double[] values = new double[points.size()];
            for (int i = 0; i < values.length; i++) values[i] = points.get(i);
            output.add(new SubPath(values, closed));
            points.clear();
        }
    }

    /**
     * One entry per open parse element. The element is null for placeholders and style blocks, and
     * text is the buffer that receives character data, possibly shared with the parent.
     */
    private static final class Frame {
        final Element element;
        final StringBuilder text;
        final boolean style;

        Frame(Element element, StringBuilder text, boolean style) {
            this.element = element;
            this.text = text;
            this.style = style;
        }
    }

    /**
     * skipped carries the missed count, which includes elements, failed shapes and extra filled
     * subpaths.
     */
    record Result(VectorProject project, int imported, int skipped) { }
    private record SubPath(double[] points, boolean closed) { }
    /**
     * An affine matrix in SVG column order: a and b form the x column, c and d the y column, and x
     * and y the translation. scale uses only the x column, so scale(2,3) reports 2. times applies
     * next first, then this.
     */
    private record Matrix(double a, double b, double c, double d, double x, double y) {
        double[] apply(double px, double py) { return new double[] { a * px + c * py + x, b * px + d * py + y }; }
        double scale() { return Math.hypot(a, b); }
        Matrix times(Matrix next) {
            return new Matrix(a * next.a + c * next.b, b * next.a + d * next.b,
                    a * next.c + c * next.d, b * next.c + d * next.d,
                    a * next.x + c * next.y + x, b * next.x + d * next.y + y);
        }
    }
}
