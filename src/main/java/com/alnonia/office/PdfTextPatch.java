/*
 * Replaces one single-line piece of text on a PDF page by rewriting the text-show operators that
 * draw it in the page content stream. replace parses the content into tokens and turns ' and "
 * into plain operators. It then walks the operators while tracking a simplified text state (font,
 * size, spacing, Tz, TL and the text matrix), decoding each Tj or TJ into glyphs with widths and
 * positions. A match inside one show operator is used first; failing that, shows that sit side by
 * side on one baseline are joined into lines and searched together. The matched operators become
 * TJ arrays whose kerning number keeps the following text in place, and the tokens are written to
 * a new Flate stream that becomes the page contents.
 */
package com.alnonia.office;

import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.cos.COSString;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdfwriter.ContentStreamWriter;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PdfTextPatch {
  /**
   * Upper bound on parsed content tokens; parsing throws once the list reaches it.
   */
  private static final int MAX_TOKENS = 350_000;
  record Revision(String oldText, String replacement) {}

  /**
   * Runs in two passes: a state-tracking scan that records the single-operator match and the runs,
   * then either a direct rewrite of that match or a line-level search through findSpan. Any
   * absent, ambiguous or unencodable text ends in an IOException before the page is touched.
   */
  static void replace(PDDocument document, PDPage page, Revision revision) throws IOException {
    final String oldText = revision.oldText(), replacement = revision.replacement();
    // oldText must be non-empty, while replacement may be empty, which deletes the text; lengths
    // count UTF-16 chars.
    if (oldText == null || replacement == null || oldText.isEmpty() || oldText.length() > 250 || replacement.length() > 250
        || oldText.indexOf('\n') >= 0 || oldText.indexOf('\r') >= 0 || replacement.indexOf('\n') >= 0 || replacement.indexOf('\r') >= 0)
      throw new IOException("Gunakan satu baris teks, maksimal 250 karakter.");
    if (oldText.equals(replacement)) throw new IOException("Teks pengganti sama dengan teks awal.");
    final PDResources resources = page.getResources();
    // Without resources no font can be resolved, so nothing is editable and the text is reported
    // as not found.
    if (resources == null) throw missing();

    final byte[] content;
    try (var input = page.getContents()) { content = NativePreview.limited(input, 16_777_216); }
    var parser = new PDFStreamParser(content);
    var raw = new ArrayList<>();
    Object token;
    // Operands come before their operator in the token list, which the operator walk below relies
    // on.
    while ((token = parser.parseNextToken()) != null) {
      if (raw.size() >= MAX_TOKENS) throw new IOException("Bagian teks halaman terlalu kompleks.");
      raw.add(token);
    }
    // After expansion only Tj and TJ show text, so the switch needs no cases for ' and ".
    var operations = expandTextOps(raw);
    var savedStates = new ArrayDeque<FontState>();
    // Tz and TL belong to the graphics state too, so q and Q save and restore them with the font.
    var scales = new ArrayDeque<double[]>();
    // The null font makes canEdit false until a usable Tf appears.
    var state = new FontState(null, 0, 0, 0);
    var runs = new ArrayList<Run>();
    // Per font, the first glyph seen for each Unicode string, used by edited as a fallback
    // encoding.
    var glyphs = new HashMap<PDFont, Map<String, Glyph>>();
    // context changes whenever anything may break the visual continuity of runs
    int start = 0, context = 0; Match match = null;
    int steps = 0; boolean textBlock = false;
    // tm0 and tm3 are the diagonal of the last Tm; they become NaN for rotated, skewed or
    // non-numeric matrices, so positions turn non-finite and aligned refuses to join such runs.
    double lineStartX = 0, horizontalScale = 1, textMatrixX = 0, textMatrixY = 0, textLeading = 0, tm0 = 1, tm3 = 1;

    for (int i = 0; i < operations.size(); i++) {
      // Operands collect between operators; start points at the first operand, so operandCount is
      // i - start.
      if (!(operations.get(i) instanceof Operator op)) continue;
      String name = op.getName();
      int operandCount = i - start;
      switch (name) {
        // FontState is an immutable record, so pushing the reference is enough to save it.
        case "q" -> { savedStates.addLast(state); scales.addLast(new double[]{horizontalScale, textLeading}); context++; }
        case "Q" -> {
          // A Q without a matching q changes only the context.
          if (!savedStates.isEmpty()) { state = savedStates.removeLast(); double[] saved = scales.removeLast(); horizontalScale = saved[0]; textLeading = saved[1]; }
          context++;
        }
        case "BT" -> {
          textBlock = true;
          // BT resets the text matrix to identity, so positions restart at the origin.
          textMatrixX = textMatrixY = lineStartX = 0;
          tm0 = tm3 = 1;
        }
        case "ET" -> textBlock = false;
        case "cm" -> context++;
        case "Tf" -> {
          // A font that fails to load leaves a null font, so later shows are not editable until
          // the next Tf.
          if (operandCount == 2 && operations.get(start) instanceof COSName fontName && operations.get(start + 1) instanceof COSNumber size) {
            PDFont font = null;
            try { font = resources.getFont(fontName); } catch (IOException | RuntimeException ignored) {}
            state = new FontState(font, size.floatValue(), state.charSpacing, state.wordSpacing);
          } else state = new FontState(null, 0, state.charSpacing, state.wordSpacing);
        }
        case "TL" -> { if (operandCount == 1) textLeading = num(operations, start, 0); }
        case "Tc" -> {
          if (operandCount == 1 && operations.get(start) instanceof COSNumber spacing)
            state = new FontState(state.font, state.size, spacing.floatValue(), state.wordSpacing);
        }
        case "Tw" -> {
          if (operandCount == 1 && operations.get(start) instanceof COSNumber spacing)
            state = new FontState(state.font, state.size, state.charSpacing, spacing.floatValue());
        }
        // Tz is a percentage: Tz 80 gives 0.8, and a non-numeric operand falls back to 1.
        case "Tz" -> { if (operandCount == 1) horizontalScale = num(operations, start, 100) / 100; }
        case "Tm" -> {
          if (operandCount == 6) {
            // b and c fall back to 1, so a non-numeric skew entry also makes tm0 NaN.
            final double b = num(operations, start + 1, 1), c = num(operations, start + 2, 1);
            // only unrotated, unskewed text matrices give a usable horizontal scale
            tm0 = b == 0 && c == 0 ? num(operations, start, Double.NaN) : Double.NaN;
            // For Tm 12 0 0 12 72 700, tm0 and tm3 are 12 and the line starts at x 72, y 700.
            tm3 = num(operations, start + 3, Double.NaN);
            lineStartX = num(operations, start + 4, Double.NaN);
            textMatrixY = num(operations, start + 5, Double.NaN);
            textMatrixX = lineStartX;
          }
        }
        case "Td", "TD" -> {
          if (operandCount == 2) {
            final double tx = num(operations, start, Double.NaN), ty = num(operations, start + 1, Double.NaN);
            // TD also sets the leading, so TD 0 -14 leaves TL at 14.
            if (name.equals("TD")) textLeading = -ty;
            // Offsets are scaled only by the diagonal of the last Tm. lineStartX keeps the x where the
            // current line starts, which T* returns to.
            lineStartX += tx*tm0; textMatrixY += ty*tm3; textMatrixX = lineStartX;
          }
        }
        // With TL 14 and tm3 1 the baseline drops by 14 and x returns to the line start.
        case "T*" -> { textMatrixY -= textLeading*tm3; textMatrixX = lineStartX; }
        case "Do" -> context++;
        case "Tj", "TJ" -> {
          // Shows that cannot be decoded bump the context, so runs on either side are never joined
          // across them.
          if (!textBlock || operandCount != 1 || !state.canEdit()) { context++; break; }
          final ArrayList<Object> showItems; try { showItems = readShow(operations.get(start), state); }
          catch (IOException | RuntimeException ignored) { context++; break; }
          if (showItems == null) { context++; break; }
          // An empty show neither adds a run nor breaks continuity.
          if (showItems.isEmpty()) break;
          steps += showItems.size();
          if (steps > 220_000) throw new IOException("Bagian teks halaman terlalu kompleks.");
          // Searches only within this operator, so a hit here needs no line joining.
          final var candidate = find(showItems, oldText, start, i, state);
          if (candidate != null) {
            // Two separate single-operator hits make the phrase ambiguous.
            if (match != null) throw multiple();
            match = candidate;
          }
          // Glyph units are thousandths of the font size: 500 units at size 12 with tm0 1 and Tz
          // 100 give a width of 6.
          final double width = width(showItems, 0, showItems.size()) * state.size / 1000.0 * tm0 * horizontalScale;
          // Runs after the first 9,000 are not recorded, so findSpan cannot see them.
          if (runs.size() < 9_000) runs.add(new Run(start, i, showItems, state, textMatrixX, textMatrixY, textMatrixX + width, context));
          final var known = glyphs.computeIfAbsent(state.font, ignored -> new HashMap<>());
          // Adds no new glyphs once 6,000 are stored; the first glyph for a Unicode string wins.
          if (known.size() < 6_000) for (var item : showItems)
            if (item instanceof Glyph glyph) known.putIfAbsent(glyph.unicode, glyph);
          textMatrixX += width;
        }
        default -> {}
      }
      // The next operator's operands begin right after this operator.
      start = i + 1;
    }

    // The old text's own width is the limit, so the replacement may not be wider.
    if (match != null) {
      final COSArray replacementArray = edited(match, replacement,
          width(match.items, match.first, match.after), glyphs.get(match.state.font));
      operations.set(match.argument, replacementArray);
      operations.set(match.operator, Operator.getOperator("TJ"));
    } else {
      // The whole replacement goes into the first piece and later pieces are emptied, all limited
      // by the width of the span.
      final Span span = findSpan(runs, oldText);
      if (span == null) throw missing();
      for (int i = 0; i < span.matches.size(); i++) {
        final var item = span.matches.get(i);
        operations.set(item.argument, edited(item, i == 0 ? replacement : "", span.width,
            glyphs.get(item.state.font)));
        operations.set(item.operator, Operator.getOperator("TJ"));
      }
    }

    // Writes every token, edited or not, into a fresh compressed stream that replaces the page
    // contents.
    final var stream = new PDStream(document);
    try (OutputStream output = stream.createOutputStream(COSName.FLATE_DECODE)) {
      new ContentStreamWriter(output).writeTokens(operations);
    }
    page.setContents(stream);
  }

  /**
   * Returns the token as a double, or the fallback when it is not a number.
   */
  private static double num(List<Object> tokens, int i, double fallback) {
    return tokens.get(i) instanceof COSNumber number ? number.doubleValue() : fallback;
  }

  // Rewrites the ' and " operators into T*, Tw, Tc and Tj so every text show is a Tj or TJ
  private static List<Object> expandTextOps(List<Object> raw) {
    final var operations = new ArrayList<Object>(raw.size());
    int start = 0;
    for (int i = 0; i < raw.size(); i++) {
      if (!(raw.get(i) instanceof Operator operator)) continue;
      final String name = operator.getName();
      // ' with one operand becomes T* then Tj; forms with other operand counts are copied
      // unchanged.
      if (name.equals("'") && i - start == 1) {
        operations.add(Operator.getOperator("T*"));
        operations.add(raw.get(start));
        operations.add(Operator.getOperator("Tj"));
      } else if (name.equals("\"") && i - start == 3) {
        operations.add(raw.get(start));
        operations.add(Operator.getOperator("Tw"));
        operations.add(raw.get(start + 1));
        operations.add(Operator.getOperator("Tc"));
        operations.add(Operator.getOperator("T*"));
        operations.add(raw.get(start + 2));
        operations.add(Operator.getOperator("Tj"));
      } else operations.addAll(raw.subList(start, i + 1));
      start = i + 1;
    }
    // Keeps any operands that follow the last operator.
    operations.addAll(raw.subList(start, raw.size()));
    return operations;
  }

  /**
   * Sums glyph widths in thousandths of the size, subtracting TJ numbers: 500, adjustment 100, 300
   * gives 700.
   */
  private static float width(List<Object> items, int first, int exclusive) {
    float width = 0;
    for (int i = first; i < exclusive; i++) width += items.get(i) instanceof Glyph glyph ? glyph.width : -((Adjustment) items.get(i)).number.floatValue();
    return width;
  }

  /**
   * For size 10, runs join only if their baselines differ by less than 0.6 and the gap from the
   * previous edge is between -3.5 and 18, with the same context and font, sizes within 0.03, and x
   * not moving left.
   */
  private static boolean aligned(Run previous, Run current) {
    if (previous == null || previous.drawingContext != current.drawingContext || !previous.state.font.equals(current.state.font)) return false;
    if (Math.abs(previous.state.size - current.state.size) > 0.03f) return false;
    final double size = current.state.size, gap = current.x - previous.edge;
    return Double.isFinite(gap) && Math.abs(previous.y - current.y) < Math.max(0.2, 0.06*size)
        && gap >= -size*0.35 && gap <= size*1.8 && current.x >= previous.x;
  }

  private static boolean space(int codePoint) {
    // Covers both Java whitespace and Unicode space characters such as the no-break space.
    return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
  }

  private static String normalized(String value) {
    final var result = new StringBuilder();
    for (int codePoint : value.codePoints().toArray()) {
      if (space(codePoint)) {
        if (!result.isEmpty() && result.charAt(result.length() - 1) != ' ') result.append(' ');
      } else result.appendCodePoint(codePoint);
    }
    return result.toString().trim();
  }

  private static Span findSpan(List<Run> runs, String target) throws IOException {
    final String needle = normalized(target);
    if (needle.isEmpty()) return null;
    final var lines = new ArrayList<List<Run>>(); List<Run> currentLine = null; Run previous = null;
    for (var run : runs) {
      // A run starts a new line when it is not aligned with the previous run or the line already
      // holds 300 runs.
      if (currentLine == null || !aligned(previous, run) || currentLine.size() >= 300) {
        currentLine = new ArrayList<>(); lines.add(currentLine);
      }
      currentLine.add(run); previous = run;
    }
    Span found = null;
    for (var line : lines) {
      final var text = new StringBuilder(); final var map = new ArrayList<GlyphRef>();
      Run last = null;
      for (var run : line) {
        // A gap wider than 13% of the size adds a space mapped to null, so no match can start or
        // end on it.
        if (last != null && run.x-last.edge > run.state.size*0.13 && !text.isEmpty()
            && text.charAt(text.length()-1) != ' ') { text.append(' '); map.add(null); }
        for (int i = 0; i < run.items.size(); i++) if (run.items.get(i) instanceof Glyph glyph) {
          final var reference = new GlyphRef(run, i);
          // Space glyphs collapse like normalized; a kept space maps to its glyph so the glyph can
          // be replaced.
          for (int codePoint : glyph.unicode.codePoints().toArray()) if (space(codePoint)) {
            if (!text.isEmpty() && text.charAt(text.length()-1) != ' ') { text.append(' '); map.add(reference); }
          } else {
            text.appendCodePoint(codePoint);
            // map gets one entry per UTF-16 char, so its indexes match text.
            for (int iteration = 0; iteration < Character.charCount(codePoint); iteration++) map.add(reference);
          }
        }
        last = run;
      }
      int offset = text.indexOf(needle);
      while (offset >= 0) {
        final int end = offset + needle.length();
        final var first = map.get(offset); final var lastGlyph = map.get(end-1);
        // Skips hits that start or end on a synthetic space or cut through a glyph whose text
        // spans several chars, such as a two-char glyph whose second char starts the needle.
        if (first == null || lastGlyph == null || (offset > 0 && first.equals(map.get(offset-1)))
            || (end < map.size() && lastGlyph.equals(map.get(end)))) { offset = text.indexOf(needle, offset+1); continue; }
        final var matches = new ArrayList<Match>(); float width = 0; boolean collect = false;
        for (var run : line) {
          if (run == first.run) collect = true;
          if (!collect) continue;
          int begin = run == first.run ? first.index : 0;
          int finish = run == lastGlyph.run ? lastGlyph.index+1 : run.items.size();
          while (begin < finish && run.items.get(begin) instanceof Adjustment) begin++;
          while (finish > begin && run.items.get(finish-1) instanceof Adjustment) finish--;
          if (finish <= begin) { if (run == lastGlyph.run) break; continue; }
          matches.add(new Match(run.arg, run.op, run.items, begin, finish, run.state));
          // Widths from different runs add up only because aligned requires the same font and
          // near-equal size.
          width += width(run.items, begin, finish);
          if (run == lastGlyph.run) break;
        }
        if (!matches.isEmpty()) {
          // A second valid occurrence on any line is ambiguous.
          if (found != null) throw multiple();
          found = new Span(matches, width);
        }
        offset = text.indexOf(needle, offset+1);
      }
    }
    return found;
  }

  /**
   * Match boundaries must fall on glyph edges: for glyphs "ab" and "c", the needle "bc" begins at
   * offset 1, which is not a glyph start, so it is skipped. Unlike findSpan, spaces are not
   * collapsed here.
   */
  private static Match find(ArrayList<Object> items, String needle, int argument, int operator,
      FontState state) throws IOException {
    final var text = new StringBuilder();
    final var start = new HashMap<Integer, Integer>(); final var end = new HashMap<Integer, Integer>();
    for (int i = 0; i < items.size(); i++) if (items.get(i) instanceof Glyph glyph) {
      start.put(text.length(), i); text.append(glyph.unicode); end.put(text.length(), i+1);
    }
    Match found = null; int at = text.indexOf(needle);
    while (at >= 0) {
      final Integer begin = start.get(at), finish = end.get(at + needle.length());
      if (begin != null && finish != null) {
        if (found != null) throw multiple();
        found = new Match(argument, operator, items, begin, finish, state);
      }
      at = text.indexOf(needle, at+1);
    }
    return found;
  }

  /**
   * Returns null when an array holds anything other than strings and numbers or decodes to more
   * than 14,000 items; decoding errors go to the caller.
   */
  private static ArrayList<Object> readShow(Object value, FontState state) throws IOException {
    final var result = new ArrayList<>();
    if (value instanceof COSString text) { glyphs(text.getBytes(), state, result); return result; }
    if (!(value instanceof COSArray array)) return null;
    for (int i = 0; i < array.size(); i++) {
      final var item = array.getObject(i);
      if (item instanceof COSString text) glyphs(text.getBytes(), state, result);
      else if (item instanceof COSNumber number) result.add(new Adjustment(number));
      else return null;
      if (result.size() > 14_000) return null;
    }
    return result;
  }

  private static void glyphs(byte[] bytes, FontState state, List<Object> output) throws IOException {
    // A string over 20,000 bytes counts as undecodable.
    if (bytes.length > 20_000) throw new IOException();
    var input = new ByteArrayInputStream(bytes);
    while (input.available() > 0) {
      final int before = bytes.length-input.available(), code = state.font.readCode(input);
      final int after = bytes.length-input.available();
      // Each code must use at least one byte, otherwise the loop would never end.
      if (after <= before) throw new IOException();
      String unicode = state.font.toUnicode(code);
      // Glyphs without a Unicode mapping get the noncharacter U+FFFF, so they still fill one char
      // but never match real text.
      if (unicode == null || unicode.isEmpty()) unicode = "\uFFFF";
      output.add(new Glyph(Arrays.copyOfRange(bytes, before, after), unicode, state.advance(code, unicode)));
    }
  }

  /**
   * Encodes through the font first and checks the round trip; if that fails, it builds bytes from
   * glyph codes already seen in the same font.
   */
  private static COSArray edited(Match match, String replacement, float maximumWidth,
      Map<String, Glyph> substitutions) throws IOException {
    final var replacementGlyphs = new ArrayList<>(); byte[] encoded;
    try {
      encoded = replacement.isEmpty() ? new byte[0] : match.state.font.encode(replacement);
      glyphs(encoded, match.state, replacementGlyphs);
      final var unicode = new StringBuilder();
      for (var item : replacementGlyphs) unicode.append(((Glyph) item).unicode);
      // Rejects encodings that decode to different text, such as characters the font maps
      // elsewhere.
      if (!unicode.toString().equals(replacement)) throw new IOException("Glyph tidak tersedia.");
    } catch (IOException | RuntimeException unavailable) {
      if (substitutions == null) throw fontMissing();
      // fall back to glyph codes already used elsewhere on the page with the same font
      try {
        final var output = new ByteArrayOutputStream();
        for (int codePoint : replacement.codePoints().toArray()) {
          final var glyph = substitutions.get(new String(Character.toChars(codePoint)));
          if (glyph == null) throw fontMissing();
          output.write(glyph.bytes, 0, glyph.bytes.length);
        }
        replacementGlyphs.clear();
        encoded = output.toByteArray();
        glyphs(encoded, match.state, replacementGlyphs);
      } catch (IOException | RuntimeException stillUnavailable) { throw fontMissing(); }
    }
    final float oldWidth = width(match.items, match.first, match.after);
    final float replacementWidth = width(replacementGlyphs, 0, replacementGlyphs.size());
    // Allows 0.1 glyph units of slack over the limit before rejecting the replacement.
    if (!Float.isFinite(oldWidth) || !Float.isFinite(replacementWidth) || replacementWidth > maximumWidth + 0.1f)
      throw new IOException("Teks baru terlalu lebar untuk ruang teks lama. Gunakan pengganti yang lebih pendek.");

    final var result = new COSArray();
    final var stringBytes = new ByteArrayOutputStream();
    // Neighbouring glyph bytes share one string until an adjustment forces a flush.
    append(result, stringBytes, match.items.subList(0, match.first));
    stringBytes.write(encoded, 0, encoded.length);
    final float extra = replacementWidth - oldWidth;
    // With an old width of 1000 and a new width of 800, extra is -200; TJ subtracts it, so the
    // next glyphs stay where they were.
    if (Math.abs(extra) > 0.001f) { flush(result, stringBytes); result.add(new COSFloat(extra)); }
    append(result, stringBytes, match.items.subList(match.after, match.items.size()));
    flush(result, stringBytes);
    return result;
  }

  /**
   * Writes glyph bytes into the pending string and emits each adjustment number as its own array
   * entry.
   */
  private static void append(COSArray result, ByteArrayOutputStream stringBytes, List<Object> items) {
    for (var item : items) if (item instanceof Glyph glyph) stringBytes.write(glyph.bytes, 0, glyph.bytes.length);
    else { flush(result, stringBytes); result.add(((Adjustment) item).number); }
  }

  /**
   * Adds nothing when no bytes are pending, so the array never holds empty strings.
   */
  private static void flush(COSArray result, ByteArrayOutputStream stringBytes) {
    if (stringBytes.size() == 0) return;
    result.add(new COSString(stringBytes.toByteArray()));
    stringBytes.reset();
  }

  private static IOException missing() {
    return new IOException("Teks tidak ditemukan sebagai satu bagian yang dapat diedit. Coba kata yang lebih pendek. PDF hasil scan, teks kurva, dan bagian teks yang terpisah tidak bisa diganti di sini.");
  }

  private static IOException fontMissing() {
    return new IOException("Font ini tidak punya semua huruf pengganti. Coba teks lain atau ubah dokumen asal.");
  }

  private static IOException multiple() {
    return new IOException("Teks muncul lebih dari sekali di halaman ini. Masukkan frasa yang lebih spesifik.");
  }
  private record Adjustment(COSNumber number) {}
  private record Glyph(byte[] bytes, String unicode, float width) {}
  private record FontState(PDFont font, float size, float charSpacing, float wordSpacing) {
    float advance(int code, String unicode) throws IOException {
      // Spacing is converted into glyph units: Tc 0.5 at size 10 adds 50, and Tw applies only to a
      // code-32 glyph that reads as a space.
      return font.getWidth(code)+ (charSpacing + (" ".equals(unicode) && code==32 ? wordSpacing : 0))*1000/size;
    }
    /**
     * Vertical fonts and non-positive or non-finite sizes are not editable.
     */
    boolean canEdit() { return font != null && size > 0 && Float.isFinite(size) && !font.isVertical(); }
  }
  /**
   * x and edge are the start and end on the baseline y; drawingContext is the context counter when
   * the run was drawn.
   */
  private record Run(int arg, int op, ArrayList<Object> items, FontState state, double x, double y,
      double edge, int drawingContext) {}
  /**
   * argument and operator index the token list; first is inclusive and after exclusive in items.
   */
  private record Match(int argument, int operator, ArrayList<Object> items, int first, int after,
      FontState state) {}
  private record Span(List<Match> matches, float width) {}
  /**
   * A glyph found at index in a run, used to map positions in the joined line text back to glyphs.
   */
  private record GlyphRef(Run run, int index) {}
}
