/*
 * Evaluates a small subset of spreadsheet formulas for the cells of one sheet section: arithmetic,
 * cell references, and SUM, AVERAGE, MIN, MAX and COUNT over cells and ranges. It uses the results
 * either to produce a cell's display text or to rewrite each formula cell's stored result. Both
 * entry points set a step budget in remaining and then call read. read memoizes each cell's Value
 * in cache, keyed by section path and address, and tracks the cells under evaluation in visiting
 * to detect cycles. read hands formula text to a recursive-descent Parser, whose methods call read
 * back for referenced cells. A CellError becomes the stored error value of the cell being read,
 * while Unsupported aborts the whole evaluation.
 */
package com.alnonia.office;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

final class LocalFormula {
	/**
	 * Group 1 is a quoted sheet name with doubled apostrophes, group 2 is a bare sheet name, group
	 * 3 holds the column letters and optional group 4 the row; a reference with no row means a
	 * whole column. The lookahead rejects a match that continues into a longer name or call, so
	 * "SUM(" and its prefixes do not match as columns.
	 */
	private static final Pattern REFERENCE = Pattern.compile(
		"(?:(?:'((?:[^']|'')+)'|([\\p{L}_][\\p{L}0-9_.]*))!)?(\\$?[A-Z]{1,3})(\\$?[1-9][0-9]{0,6})?(?![A-Z0-9_.$(])",
		Pattern.CASE_INSENSITIVE);
	private final OfficePackage book;
	private final OfficePackage.Section sheet;
	/**
	 * Results are never cleared, so every value computed stays for the lifetime of this object.
	 */
	private final Map<String, Value> cache = new HashMap<>();
	/**
	 * Holds the keys on the current evaluation chain; its size also caps reference nesting.
	 */
	private final Set<String> visiting = new HashSet<>();
	/**
	 * Step budget, decremented for each cell read and for each cell scanned in a large range; once
	 * it runs out, evaluation becomes Unsupported.
	 */
	private int remaining;

	LocalFormula(OfficePackage book, OfficePackage.Section sheet) {
		this.book = book;
		this.sheet = sheet;
	}

	String shown(String address, String formula) {
		if (!formula.startsWith("=")) {
			return formula;
		}
		try {
			remaining = 100_000;
			Value value = read(sheet, address);
			if (value.error != null) {
				return value.error;
			}
			if (value.number != null) {
				// Twelve significant digits, then trailing zeros are trimmed: 0.5 gives
				// "0.500000000000" and then "0.5", 3.0 ends as "3", and 1e20 ends as "1e+20".
				String number = String.format(Locale.ROOT, "%.12g", value.number);
				return number.replaceFirst("(\\.[0-9]*?[1-9])0+(?=$|[eE])", "$1").replaceFirst(
					"\\.0+(?=$|[eE])", "");
			}
			// Blank or non-numeric results show the formula text itself.
			return formula;
		}
		catch (Unsupported ignored) {
		}
		// Fall back to the stored result when the formula cannot be evaluated locally.
		Element cell = sheet.cells.get(address);
		Element result = cell == null ? null :
			OfficePackage.first(cell, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "v");
		// The stored result is used only while book.changed() is false and the stored text is
		// non-empty.
		return !book.changed() && result != null && !result.getTextContent().isEmpty() ?
			result.getTextContent() : formula;
	}

	/**
	 * Returns true when at least one cell's stored result or type was modified. The 250,000-step
	 * budget is shared by all cells, so once it runs out the remaining formula cells are skipped.
	 */
	boolean updateCachedResults() {
		boolean changed = false;
		remaining = 250_000;
		for (Map.Entry<String, Element> entry : sheet.cells.entrySet()) {
			Element cell = entry.getValue();
			if (OfficePackage.first(cell, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "f") == null ||
				remaining <= 0) {
				continue;
			}
			Value value;
			try {
				value = read(sheet, entry.getKey());
			}
			catch (Unsupported ignored) {
				continue;
			}
			// Cycles, text and blank results leave the stored result untouched.
			if (value.number == null && (value.error == null || "#CYCLE!".equals(value.error))) {
				continue;
			}
			String type = value.error == null ? "n" : "e";
			// Double.toString writes 42 as "42.0", which is why the old text goes through number
			// before being compared.
			String text = value.error == null ? Double.toString(value.number) : value.error;
			Element old = OfficePackage.first(cell, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "v");
			// Unchanged values are skipped, so the return value reports only real edits. A missing type
			// is "n", and a number stored as "42" is the same as 42.0.
			if (old != null && type.equals(cell.getAttribute("t").isEmpty() ? "n" : cell.getAttribute("t"))
				&& text.equals(value.error == null ? number(old.getTextContent()) : old.getTextContent())) {
				continue;
			}
			if (old == null) {
				old = OfficePackage.make(cell, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "v");
				// With no extLst child, insertBefore receives null and appends the new element at
				// the end, per DOM.
				cell.insertBefore(old,
					OfficePackage.first(cell, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "extLst"));
			}
			old.setTextContent(text);
			cell.setAttribute("t", type);
			changed = true;
		}
		return changed;
	}

	private Value read(OfficePackage.Section section, String address) {
		String key = section.path + "!" + address;
		// The budget and depth checks come before the cache lookup, so even cached hits consume
		// steps.
		if (--remaining < 0 || visiting.size() > 36) {
			throw new Unsupported();
		}
		Value cached = cache.get(key);
		if (cached != null) {
			return cached;
		}
		// A key already on the chain throws #CYCLE!, which the read of the referencing formula
		// cell catches and stores as that cell's value.
		if (!visiting.add(key)) {
			throw new CellError("#CYCLE!");
		}
		try {
			Element cell = section.cells.get(address);
			String value = book.cellValue(section, address);
			Element formula = cell == null ? null :
				OfficePackage.first(cell, "http://schemas.openxmlformats.org/spreadsheetml/2006/main", "f");
			String type = cell == null ? "" : cell.getAttribute("t");
			Value result;
			if (formula != null) {
				// Formulas with any other t attribute value are not evaluated here.
				if (!formula.getAttribute("t").isEmpty() && !"normal".equals(formula.getAttribute("t"))) {
					throw new Unsupported();
				}
				try {
					// The first character of the cell's value text is dropped before parsing.
					result = new Value(eval(section, value.substring(1)), false, null);
				}
				catch (CellError e) {
					result = new Value(null, false, e.code);
				}
			}
			else if ("e".equals(type)) {
				result = new Value(null, false, value);
			}
			else if (value.isEmpty()) {
				result = new Value(null, true, null);
			}
			else if ("n".equals(type) || "b".equals(type) || type.isEmpty()) {
				try {
					// Boolean cells become 1.0 for "TRUE" and 0.0 otherwise; unparseable numeric
					// text becomes a plain non-numeric value.
					result = new Value("b".equals(type) ? "TRUE".equals(value) ? 1.0 : 0.0 :
						Double.valueOf(value), false, null);
				}
				catch (NumberFormatException e) {
					result = new Value(null, false, null);
				}
			}
			else {
				result = new Value(null, false, null);
			}
			// Error results are cached as well; the finally block removes the key from the chain
			// even when an exception escapes.
			cache.put(key, result);
			return result;
		}
		finally {
			visiting.remove(key);
		}
	}

	private double eval(OfficePackage.Section context, String input) {
		// Input over 420 characters and trailing unparsed text are both Unsupported, and a
		// non-finite result becomes #NUM!.
		if (input.length() > 420) {
			throw new Unsupported();
		}
		Parser parser = new Parser(context, input);
		double result = parser.expr(0);
		parser.space();
		if (parser.i != parser.text.length()) {
			throw new Unsupported();
		}
		return finite(result);
	}

	/**
	 * Normalizes numeric text so "42" and "42.0" compare equal; non-numeric text is returned
	 * unchanged.
	 */
	private static String number(String text) {
		try {
			return Double.toString(Double.parseDouble(text));
		}
		catch (NumberFormatException e) {
			return text;
		}
	}

	private static double finite(double value) {
		if (!Double.isFinite(value)) {
			throw new CellError("#NUM!");
		}
		return value;
	}

	/**
	 * A number, a blank, an error, or none of these for text.
	 */
	private static final class Value {
		final Double number;
		final boolean blank;
		final String error;

		Value(Double number, boolean blank, String error) {
			this.number = number;
			this.blank = blank;
			this.error = error;
		}

		/**
		 * Blank counts as 0.0 and text raises #VALUE!.
		 */
		double scalar() {
			if (error != null) {
				throw new CellError(error);
			}
			if (number != null) {
				return number;
			}
			if (blank) {
				return 0.0;
			}
			throw new CellError("#VALUE!");
		}
	}

	/** Row 0 marks a whole-column reference. */
	private record Ref(OfficePackage.Section sheet, int column, int row) {
	}

	/**
	 * Precedence rises from expr (+, -) through mul (*, /) and power (^) to unary (signs, %) and
	 * then primary. All operators are left-associative, so 2^3^2 is 64. Signs bind tighter than ^,
	 * so -2^2 is 4.
	 */
	private final class Parser {
		final OfficePackage.Section context;
		final String text;
		int i;

		Parser(OfficePackage.Section context, String text) {
			this.context = context;
			this.text = text;
		}

		void space() {
			while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
				i++;
			}
		}

		boolean eat(char character) {
			space();
			if (i < text.length() && text.charAt(i) == character) {
				i++;
				return true;
			}
			return false;
		}

		double expr(int depth) {
			// Depth grows only through parentheses, signs and aggregate arguments.
			if (depth > 50) {
				throw new Unsupported();
			}
			double value = mul(depth);
			for (;;) {
				if (eat('+')) {
					value += mul(depth);
				}
				else if (eat('-')) {
					value -= mul(depth);
				}
				else {
					return value;
				}
			}
		}

		double mul(int depth) {
			double value = power(depth);
			for (;;) {
				if (eat('*')) {
					value *= power(depth);
				}
				else if (eat('/')) {
					double divisor = power(depth);
					if (divisor == 0) {
						throw new CellError("#DIV/0!");
					}
					value /= divisor;
				}
				else {
					return value;
				}
			}
		}

		double power(int depth) {
			double value = unary(depth);
			while (eat('^')) {
				value = Math.pow(value, unary(depth));
			}
			return value;
		}

		double unary(int depth) {
			if (depth > 50) {
				throw new Unsupported();
			}
			if (eat('+')) {
				return unary(depth + 1);
			}
			if (eat('-')) {
				return -unary(depth + 1);
			}
			double value = primary(depth);
			// Each percent sign divides by 100, so 50%% gives 0.005.
			while (eat('%')) {
				value /= 100;
			}
			return value;
		}

		String token() {
			space();
			int start = i;
			while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '$')) {
				i++;
			}
			return text.substring(start, i);
		}

		/**
		 * Returns null without moving i when nothing matches. A sheet label is matched
		 * case-insensitively against book.sections, and an unknown label raises #REF!. A
		 * whole-column reference is checked using row 1 and is returned with row 0.
		 */
		private Ref reference(OfficePackage.Section sheet) {
			space();
			Matcher matcher = REFERENCE.matcher(text).region(i, text.length());
			if (!matcher.lookingAt()) {
				return null;
			}
			String label = matcher.group(1) != null ? matcher.group(1).replace("''", "'") :
				matcher.group(2);
			if (label != null) {
				sheet = book.sections.stream().filter(section -> section.label.equalsIgnoreCase(label))
					.findFirst().orElse(null);
				if (sheet == null) {
					throw new CellError("#REF!");
				}
			}
			String letters = matcher.group(3).replace("$", "").toUpperCase(Locale.ROOT);
			String digits = matcher.group(4);
			int[] position;
			try {
				position = OfficePackage.position(letters + (digits == null ? "1" : digits.replace("$", "")));
			}
			catch (IllegalArgumentException ignored) {
				throw new Unsupported();
			}
			i = matcher.end();
			return new Ref(sheet, position[1], digits == null ? 0 : position[0]);
		}

		double primary(int depth) {
			if (eat('(')) {
				double value = expr(depth + 1);
				if (!eat(')')) {
					throw new Unsupported();
				}
				return value;
			}
			space();
			if (i >= text.length()) {
				throw new Unsupported();
			}
			char first = text.charAt(i);
			// Digits and dots, with an optional exponent; malformed text such as "1.2.3" fails
			// parsing and is Unsupported.
			if (Character.isDigit(first) || first == '.') {
				int start = i;
				while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
					i++;
				}
				if (i < text.length() && Character.toUpperCase(text.charAt(i)) == 'E') {
					if (++i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
						i++;
					}
					while (i < text.length() && Character.isDigit(text.charAt(i))) {
						i++;
					}
				}
				try {
					return Double.parseDouble(text.substring(start, i));
				}
				catch (NumberFormatException e) {
					throw new Unsupported();
				}
			}
			int mark = i;
			Ref ref = reference(context);
			// A lone whole-column reference falls through to name parsing and ends Unsupported.
			if (ref != null && ref.row > 0) {
				return read(ref.sheet, OfficePackage.address(ref.row, ref.column)).scalar();
			}
			i = mark;
			String name = token().toUpperCase(Locale.ROOT);
			// Any name other than these five is Unsupported.
			if (eat('(') && Arrays.asList("SUM", "AVERAGE", "MIN", "MAX", "COUNT").contains(name)) {
				Aggregate aggregate = new Aggregate(name);
				if (!eat(')')) {
					do {
						int start = i;
						ref = reference(context);
						if (ref != null && eat(':')) {
							// The right end of the range is resolved against the left end's sheet.
							aggregate.range(ref, reference(ref.sheet));
						}
						else {
							space();
							// A bare reference followed by a separator or ")" is read as a cell,
							// which skips text and booleans. Anything else is reparsed as an
							// expression, so A1+1 is counted as a number.
							if (ref != null && ref.row > 0 && i < text.length() && ",;)".indexOf(text.charAt(i)) >= 0) {
								aggregate.cell(ref.sheet, OfficePackage.address(ref.row, ref.column));
							}
							else {
								i = start;
								aggregate.number(expr(depth + 1));
							}
						}
					} while (eat(',') || eat(';'));
					if (!eat(')')) {
						throw new Unsupported();
					}
				}
				return aggregate.result();
			}
			throw new Unsupported();
		}

		private final class Aggregate {
			final String function;
			int count;
			double sum;
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;

			Aggregate(String function) {
				this.function = function;
			}

			void number(double value) {
				count++;
				sum += value;
				min = Math.min(min, value);
				max = Math.max(max, value);
			}

			/**
			 * COUNT ignores error cells while other functions raise the error; booleans, blanks
			 * and text are not counted.
			 */
			void cell(OfficePackage.Section target, String address) {
				Value value = read(target, address);
				if (value.error != null && !"COUNT".equals(function)) {
					throw new CellError(value.error);
				}
				Element cell = target.cells.get(address);
				if (value.number != null && (cell == null || !"b".equals(cell.getAttribute("t")))) {
					number(value.number);
				}
			}

			void range(Ref left, Ref right) {
				// Both ends must lie on the same sheet and must both be cells or both whole
				// columns.
				if (right == null || left.sheet != right.sheet || (left.row == 0) != (right.row == 0)) {
					throw new Unsupported();
				}
				int startColumn = Math.min(left.column, right.column);
				int endColumn = Math.max(left.column, right.column);
				int startRow = left.row == 0 ? 1 : Math.min(left.row, right.row);
				int endRow = left.row == 0 ? SheetRows.ROW_LIMIT : Math.max(left.row, right.row);
				// Up to 10,000 cells, every address is read; A1:B5000 is exactly 10,000. A whole
				// column, spanning SheetRows.ROW_LIMIT rows, takes the sparse path below.
				if ((long)(endColumn - startColumn + 1) * (endRow - startRow + 1) <= 10_000) {
					for (int row = startRow; row <= endRow; row++) {
						for (int column = startColumn; column <= endColumn; column++) {
							cell(left.sheet, OfficePackage.address(row, column));
						}
					}
				}
				else {
					// Large ranges only visit the cells that actually exist.
					for (String address : left.sheet.cells.keySet()) {
						// Every existing cell scanned costs one step, including cells outside the
						// range.
						if (--remaining < 0) {
							throw new Unsupported();
						}
						int[] point = OfficePackage.position(address);
						if (point[0] >= startRow && point[0] <= endRow && point[1] >= startColumn &&
							point[1] <= endColumn) {
							cell(left.sheet, address);
						}
					}
				}
			}

			/**
			 * An empty MIN or MAX gives 0 and an empty AVERAGE gives #DIV/0!; SUM is the default.
			 */
			double result() {
				switch (function) {
					case "AVERAGE":
						if (count == 0) {
							throw new CellError("#DIV/0!");
						}
						return sum / count;
					case "MIN":
						return count == 0 ? 0 : min;
					case "MAX":
						return count == 0 ? 0 : max;
					case "COUNT":
						return count;
					default:
						return sum;
				}
			}
		}
	}

	/**
	 * A spreadsheet error code, which becomes the cell's value. Unsupported instead aborts the
	 * evaluation.
	 */
	private static final class CellError extends RuntimeException {
		final String code;

		CellError(String code) {
			this.code = code;
		}
	}

	private static final class Unsupported extends RuntimeException {
	}
}
