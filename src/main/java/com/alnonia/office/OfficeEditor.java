/*
 * Builds and rebuilds the editing screen for one opened office package. The layout depends on
 * book.kind: WORD gets a paged list of paragraphs, EXCEL gets a scrollable cell grid with a
 * formula bar, and PPT gets a slide canvas with thumbnails. Most actions change the document
 * through OfficePackage, OfficeStyles, OfficeLayouts or SheetInsert and then call redraw. redraw
 * drops every child view and rebuilds them from part, page, activeTab and the selection fields.
 * Text typed into the spreadsheet formula bar stays in the EditText until commitFormulaInput
 * writes it to the cell. redraw and each selection or section change call that method first and
 * stop if the cell write is rejected. Dialog helpers (choose, textDialog, drop) collect input and
 * return it later through the small callback interfaces.
 */
package com.alnonia.office;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * One instance edits one opened file. Its view-only state, such as filters, zoom and selection,
 * lives in the fields below and survives each rebuild, because redraw replaces only the child
 * views and not this object.
 */
final class OfficeEditor extends LinearLayout {
    /**
     * Number of section blocks shown per word-processing page. The first block of a page is
     * page*BLOCKS, so 45 blocks give pages 0, 1 and 2 showing blocks 0–19, 20–39 and 40–44.
     */
    private static final int BLOCKS = 20;
    /**
     * Hex colors used by the text format dialogs. Entry i here matches entry i+1 of colorNames(),
     * whose entry 0 means unchanged. Both arrays must keep the same order, and colorNames must
     * stay exactly one entry longer.
     */
    private static final String[] COLORS = {"000000","2255EE","BA173D","167249","FFFFFF"};
    /**
     * Receives the zero-based index of the item the user picked in choose, or the run index picked
     * in withRun.
     */
    private interface Choice { void take(int index); }
    /**
     * Receives the raw text from textDialog; it runs only when the positive button is pressed,
     * never on cancel.
     */
    private interface Input { void enter(String value); }
    /**
     * Action run on one block after withWord has checked the selection, or after chooseSlideBlock
     * has resolved a single block.
     */
    private interface WordBlock { void apply(OfficePackage.Block block); }
    /**
     * Receives a slide block together with the index of the run chosen inside block.nodes.
     */
    private interface SlideRun { void edit(OfficePackage.Block block, int run); }

    /**
     * View-only row filter. column is a 1-based column number and query is stored trimmed, in the
     * case it was typed. Matching lowercases both sides and tests for a substring, and row 1 is
     * always kept visible.
     */
    private final record SheetFilter(int column, String query) {}

    private final MainActivity activity;
    private final OfficePackage book;
    private final String name;
    private final EditorChrome chrome;
    /**
     * part indexes book.sections (the current sheet, slide or document section). page is the
     * word-processing block page; switchSection resets it to 0, and the nav arrows step it.
     */
    private int part, page;
    /**
     * Index into tabNames(). 0 is File, so the bottom tool strips shift it by one (word) or map it
     * through an id table (sheet).
     */
    private int activeTab = 1;
    /**
     * -1 means no paragraph is selected. withWord also rejects an index past the block list and
     * blocks without text nodes.
     */
    private int wordSelection = -1;
    /**
     * Percent scale for the word-processing page width and text sizes, kept between 70 and 155 by
     * scale().
     */
    private int zoom = 100;
    private boolean gridLines = true, thumbs = true, showFormulas = false;
    /**
     * Snapshot of the sheet and cell the formula bar was loaded for, and the value it held then.
     * commitFormulaInput writes nothing while the text still equals originalInput. It writes to
     * formulaSheet/formulaAddress rather than the current selection, so text lands in the cell it
     * was typed for.
     */
    private OfficePackage.Section formulaSheet; private String formulaAddress, originalInput;
    /**
     * DOM element of the shape picked on the slide canvas, or null. switchSection and slideDelete
     * clear it.
     */
    private Element slideSelection;
    /**
     * ribbonHidden is used only by the slide layout. wordEditing and sheetEditing switch between
     * edit and read modes, while wordTools and sheetTools show the ribbon above the bottom bar.
     * Spreadsheets open in edit mode.
     */
    private boolean ribbonHidden, wordEditing, wordTools, sheetEditing = true, sheetTools;
    private boolean rowHeaders = true;
    /**
     * Filters and frozen rows per sheet are held only in these collections. Nothing shown writes
     * them into the book, so they last as long as this view.
     */
    private final Map<OfficePackage.Section, SheetFilter> sheetFilters = new HashMap<>();
    private final Set<OfficePackage.Section> frozenFirstRow = new HashSet<>();
    /**
     * Grid built by the latest sheet() call. Each redraw replaces it, so code that runs after a
     * redraw talks to the new grid.
     */
    private SheetGrid sheetViewport;
    private TextView sheetAddress;
    /**
     * Scroll offsets and zoom reported by the grid's position callback, so a rebuilt grid opens at
     * the same place. selectedCell is an A1-style address and is also the anchor of a block range.
     */
    private double gridX, gridY; private float excelZoom = 100f; private String selectedCell = "A1";
    private EditText sheetFormula;
    /**
     * range is the block selection stretching from selectedCell to rangeEnd. Both are null when no
     * block exists.
     */
    private CellRange range; private SheetGrid.Cell rangeEnd;
    /**
     * pickRangeEnd stays true while the user still has to choose the end cell. The three views are
     * the range bar widgets, which rangeTools recreates on each spreadsheet draw.
     */
    private boolean pickRangeEnd; private TextView rangeStatus; private View copyBlock, cancelBlock;

    /**
     * Picks an accent color from book.kind for the chrome, then draws at once. startPart must be a
     * valid index into book.sections, or drawUi fails on its first get.
     */
    OfficeEditor(MainActivity activity, OfficePackage book, String name, int startPart,
            int startPage) {
        super(activity);
        this.activity = activity;
        this.book = book;
        this.name = name;
        this.part = startPart;
        this.page = startPage;
        chrome = new EditorChrome(activity, book.kind == OfficePackage.Kind.WORD ? 0xff2059a5
                : book.kind == OfficePackage.Kind.EXCEL ? 0xff177146 : 0xffa6341c);
        setOrientation(VERTICAL);
        drawUi();
    }

    /**
     * Tab captions for each kind. Index 0 is "File" in all three lists, and that is why several
     * ribbons treat tab 0 as the document menu. The switch has no default, so a new Kind needs its
     * own case here.
     */
    private String[] tabNames() {
        return switch (book.kind) {
            case WORD -> new String[] {"File", UiLanguage.tr("Beranda"), UiLanguage.tr("Sisipkan"),
                    UiLanguage.tr("Gambar"), UiLanguage.tr("Desain"), UiLanguage.tr("Tata Letak"),
                    UiLanguage.tr("Referensi"), UiLanguage.tr("Surat"), UiLanguage.tr("Tinjau"), UiLanguage.tr("Tampilan")};
            case EXCEL -> new String[] {"File", UiLanguage.tr("Beranda"), UiLanguage.tr("Sisipkan"), UiLanguage.tr("Tata Letak"),
                    UiLanguage.tr("Rumus"), "Data", UiLanguage.tr("Tinjau"), UiLanguage.tr("Tampilan")};
            case PPT -> new String[] {"File", UiLanguage.tr("Beranda"), UiLanguage.tr("Sisipkan"), UiLanguage.tr("Desain"),
                    UiLanguage.tr("Transisi"), UiLanguage.tr("Animasi"), UiLanguage.tr("Peragaan"),
                    UiLanguage.tr("Tinjau"), UiLanguage.tr("Tampilan")};
        };
    }

    /**
     * Clears all children and adds them again from top to bottom; the order of the calls below is
     * the order on screen.
     */
    private void drawUi() {
        removeAllViews();
        OfficePackage.Section section = book.sections.get(part);
        if (book.kind == OfficePackage.Kind.EXCEL) {
            // The formula bar references are nulled first because formulaBar runs only in edit
            // mode. In read mode they stay null, so commitFormulaInput, syncSheetFormula and
            // updateRangeTools skip them instead of touching a detached EditText.
            sheetAddress = null; sheetFormula = null; spreadsheetTop(section); if (sheetEditing) formulaBar(section); rangeTools(section);
            sheet(section); sheetTabs(); spreadsheetTools(section); return;
        }
        if (book.kind == OfficePackage.Kind.WORD) {
            // The word layout uses its own top bar and bottom tool strip instead of the shared
            // chrome bar.
            wordTop(section); paragraphs(section); wordTools(section); return;
        }
        // Only PPT reaches this point; it uses the shared chrome bar, a collapsible tab strip and
        // ribbon() above the slide workspace.
        chrome.bar(this, name, book.kind.label, activity::onBackPressed, UiLanguage.tr("Simpan"), () -> activity.saveOffice(book, name),
                () -> activity.shareOffice(book, name));
        // Choosing a tab also reopens a hidden ribbon; the collapse callback only flips
        // ribbonHidden.
        chrome.tabs(this, tabNames(), activeTab,
                tab -> { activeTab = tab; ribbonHidden = false; redraw(); },
                () -> { ribbonHidden = !ribbonHidden; redraw(); }, ribbonHidden);
        if (!ribbonHidden) chrome.groups(this, ribbon(section));
        slides(section);
    }

    /**
     * Word top bar: a back button, a title that takes the spare width and is cut with an ellipsis,
     * then find, share and an overflow menu.
     */
    private void wordTop(OfficePackage.Section section) {
        LinearLayout bar = activity.row();
        bar.setBackgroundColor(0xfff5f8ff);
        bar.setPadding(activity.d(4), activity.d(4), activity.d(4), activity.d(3));
        bar.addView(chrome.button("‹", false, activity::onBackPressed));
        TextView title = activity.label(name, 15, 0xff0b1b37, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(activity.d(7), 0, activity.d(4), 0);
        bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(chrome.button(UiLanguage.tr("Cari"), false, () -> findText(section)));
        bar.addView(chrome.button(UiLanguage.tr("Bagikan"), false, () -> activity.shareOffice(book, name)));
        bar.addView(chrome.button("⋯", false, () -> choose(book.kind.label, new String[]{
                UiLanguage.tr("Simpan salinan"), UiLanguage.tr("Cetak"), UiLanguage.tr("Hitung kata"), UiLanguage.tr("Cari dan ganti")}, option -> {
            // Menu indexes follow the option array: 0 saves, 1 prints after requireAccess, 2
            // counts words, and anything else (3) opens document-wide replace.
            if (option == 0) activity.saveOffice(book, name);
            else if (option == 1) activity.requireAccess(() -> printWord(section));
            else if (option == 2) wordCount(section);
            else replaceDialog(section, true);
        })));
        addView(bar);
    }

    /**
     * With tools open, the tab strip repeats tabNames() without File. Shown tab i therefore means
     * activeTab i+1, and the selected index passed is activeTab-1.
     */
    private void wordTools(OfficePackage.Section section) {
        if (wordTools) {
            String[] names = Arrays.copyOfRange(tabNames(), 1, tabNames().length);
            chrome.tabs(this, names, activeTab - 1, tab -> { activeTab = tab + 1; redraw(); },
                    () -> { wordTools = false; redraw(); }, false);
            chrome.groups(this, wordRibbon(section));
        }
        LinearLayout bar = activity.row(); bar.setBackgroundColor(0xffeef3ff);
        bar.setPadding(activity.d(4), activity.d(4), activity.d(4), activity.d(5));
        // Opening or closing the tools also turns edit mode on, so ribbon actions that need
        // editing are reachable.
        activity.weighted(bar, chrome.button(UiLanguage.tr(wordTools ? "Tutup alat" : "Alat"), wordTools, () -> { wordEditing = true; wordTools = !wordTools; redraw(); }));
        // In read mode the first press enters edit mode with tools shown. Once editing, the press
        // edits one run of the selected paragraph via withWord and withRun.
        activity.weighted(bar, chrome.button(wordEditing ? UiLanguage.tr("Edit teks") : "Edit", false,
                () -> { if (!wordEditing) { wordEditing = true; wordTools = true; redraw(); } else withWord(section, block -> withRun(block, run -> editRun(section, block, run))); }));
        // In read mode this button gets a null action, since there is nothing to switch off.
        activity.weighted(bar, chrome.button(UiLanguage.tr("Baca"), false, wordEditing ? () -> { wordEditing = false; wordTools = false; redraw(); } : null));
        activity.weighted(bar, chrome.button(UiLanguage.tr("Simpan"), false, () -> activity.saveOffice(book, name)));
        addView(bar);
    }

    /**
     * Shared find-and-replace dialog. document chooses between replaceWordText and
     * replaceSheetText, and the book method does the matching and counting.
     */
    private void replaceDialog(OfficePackage.Section section, boolean document) {
        LinearLayout form = activity.col(); form.setPadding(activity.d(20), 0, activity.d(20), 0);
        EditText find = new EditText(activity); EditText replacement = new EditText(activity);
        find.setSingleLine(true); find.setHint(UiLanguage.tr("Teks yang dicari (huruf besar/kecil dibedakan)"));
        replacement.setSingleLine(true); replacement.setHint(UiLanguage.tr("Teks pengganti (boleh kosong)"));
        form.addView(find); form.addView(replacement);
        new android.app.AlertDialog.Builder(activity)
                .setTitle(UiLanguage.tr("Cari dan ganti ") + (document ? book.kind.label : UiLanguage.tr("di sheet ini"))).setView(form)
                .setNegativeButton(UiLanguage.tr("Batal"), null).setPositiveButton(UiLanguage.tr("Ganti semua"), (dialog, button) -> {
                    String query = find.getText().toString();
                    String value = replacement.getText().toString();
                    // An empty search text, or a replacement equal to it, is refused before the
                    // book is touched. Such a replace could not change anything.
                    if (query.isEmpty() || query.equals(value)) {
                        activity.message(UiLanguage.tr("Cari dan ganti"), UiLanguage.tr("Masukkan dua teks yang berbeda.")); return;
                    }
                    // changed is the count returned by the book; here it only chooses the message
                    // and whether to enter edit mode.
                    int changed = document ? book.replaceWordText(section, query, value)
                            : book.replaceSheetText(section, query, value);
                    // A word replace that changed something switches to edit mode so the edited
                    // paragraphs can be worked on right away.
                    if (document && changed > 0) wordEditing = true;
                    redraw();
                    activity.message(UiLanguage.tr("Cari dan ganti"), changed == 0
                            ? UiLanguage.tr("Tidak ada teks yang cocok dan bisa diganti.")
                            : changed + (document ? UiLanguage.tr(" kemunculan diganti.") : UiLanguage.tr(" sel teks diubah. Rumus tidak diubah.")));
                }).show();
    }

    /**
     * Spreadsheet top bar. The title column also shows the current sheet label, and tapping it
     * opens the sheet picker.
     */
    private void spreadsheetTop(OfficePackage.Section section) {
        LinearLayout bar = activity.row(); bar.setBackgroundColor(0xfff6faf8);
        bar.setPadding(activity.d(4), activity.d(4), activity.d(4), activity.d(3));
        bar.addView(chrome.button("‹", false, activity::onBackPressed));
        LinearLayout workbook = activity.col();
        workbook.setPadding(activity.d(7), 0, activity.d(4), 0);
        TextView title = activity.label(name, 15, 0xff0b1b37, true);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); workbook.addView(title);
        workbook.addView(activity.label(section.label + " ▾", 11, chrome.accent, true));
        workbook.setOnClickListener(view -> selectPart());
        bar.addView(workbook, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(chrome.button(UiLanguage.tr("Cari"), false, () -> sheetFind(section)));
        bar.addView(chrome.button(UiLanguage.tr("Bagikan"), false, () -> activity.shareOffice(book, name)));
        // Overflow options map by index: 2 opens the range address dialog, 4 jumps to a cell, 5
        // replaces within this sheet, and the last (6) toggles read/edit mode.
        bar.addView(chrome.button("⋯", false, () -> choose(book.kind.label, new String[]{
                UiLanguage.tr("Simpan salinan"), UiLanguage.tr("Cetak"), UiLanguage.tr("Blok rentang"), UiLanguage.tr("Pilih sheet"),
                UiLanguage.tr("Ke alamat sel"), UiLanguage.tr("Cari dan ganti"), UiLanguage.tr(sheetEditing ? "Mode baca" : "Mode edit")}, option -> {
            if (option == 0) activity.saveOffice(book, name);
            else if (option == 1) activity.requireAccess(() -> printSheet(section));
            else if (option == 2) chooseRange(section); else if (option == 3) selectPart();
            else if (option == 4) excelGo(section); else if (option == 5) replaceDialog(section, false);
            else toggleSheetMode();
        })));
        addView(bar);
    }

    /**
     * Bar above the grid for block selection. The first button either reopens the address dialog
     * while an end cell is being picked, or starts a one-cell range at selectedCell.
     */
    private void rangeTools(OfficePackage.Section section) {
        LinearLayout bar = activity.row();
        bar.setPadding(activity.d(4), 0, activity.d(4), 0);
        bar.addView(chrome.button(UiLanguage.tr("Blok"), false, () -> {
            // Without a redraw the grid does not repaint, so the new range is only drawn after
            // invalidate.
            if (pickRangeEnd) chooseRange(section);
            else { int[] start = OfficePackage.position(selectedCell); beginRange(new SheetGrid.Cell(start[0], start[1])); if (sheetViewport != null) sheetViewport.invalidate(); }
        }));
        rangeStatus = activity.label("", 12, chrome.accent, true);
        rangeStatus.setPadding(activity.d(7), 0, activity.d(4), 0); rangeStatus.setSingleLine(true); rangeStatus.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(rangeStatus, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        copyBlock = chrome.button(UiLanguage.tr("Salin"), false, () -> copyRange(section));
        // Cancel clears all three range fields and redraws. The formula bar keeps the anchor cell
        // because selectedCell is left as it is.
        cancelBlock = chrome.button(UiLanguage.tr("Batal"), false, () -> { range = null; rangeEnd = null; pickRangeEnd = false; redraw(); });
        bar.addView(copyBlock); bar.addView(cancelBlock); addView(bar); updateRangeTools();
    }

    /**
     * Updates the range bar in place, without a full redraw. It returns early until rangeTools has
     * created the widgets.
     */
    private void updateRangeTools() {
        if (rangeStatus == null) return;
        // Shows a hint when there is no range. While picking, it shows a hint plus the address,
        // with the address left out for a single cell. A finished range shows only its address.
        rangeStatus.setText(range == null ? UiLanguage.tr("Tekan lama sel untuk blok")
                : pickRangeEnd ? UiLanguage.tr("Tarik atau ketuk sel akhir") + (range.size() == 1 ? "" : " · " + range.address()) : range.address());
        // Copy appears only for a finished range, while Cancel appears as soon as any range
        // exists.
        copyBlock.setVisibility(range != null && !pickRangeEnd ? View.VISIBLE : View.GONE);
        cancelBlock.setVisibility(range == null ? View.GONE : View.VISIBLE);
        // The address button of the formula bar shows the block address when a block exists, else
        // the selected cell.
        if (sheetAddress != null) sheetAddress.setText((range == null ? selectedCell : range.address()) + " ▾");
    }

    /**
     * Commits pending formula text first, since the formula bar is reloaded below. Long-pressing
     * C4 gives range C4:C4 with rangeEnd C4 and pickRangeEnd true, and the bar then shows C4's
     * stored value.
     */
    private void beginRange(SheetGrid.Cell cell) {
        if (!commitFormulaInput()) return;
        selectedCell = cell.address(); rangeEnd = cell; range = CellRange.between(selectedCell, selectedCell);
        pickRangeEnd = true; syncSheetFormula(book.sections.get(part)); updateRangeTools();
    }

    /**
     * Each call rebuilds the range from the fixed anchor selectedCell to the new cell, so dragging
     * back and forth always yields the rectangle between the two. It does nothing when no range
     * was begun.
     */
    private void extendRange(SheetGrid.Cell cell, boolean finish) {
        if (range == null) return;
        rangeEnd = cell; range = CellRange.between(selectedCell, cell.address());
        // Only finish clears pickRangeEnd; updateRangeTools runs in both cases so the status line
        // follows the drag.
        if (finish) pickRangeEnd = false; updateRangeTools();
    }

    /**
     * Pending formula text is committed before the dialog opens, because the accepted range moves
     * selectedCell.
     */
    private void chooseRange(OfficePackage.Section section) {
        if (!commitFormulaInput()) return;
        textDialog(UiLanguage.tr("Alamat blok (contoh A1:D8)"), range == null ? selectedCell + ":" + selectedCell : range.address(), true, value -> {
            try {
                // The split keeps trailing empty parts (limit -1). "A1:" therefore gives two parts
                // and is left to CellRange.between, while "A1" or "A1:B2:C3" throws here.
                String[] parts = value.toUpperCase(Locale.ROOT).trim().split(":", -1);
                if (parts.length != 2) throw new IllegalArgumentException();
                range = CellRange.between(parts[0].strip(), parts[1].strip()); pickRangeEnd = false;
                // A typed range sets the anchor to its top-left cell and the end to its
                // bottom-right. Later taps and drags then grow it from the top-left.
                rangeEnd = new SheetGrid.Cell(range.bottom(), range.right());
                selectedCell = OfficePackage.address(range.top(), range.left());
                SheetFilter filter = sheetFilters.get(section);
                // If a view filter would hide the range's top row, the filter is dropped and the
                // grid rebuilt so the block can be seen. A top row of 1 never triggers this
                // because the filter always keeps row 1.
                if (filter != null && range.top() != 1 && !book.cellValue(section,
                        OfficePackage.address(range.top(), filter.column())).toLowerCase(Locale.ROOT)
                        .contains(filter.query().toLowerCase(Locale.ROOT))) {
                    sheetFilters.remove(section); redraw(); Toast.makeText(activity, UiLanguage.tr("Filter dilepas agar blok terlihat."), Toast.LENGTH_SHORT).show();
                } else { syncSheetFormula(section); updateRangeTools(); }
                // Scrolls the grid to the range's top-left. Through sheetViewport this targets the
                // grid built by the redraw above, if one ran.
                if (sheetViewport != null) { sheetViewport.go(range.top(), range.left()); sheetViewport.invalidate(); }
            } catch (IllegalArgumentException ignored) { activity.message(UiLanguage.tr("Blok rentang"), UiLanguage.tr("Masukkan alamat seperti A1:D8.")); }
        });
    }

    /**
     * Copies the block as text: cells separated by tabs and rows by newlines, each cell using its
     * displayed value from LocalFormula.shown.
     */
    private void copyRange(OfficePackage.Section section) {
        if (range == null) return;
        // Blocks of more than 10,000 cells are refused before any work is done.
        if (range.size() > 10_000) { activity.message(UiLanguage.tr("Blok terlalu besar"), UiLanguage.tr("Salin maksimal 10.000 sel sekali jalan.")); return; }
        LocalFormula formulas = new LocalFormula(book, section); StringBuilder clip = new StringBuilder(); char quote = '"';
        for (int row = range.top(); row <= range.bottom(); row++) { if (row > range.top()) clip.append('\n');
            for (int column = range.left(); column <= range.right(); column++) { if (column > range.left()) clip.append('\t');
                String address = OfficePackage.address(row, column); String shown = formulas.shown(address, book.cellValue(section, address));
                // Cells without a tab, newline, CR or double quote are copied as they are. Others
                // are wrapped in quotes with inner quotes doubled, so a"b becomes "a""b".
                if (shown.indexOf('\t') < 0 && shown.indexOf('\n') < 0 && shown.indexOf('\r') < 0 && shown.indexOf(quote) < 0) clip.append(shown);
                else clip.append(quote).append(shown.replace(String.valueOf(quote), "" + quote + quote)).append(quote);
                // Once the text passes 1,000,000 characters the copy stops and the clipboard is
                // left unchanged.
                if (clip.length() > 1_000_000) { activity.message(UiLanguage.tr("Blok terlalu besar"), UiLanguage.tr("Pilih rentang yang lebih kecil.")); return; }
            }
        }
        copy(clip.toString());
    }

    /**
     * Builds a simple HTML page: one p per block, aligned from the paragraph's w:jc, with each
     * run's text escaped and wrapped in b, i or u tags by its run properties.
     */
    private void printWord(OfficePackage.Section section) {
        StringBuilder body = new StringBuilder();
        for (OfficePackage.Block block : section.blocks) {
            // A block without text nodes has no paragraph. The null-tolerant wChild/wVal chain
            // then gives an empty alignment, which falls to left.
            Element paragraph = block.nodes.isEmpty() ? null : OfficePackage.nearest(block.nodes.get(0),
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p");
            String align = wVal(wChild(wChild(paragraph, "pPr"), "jc"));
            body.append("<p style='text-align:").append(switch (align) { case "center" -> "center";
                case "right" -> "right"; case "both" -> "justify"; default -> "left"; }).append("'>");
            for (Element node : block.nodes) {
                // The text node's parent is the run element, whose rPr child holds the run's
                // formatting.
                Element props = wChild((Element) node.getParentNode(), "rPr");
                String text = OfficePrint.escape(node.getTextContent());
                if (printFlag(props, "b")) text = "<b>" + text + "</b>";
                if (printFlag(props, "i")) text = "<i>" + text + "</i>";
                if (printFlag(props, "u")) text = "<u>" + text + "</u>";
                body.append(text);
            }
            body.append("</p>");
            // The size is checked after each paragraph. Once past 2,000,000 characters no preview
            // is shown.
            if (body.length() > 2_000_000) { activity.message(UiLanguage.tr("Cetak"), UiLanguage.tr("Dokumen ini terlalu besar untuk pratinjau cetak Word.")); return; }
        }
        OfficePrint.html(activity, name, body.toString());
    }

    /**
     * A property element counts as on unless its w:val is 0, false, off or none. A missing val
     * attribute reads as an empty string, so a bare element counts as on.
     */
    private boolean printFlag(Element props, String tag) {
        Element flag = wChild(props, tag);
        return flag != null && !java.util.List.of("0", "false", "off", "none").contains(wVal(flag));
    }

    /**
     * Prints the block if one exists, otherwise the bounding box of non-empty cells. Values in B3
     * and E10 give rows 3–10 and columns B–E.
     */
    private void printSheet(OfficePackage.Section section) {
        CellRange printRange = range;
        if (printRange == null) {
            // The minimums start at the sheet limits and the maximums at 1. If no cell has a
            // value, first stays above last and the sheet is reported as empty.
            int first = SheetRows.ROW_LIMIT, left = SheetRows.COLUMN_LIMIT, last = 1, right = 1;
            for (String address : section.cells.keySet()) {
                if (book.cellValue(section, address).isEmpty()) continue; int[] slot = OfficePackage.position(address);
                first = Math.min(first, slot[0]); left = Math.min(left, slot[1]); last = Math.max(last, slot[0]); right = Math.max(right, slot[1]);
            }
            if (first > last || left > right) { activity.message(UiLanguage.tr("Cetak"), UiLanguage.tr("Sheet ini belum berisi data.")); return; }
            printRange = new CellRange(first, left, last, right);
        }
        // right-left > 23 means more than 24 columns; for example left 1 and right 25 fails.
        if (printRange.size() > 10_000 || printRange.right() - printRange.left() > 23) {
            activity.message(UiLanguage.tr("Cetak"), UiLanguage.tr("Blok maksimal 10.000 sel dan 24 kolom untuk sekali cetak.")); return;
        }
        StringBuilder html = new StringBuilder("<h2>").append(OfficePrint.escape(section.label)).append("</h2><table><thead><tr><th></th>");
        // The column letters are taken from the row-1 address with its "1" removed, so column 28
        // gives AB1 and then AB.
        for (int column = printRange.left(); column <= printRange.right(); column++) html.append("<th>").append(OfficePackage.address(1, column).replace("1", "")).append("</th>");
        html.append("</tr></thead><tbody>"); LocalFormula formulas = new LocalFormula(book, section);
        for (int row = printRange.top(); row <= printRange.bottom(); row++) {
            html.append("<tr><th>").append(row).append("</th>");
            for (int column = printRange.left(); column <= printRange.right(); column++) {
                String address = OfficePackage.address(row, column); OfficeStyles.CellLook look = OfficeStyles.cellLook(book, section, address);
                // Colors enter the style attribute only when they are exactly six hex digits, and
                // alignment only from a fixed list. Any other value from the cell look is left out
                // of the HTML.
                html.append("<td style='"); if (look != null) { if (look.fill != null && look.fill.matches("[A-Fa-f0-9]{6}")) html.append("background:#").append(look.fill).append(';');
                if (look.textColor != null && look.textColor.matches("[A-Fa-f0-9]{6}")) html.append("color:#").append(look.textColor).append(';');
                if (java.util.List.of("center", "right", "left").contains(look.align)) html.append("text-align:").append(look.align).append(';');
                if (look.bold) html.append("font-weight:bold;"); if (look.italic) html.append("font-style:italic;"); if (look.underline) html.append("text-decoration:underline;"); }
                html.append("'>").append(OfficePrint.escape(formulas.shown(address, book.cellValue(section, address)))).append("</td>");
            }
            html.append("</tr>"); if (html.length() > 2_000_000) { activity.message(UiLanguage.tr("Cetak"), UiLanguage.tr("Pilih rentang yang lebih kecil untuk pratinjau cetak.")); return; }
        }
        OfficePrint.html(activity, name + " · " + printRange.address(), html.append("</tbody></table>").toString());
    }

    /**
     * The sheet tool tabs use their own order. ids maps each shown position to the activeTab value
     * that excelRibbon switches on; the third tab, for example, is id 7 and reaches excelRibbon's
     * default branch.
     */
    private void spreadsheetTools(OfficePackage.Section section) {
        if (sheetTools) {
            String[] names = new String[]{UiLanguage.tr("Beranda"), UiLanguage.tr("Sisipkan"), UiLanguage.tr("Tampilan"), UiLanguage.tr("Tinjau"), "Data", UiLanguage.tr("Rumus"), UiLanguage.tr("Tata Letak")};
            int[] ids = new int[]{1,2,7,6,5,4,3};
            // When activeTab is not in ids (for example 0, File), the first tab is shown as
            // selected while excelRibbon still gets 0 and builds its default group.
            int selected = 0; for (int i = 0; i < ids.length; i++) if (ids[i] == activeTab) selected = i;
            chrome.tabs(this, names, selected, tab -> { activeTab = ids[tab]; redraw(); }, () -> { sheetTools = false; redraw(); }, false);
            chrome.groups(this, excelRibbon(section));
        }
        LinearLayout bar = activity.row(); bar.setBackgroundColor(0xffeef5f1);
        bar.setPadding(activity.d(4), activity.d(4), activity.d(4), activity.d(5));
        // Opening or closing tools forces edit mode on.
        activity.weighted(bar, chrome.button(UiLanguage.tr(sheetTools ? "Tutup alat" : "Alat"), sheetTools, () -> { sheetEditing = true; sheetTools = !sheetTools; redraw(); }));
        // In read mode the button only switches to edit mode. In edit mode it opens the editor for
        // selectedCell.
        activity.weighted(bar, chrome.button(sheetEditing ? UiLanguage.tr("Edit sel") : "Edit", false,
                () -> { if (!sheetEditing) toggleSheetMode(); else editCell(section, selectedCell); }));
        activity.weighted(bar, chrome.button(UiLanguage.tr(sheetEditing ? "Baca" : "Mode baca"), false, sheetEditing ? this::toggleSheetMode : null));
        activity.weighted(bar, chrome.button(UiLanguage.tr("Simpan"), false, () -> activity.saveOffice(book, name)));
        addView(bar);
    }

    /**
     * Leaving edit mode also hides the tools. The redraw then leaves out the formula bar, and the
     * commit inside redraw saves any text typed before the switch.
     */
    private void toggleSheetMode() {
        sheetEditing = !sheetEditing;
        if (!sheetEditing) sheetTools = false;
        redraw();
    }

    /**
     * Search is case-insensitive and looks only at addresses present in section.cells, comparing
     * the text cellValue returns. Results are sorted by row then column, capped at 100, and
     * labelled with at most 60 characters of preview.
     */
    private void sheetFind(OfficePackage.Section section) {
        textDialog(UiLanguage.tr("Cari di sheet"), "", true, query -> {
            String needle = query.trim().toLowerCase(Locale.ROOT);
            if (needle.isEmpty()) return;
            java.util.List<String> found = new ArrayList<>();
            for (String address : section.cells.keySet())
                if (book.cellValue(section, address).toLowerCase(Locale.ROOT).contains(needle)) found.add(address);
            // The comparator orders by row before column, so B2 comes before A10 even though the
            // address strings sort the other way.
            found.sort(Comparator.comparingInt((String p) -> OfficePackage.position(p)[0])
                    .thenComparingInt(p -> OfficePackage.position(p)[1]));
            if (found.isEmpty()) { activity.message(UiLanguage.tr("Cari"), UiLanguage.tr("Tidak ada hasil pada sheet ini.")); return; }
            if (found.size() > 100) found.subList(100, found.size()).clear();
            String[] labels = new String[found.size()];
            for (int i = 0; i < labels.length; i++) { String address = found.get(i);
                String preview = book.cellValue(section, address).replace('\n', ' ');
                labels[i] = address + " · " + preview.substring(0, Math.min(60, preview.length())); }
            choose(UiLanguage.tr("Hasil pencarian"), labels, index -> goToCell(section, found.get(index)));
        });
    }

    /**
     * Filters on the column of the selected cell. The dialog starts with the query already set for
     * this sheet, if any.
     */
    private void filterView(OfficePackage.Section section) {
        int column = OfficePackage.position(selectedCell)[1];
        String header = OfficePackage.address(1, column).replace("1", "");
        SheetFilter current = sheetFilters.get(section);
        textDialog(UiLanguage.tr("Filter tampilan untuk kolom ") + header,
                current == null ? "" : current.query(), true, query -> {
            String trimmed = query.trim();
            // Blank input removes the filter. gridY is reset so the filtered row list is shown
            // from its top rather than at the old scroll offset.
            if (trimmed.isEmpty()) sheetFilters.remove(section);
            else sheetFilters.put(section, new SheetFilter(column, trimmed));
            gridY = 0; redraw();
        });
    }

    /**
     * Uses the longer sheetCell overload to toggle one font property or set a text color. Either
     * argument may be null, and rejected changes are shown as a message.
     */
    private void fontTool(OfficePackage.Section section, String property, String color) {
        try { OfficeStyles.sheetCell(book, section, selectedCell, null, null, null, null, property, color); redraw(); }
        catch (IllegalArgumentException error) { activity.message(UiLanguage.tr("Format belum diterapkan"), UiLanguage.tr(error.getMessage())); }
    }

    /**
     * The color codes are paired with the five names by index.
     */
    private void fontColor(OfficePackage.Section section) {
        String[] scheme = {"17233B", "C72039", "205ADB", "007746", "8745AA"};
        choose(UiLanguage.tr("Warna teks"), new String[]{UiLanguage.tr("Hitam"), UiLanguage.tr("Merah"), UiLanguage.tr("Biru"), UiLanguage.tr("Hijau"), UiLanguage.tr("Ungu")},
                index -> fontTool(section, null, scheme[index]));
    }

    /**
     * Index 0 builds the document menu for any kind. drawUi reaches this method only for PPT,
     * since the other kinds call their ribbons directly.
     */
    private EditorChrome.Group[] ribbon(OfficePackage.Section section) {
        if (activeTab == 0) return new EditorChrome.Group[]{EditorChrome.group(UiLanguage.tr("Dokumen"),
                EditorChrome.tool(UiLanguage.tr("Simpan salinan"), () -> activity.saveOffice(book, name)),
                EditorChrome.tool(UiLanguage.tr("Tutup"), activity::onBackPressed),
                EditorChrome.tool("Info", () -> activity.message(name, "Editor " + book.kind.label + UiLanguage.tr(" · Penyimpanan lokal. Perintah yang redup belum tersedia.")))
        )};
        return switch (book.kind) {
            case WORD -> wordRibbon(section);
            case EXCEL -> excelRibbon(section);
            case PPT -> slidesRibbon(section);
        };
    }

    /**
     * Cases follow the WORD tab order of tabNames(): 1 home, 2 insert, 3 draw, 4 design, 5 layout,
     * 6 references, 7 mailings and 8 review. default handles 9 (view) and any other value.
     */
    private EditorChrome.Group[] wordRibbon(OfficePackage.Section section) {
        return switch (activeTab) {
            // Paste goes through changeWord, which ignores the null that clipboard() returns when
            // nothing can be pasted.
            case 1 -> new EditorChrome.Group[] {
                    EditorChrome.group("Clipboard",
                            EditorChrome.tool(UiLanguage.tr("Salin"), () -> withWord(section, block -> copy(block.preview()))),
                            EditorChrome.tool(UiLanguage.tr("Tempel"), () -> withWord(section, block -> withRun(block, run -> changeWord(section, block, run, clipboard()))))),
                    EditorChrome.group("Font",
                            EditorChrome.tool("B", () -> quickWord(section, "b")),
                            EditorChrome.tool("I", () -> quickWord(section, "i")),
                            EditorChrome.tool("U", () -> quickWord(section, "u")),
                            EditorChrome.tool("Font ▾", () -> withWord(section, block -> withRun(block, run -> formatWord(section, block, run)))),
                            EditorChrome.tool(UiLanguage.tr("Edit teks"), () -> withWord(section, block -> withRun(block, run -> editRun(section, block, run))))),
                    EditorChrome.group(UiLanguage.tr("Paragraf"),
                            EditorChrome.tool(UiLanguage.tr("Kiri"), () -> alignWord(section, "left")),
                            EditorChrome.tool(UiLanguage.tr("Tengah"), () -> alignWord(section, "center")),
                            EditorChrome.tool(UiLanguage.tr("Kanan"), () -> alignWord(section, "right")),
                            EditorChrome.tool(UiLanguage.tr("Rata dua sisi"), () -> alignWord(section, "both")),
                            EditorChrome.later(UiLanguage.tr("Daftar berpoin"))),
                    EditorChrome.group(UiLanguage.tr("Gaya"),
                            EditorChrome.tool(UiLanguage.tr("Gaya ▾"), () -> wordHeading(section)),
                            EditorChrome.tool(UiLanguage.tr("Cari"), () -> findText(section)))};
            case 2 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Sisipkan"),
                    EditorChrome.tool(UiLanguage.tr("Paragraf"), () -> addWordParagraph(section)),
                    EditorChrome.tool(UiLanguage.tr("Tabel"), () -> wordTable(section)),
                    EditorChrome.later(UiLanguage.tr("Gambar")), EditorChrome.later(UiLanguage.tr("Tautan")), EditorChrome.later("Header / Footer"))};
            case 3 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Gambar"), EditorChrome.later(UiLanguage.tr("Pulpen")),
                    EditorChrome.later(UiLanguage.tr("Stabilo tinta")), EditorChrome.later(UiLanguage.tr("Penghapus")))};
            case 4 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Desain"),
                    EditorChrome.tool(UiLanguage.tr("Gaya judul"), () -> wordHeading(section)),
                    EditorChrome.later(UiLanguage.tr("Tema")), EditorChrome.later("Watermark"))};
            case 5 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Pengaturan halaman"),
                    EditorChrome.tool("Margin", () -> wordMargin(section)),
                    EditorChrome.tool(UiLanguage.tr("Orientasi"), () -> wordOrientation(section)),
                    EditorChrome.tool(UiLanguage.tr("Ukuran"), () -> wordSize(section)),
                    EditorChrome.later(UiLanguage.tr("Kolom")), EditorChrome.later(UiLanguage.tr("Pemisah halaman")))};
            case 6 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Referensi"), EditorChrome.later(UiLanguage.tr("Daftar isi")),
                    EditorChrome.later(UiLanguage.tr("Catatan kaki")), EditorChrome.later(UiLanguage.tr("Kutipan")))};
            case 7 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Surat"), EditorChrome.later("Mail merge"),
                    EditorChrome.later("Label"), EditorChrome.later(UiLanguage.tr("Amplop")))};
            case 8 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Tinjau"),
                    EditorChrome.tool(UiLanguage.tr("Cari"), () -> findText(section)),
                    EditorChrome.tool(UiLanguage.tr("Ganti"), () -> replaceDialog(section, true)),
                    EditorChrome.tool(UiLanguage.tr("Hitung kata"), () -> wordCount(section)),
                    EditorChrome.later(UiLanguage.tr("Komentar")), EditorChrome.later(UiLanguage.tr("Lacak perubahan")))};
            // Fit resets zoom straight to 100, while the other two buttons step it by 10 within
            // scale's limits.
            default -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Tampilan"),
                    EditorChrome.tool(UiLanguage.tr("Perkecil"), () -> scale(-10)),
                    EditorChrome.tool(UiLanguage.tr("Perbesar"), () -> scale(10)),
                    EditorChrome.tool(UiLanguage.tr("Paskan"), () -> { zoom = 100; redraw(); }), EditorChrome.later(UiLanguage.tr("Penggaris")))};
        };
    }

    /**
     * Cases follow the EXCEL tab order of tabNames(); default handles 7 (view), and with it any
     * other value.
     */
    private EditorChrome.Group[] excelRibbon(OfficePackage.Section section) {
        return switch (activeTab) {
            // Bold reads the selected cell's look and sends the opposite. Italic, underline and
            // wrap go through fontTool, where the property name alone selects what to change.
            case 1 -> new EditorChrome.Group[] {
                    EditorChrome.group("Clipboard",
                            EditorChrome.tool(UiLanguage.tr("Salin"), () -> copy(book.cellValue(section, selectedCell))),
                            EditorChrome.tool(UiLanguage.tr("Tempel"), () -> cellSet(section, clipboard()))),
                    EditorChrome.group(UiLanguage.tr("Font & perataan"),
                            EditorChrome.tool("B", () -> cellStyle(section, !currentBold(section), null, null)),
                            EditorChrome.tool("I", () -> fontTool(section, "i", null)),
                            EditorChrome.tool("U", () -> fontTool(section, "u", null)),
                            EditorChrome.tool(UiLanguage.tr("Warna teks"), () -> fontColor(section)),
                            EditorChrome.tool(UiLanguage.tr("Bungkus teks"), () -> fontTool(section, "wrap", null)),
                            EditorChrome.tool(UiLanguage.tr("Isi ▾"), () -> formatCell(section, selectedCell)),
                            EditorChrome.tool(UiLanguage.tr("Kiri"), () -> cellStyle(section, null, "left", null)),
                            EditorChrome.tool(UiLanguage.tr("Tengah"), () -> cellStyle(section, null, "center", null)),
                            EditorChrome.tool(UiLanguage.tr("Kanan"), () -> cellStyle(section, null, "right", null))),
                    EditorChrome.group(UiLanguage.tr("Angka"),
                            EditorChrome.tool(UiLanguage.tr("Rupiah"), () -> cellStyle(section, null, null, -1)),
                            EditorChrome.tool("%", () -> cellStyle(section, null, null, 9)),
                            EditorChrome.tool(UiLanguage.tr("Format sel"), () -> formatCell(section, selectedCell))),
                    EditorChrome.group(UiLanguage.tr("Pengeditan"),
                            EditorChrome.tool(UiLanguage.tr("Σ Jumlah"), () -> formulaRange(section, "SUM")),
                            EditorChrome.tool(UiLanguage.tr("Bersihkan isi"), () -> cellSet(section, "")),
                            EditorChrome.tool(UiLanguage.tr("Cari"), () -> sheetFind(section)),
                            EditorChrome.tool(UiLanguage.tr("Ke sel"), () -> excelGo(section)))};
            case 2 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Baris dan kolom"),
                    EditorChrome.tool(UiLanguage.tr("+ Baris"), () -> insertSheetRange(section, true)),
                    EditorChrome.tool(UiLanguage.tr("+ Kolom"), () -> insertSheetRange(section, false))),
                    EditorChrome.group("Worksheet",
                            EditorChrome.tool(UiLanguage.tr("Sheet baru"), this::sheetAdd),
                            EditorChrome.later(UiLanguage.tr("Bagan")), EditorChrome.later("PivotTable"), EditorChrome.later(UiLanguage.tr("Gambar")))};
            case 3 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Tata letak spreadsheet"),
                    EditorChrome.later(UiLanguage.tr("Area cetak")), EditorChrome.later("Margin"), EditorChrome.later(UiLanguage.tr("Pemisah halaman")))};
            case 4 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Pustaka fungsi"),
                    EditorChrome.tool("Σ AutoSum", () -> formulaRange(section, "SUM")),
                    EditorChrome.tool(UiLanguage.tr("ƒx Fungsi"), () -> formula(section)),
                    EditorChrome.tool(UiLanguage.tr("Rata-rata"), () -> formulaRange(section, "AVERAGE")),
                    EditorChrome.tool(UiLanguage.tr("Hitung"), () -> formulaRange(section, "COUNT")),
                    EditorChrome.tool(UiLanguage.tr("Tampilkan rumus"), () -> { showFormulas = !showFormulas; redraw(); }),
                    EditorChrome.later(UiLanguage.tr("Manajer nama")))};
            case 5 -> new EditorChrome.Group[] {EditorChrome.group("Data",
                    EditorChrome.tool(UiLanguage.tr("Cari"), () -> sheetFind(section)),
                    EditorChrome.tool(UiLanguage.tr("Ganti"), () -> replaceDialog(section, false)),
                    EditorChrome.tool(UiLanguage.tr("Ke alamat sel"), () -> excelGo(section)),
                    EditorChrome.later(UiLanguage.tr("Urutkan")), EditorChrome.tool(UiLanguage.tr("Filter tampilan"), () -> filterView(section)),
                    EditorChrome.tool(UiLanguage.tr("Hapus filter"), () -> { sheetFilters.remove(section); redraw(); }),
                    EditorChrome.later(UiLanguage.tr("Validasi data")))};
            case 6 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Tinjau"),
                    EditorChrome.tool(UiLanguage.tr("Info sel"), () -> activity.message(selectedCell, book.cellValue(section, selectedCell))),
                    EditorChrome.later(UiLanguage.tr("Komentar")), EditorChrome.later(UiLanguage.tr("Proteksi sheet")))};
            default -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Tampilan"),
                    EditorChrome.tool(UiLanguage.tr("Garis kisi"), () -> { gridLines = !gridLines; redraw(); }),
                    EditorChrome.tool(UiLanguage.tr("Judul baris/kolom"), () -> { rowHeaders = !rowHeaders; redraw(); }),
                    EditorChrome.tool("− Zoom", () -> excelScale(-10)),
                    EditorChrome.tool("+ Zoom", () -> excelScale(10)),
                    EditorChrome.tool("100%", () -> excelScale(100 - excelZoom)),
                    EditorChrome.tool(UiLanguage.tr("‹ Kolom"), () -> moveColumns(-1)),
                    EditorChrome.tool(UiLanguage.tr("Kolom ›"), () -> moveColumns(1)),
                    EditorChrome.tool(UiLanguage.tr(frozenFirstRow.contains(section) ? "Lepas baris pertama" : "Bekukan baris pertama"), () -> { if (!frozenFirstRow.add(section)) frozenFirstRow.remove(section); redraw(); }))};
        };
    }

    /**
     * Cases follow the PPT tab order of tabNames(); default handles 8 (view), and with it any
     * other value.
     */
    private EditorChrome.Group[] slidesRibbon(OfficePackage.Section section) {
        return switch (activeTab) {
            case 1 -> new EditorChrome.Group[] {EditorChrome.group("Slide",
                    EditorChrome.tool(UiLanguage.tr("Slide baru"), this::slideAdd), EditorChrome.tool(UiLanguage.tr("Pilih slide"), this::selectPart)),
                    EditorChrome.group("Font", EditorChrome.tool(UiLanguage.tr("Edit teks"), () -> editSlideText(section, slideSelection)),
                            EditorChrome.tool(UiLanguage.tr("Format teks"), () -> formatSlideSelection(section)),
                            EditorChrome.tool("B", () -> withSlideRun(section, (block, run) -> {
                                // Bold reads the a:rPr of the run's parent element. If there is no
                                // rPr, or its b attribute is not "1", the run is made bold;
                                // otherwise bold is turned off.
                                Element font = OfficePackage.first((Element) block.nodes.get(run).getParentNode(),
                                        "http://schemas.openxmlformats.org/drawingml/2006/main", "rPr");
                                boolean bold = font == null || !"1".equals(font.getAttribute("b"));
                                OfficeLayouts.slideFormat(book, section, block, run, null, bold, null); redraw();
                            }))),
                    EditorChrome.group(UiLanguage.tr("Objek"), EditorChrome.tool(UiLanguage.tr("Hapus objek"), () -> slideDelete(section)),
                            EditorChrome.tool(UiLanguage.tr("Kotak teks"), () -> slideTextBox(section)), EditorChrome.later(UiLanguage.tr("Grup")))};
            case 2 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Sisipkan"), EditorChrome.tool(UiLanguage.tr("Slide baru"), this::slideAdd),
                    EditorChrome.tool(UiLanguage.tr("Kotak teks"), () -> slideTextBox(section)), EditorChrome.tool(UiLanguage.tr("Persegi"), () -> slideShape(section, "rect")),
                    EditorChrome.tool(UiLanguage.tr("Elips"), () -> slideShape(section, "ellipse")), EditorChrome.later(UiLanguage.tr("Gambar baru")), EditorChrome.later("Video"))};
            case 3 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Desain"), EditorChrome.tool(UiLanguage.tr("Warna latar"), () -> slideBackground(section)),
                    EditorChrome.later(UiLanguage.tr("Tema")), EditorChrome.later(UiLanguage.tr("Varian")))};
            case 4 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Transisi"), EditorChrome.tool(UiLanguage.tr("Tanpa efek"), () -> transition(section, "")),
                    EditorChrome.tool(UiLanguage.tr("Pudar"), () -> transition(section, "fade")), EditorChrome.tool(UiLanguage.tr("Dorong"), () -> transition(section, "push")),
                    EditorChrome.tool(UiLanguage.tr("Pratinjau"), () -> present(part)), EditorChrome.later(UiLanguage.tr("Atur durasi")))};
            case 5 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Animasi"), EditorChrome.later(UiLanguage.tr("Muncul")), EditorChrome.later(UiLanguage.tr("Lintasan")),
                    EditorChrome.later(UiLanguage.tr("Panel animasi")))};
            case 6 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Peragaan Slide"), EditorChrome.tool(UiLanguage.tr("Dari awal"), () -> present(0)),
                    EditorChrome.tool(UiLanguage.tr("Dari slide aktif"), () -> present(part)), EditorChrome.later(UiLanguage.tr("Rekam")))};
            case 7 -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Tinjau"), EditorChrome.tool(UiLanguage.tr("Daftar teks"), () -> slideTextList(section)),
                    EditorChrome.later(UiLanguage.tr("Komentar")), EditorChrome.later(UiLanguage.tr("Pemeriksaan ejaan")))};
            default -> new EditorChrome.Group[] {EditorChrome.group(UiLanguage.tr("Tampilan"), EditorChrome.tool(UiLanguage.tr("Panel miniatur"), () -> { thumbs = !thumbs; redraw(); }),
                    EditorChrome.tool(UiLanguage.tr("Pilih slide"), this::selectPart), EditorChrome.tool(UiLanguage.tr("Layar penuh"), () -> present(part)),
                    EditorChrome.later("Slide master"))};
        };
    }

    /**
     * Shows all section labels with the current one checked. Picking one closes the dialog and
     * goes through switchSection, so pending formula text is committed first.
     */
    private void selectPart() {
        String[] labels = new String[book.sections.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = book.sections.get(i).label;
        new android.app.AlertDialog.Builder(activity)
                .setTitle(UiLanguage.tr(book.kind == OfficePackage.Kind.EXCEL ? "Pilih sheet" : "Pilih slide"))
                .setSingleChoiceItems(labels, part, (d, i) -> { d.dismiss(); switchSection(i); }).show();
    }

    /**
     * Called from outside the class when the device configuration changes. Rebuilding reads the
     * new screen width and wide() layout.
     */
    void configurationChanged() { redraw(); }
    /**
     * Nothing is rebuilt while the formula bar holds rejected text; the error stays on the input.
     * The current part and page are reported to the activity before each draw.
     */
    private void redraw() {
        if (!commitFormulaInput()) return;
        activity.officePosition(part, page);
        drawUi();
    }

    /**
     * Paging row below the word page. Previous is disabled on page 0, next takes its enabled state
     * from the caller, and either arrow resets gridY before redrawing.
     */
    private void nav(boolean next, String info) {
        LinearLayout row = activity.row();
        row.setPadding(activity.d(5), activity.d(4), activity.d(5), activity.d(4));
        row.setBackgroundColor(0xffffffff);
        TextView previous = activity.action("‹", false, () -> { page--; gridY = 0; redraw(); });
        previous.setContentDescription(UiLanguage.tr("Halaman sebelumnya")); previous.setEnabled(page > 0); previous.setAlpha(page > 0 ? 1f : .4f);
        TextView following = activity.action("›", false, () -> { page++; gridY = 0; redraw(); });
        following.setContentDescription(UiLanguage.tr("Halaman berikutnya")); following.setEnabled(next); following.setAlpha(next ? 1f : .4f);
        TextView label = activity.label(info, 12, 0xff4a6080, true);
        label.setGravity(Gravity.CENTER);
        row.addView(previous); row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)); row.addView(following);
        addView(row);
    }

    /**
     * Lays out the word page as a white sheet in a scroll view. Its pixel size and margins are
     * derived from the section's paper values and the zoom level.
     */
    private void paragraphs(OfficePackage.Section section) {
        android.widget.HorizontalScrollView outerScroll = new android.widget.HorizontalScrollView(activity);
        outerScroll.setFillViewport(true);

        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.setBackgroundColor(0xffe6eaf1);
        scroll.setFillViewport(false);
        LinearLayout desk = activity.col();
        desk.setGravity(Gravity.CENTER_HORIZONTAL);
        desk.setPadding(activity.d(12), activity.d(18), activity.d(12), activity.d(23));
        scroll.addView(desk);
        outerScroll.addView(scroll);
        addView(outerScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout pageView = activity.col();
        // paper holds width and height, then the left, right, top and bottom margins, all in the
        // same units. The page width in pixels scales each of them.
        int[] paper = OfficeLayouts.paper(section);
        int available = activity.getResources().getConfiguration().screenWidthDp - 28;
        // The width is the screen width in dp less 28, clamped to 245–680 dp, then multiplied by
        // zoom and kept at least 220 dp. A 411 dp screen at 100% gives 383 dp; 245 at 70% gives
        // 171.5, raised to 220.
        int width = activity.d(Math.max(220, Math.round(Math.min(680, Math.max(245, available)) * zoom / 100f)));
        // The height keeps the paper's aspect ratio within 275–2400 dp. With A4 values 11906 by
        // 16838 and a 383 px width it is 383*16838/11906, or 541 px. Math.max(1, ...) avoids
        // division by zero on empty paper values.
        int height = (int) Math.max(activity.d(275), Math.min(activity.d(2400), (long) width *
                Math.max(1, paper[1]) / Math.max(1, paper[0])));
        int left = marginPx(paper[2], paper[0], width);
        int right = marginPx(paper[3], paper[0], width);
        int top = marginPx(paper[4], paper[0], width);
        int bottom = marginPx(paper[5], paper[0], width);
        pageView.setPadding(left, top, right, bottom);
        pageView.setMinimumHeight(height);
        pageView.setBackground(activity.surface(0xffffffff, 0, 0xffcfd7e2));
        pageView.setElevation(activity.d(3));
        desk.addView(pageView, new LayoutParams(width, LayoutParams.WRAP_CONTENT));

        // Only the blocks of the current page are built. The last page stops at the block count,
        // so 45 blocks on page 2 show blocks 40–44.
        int start = page * BLOCKS;
        int stop = Math.min(section.blocks.size(), start + BLOCKS);
        // stop is 0 only when the section has no blocks at all, and then a hint is shown instead.
        if (stop == 0) pageView.addView(activity.label(UiLanguage.tr("Pilih Sisipkan untuk menambahkan teks."), 14, 0xff4a6080, false));
        // Consecutive blocks inside the same w:tr element share one horizontal row view. A block
        // in a different tr starts a new row, and blocks outside tables go straight onto the page.
        Element currentRow = null; LinearLayout tableRow = null;
        for (int blockNumber = start; blockNumber < stop; blockNumber++) {
            int blockIndex = blockNumber;
            OfficePackage.Block block = section.blocks.get(blockNumber);
            // Blocks without text nodes become an 8-unit gap and cannot be selected.
            if (block.nodes.isEmpty()) { activity.gap(pageView, 8); continue; }
            Element enclosingRow = OfficePackage.nearest(block.nodes.get(0), "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tr");
            if (enclosingRow != null && enclosingRow != currentRow) {
                tableRow = activity.row(); tableRow.setGravity(Gravity.TOP); pageView.addView(tableRow); }
            currentRow = enclosingRow;
            // The placeholder shows for blocks with empty text. paintWordPreview replaces it only
            // when some run has text.
            TextView paragraph = activity.label(block.preview().isEmpty() ? UiLanguage.tr("Ketuk untuk isi") : block.preview(), 14, 0xff0b1b37, false);
            paragraph.setMinHeight(activity.d(28)); paragraph.setPadding(activity.d(5), activity.d(4), activity.d(5), activity.d(4));
            boolean selected = wordSelection == blockIndex;
            paragraph.setBackground(activity.surface(selected ? 0xffe9f2ff : 0xffffffff, 0,
                    selected ? chrome.accent : enclosingRow != null ? 0xffb0becf : 0));
            paintWordPreview(paragraph, block);
            // The first tap selects the paragraph and redraws it with the accent border. A second
            // tap on the selected paragraph in edit mode edits one of its runs.
            paragraph.setOnClickListener(view -> {
                if (wordEditing && wordSelection == blockIndex) withRun(block, run -> editRun(section, block, run));
                else { wordSelection = blockIndex; redraw(); }
            });
            // Long press selects, switches to edit mode and opens the word options for run 0
            // without redrawing first.
            paragraph.setOnLongClickListener(view -> { wordSelection = blockIndex; wordEditing = true; wordOptions(section, block, 0); return true; });
            // Cells of one table row take equal widths through weight 1.
            if (enclosingRow != null && tableRow != null) tableRow.addView(paragraph, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            else pageView.addView(paragraph, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        // Pages are numbered from 1 for the label. Next is enabled while blocks remain after this
        // page.
        nav(stop < section.blocks.size(), UiLanguage.tr("Bagian ") + (page + 1) + "  ·  " + zoom + "%  ·  " + UiLanguage.tr(wordEditing ? "Mode edit" : "Mode baca"));
    }

    /**
     * Converts a margin in paper units to pixels in proportion to the page width, at least 8 dp
     * and at most 22% of the width. 1440 on a 11906-wide paper with a 383 px page gives 46 px.
     */
    private int marginPx(int twips, int pageSize, int pagePixels) {
        return (int) Math.max(activity.d(8), Math.min(pagePixels * .22d, (double) (Math.max(0, twips) * pagePixels) / Math.max(1, pageSize)));
    }

    /**
     * Keeps zoom within 70–155, so 150 plus 10 gives 155.
     */
    private void scale(int delta) { zoom = Math.max(70, Math.min(155, zoom + delta)); redraw(); }
    /**
     * The grid changes its own zoom without a redraw; its position callback then stores the new
     * scale in excelZoom.
     */
    private void excelScale(float delta) { if (sheetViewport != null) sheetViewport.zoomBy(delta); }
    /**
     * Resets all per-section view state (page, scroll, selection, range and slide shape) to avoid
     * applying one sheet's coordinates to another. The switch is refused when pending formula text
     * is rejected.
     */
    private void switchSection(int next) { if (!commitFormulaInput()) return; part = next; page = 0; gridY = 0; gridX = 0; selectedCell = "A1"; range = null; rangeEnd = null; pickRangeEnd = false; slideSelection = null; redraw(); }

    /**
     * Runs the action on the selected paragraph only when the selection is in range and the block
     * has text nodes; otherwise it asks the user to tap a paragraph first.
     */
    private void withWord(OfficePackage.Section section, WordBlock action) {
        if (wordSelection < 0 || wordSelection >= section.blocks.size() || section.blocks.get(wordSelection).nodes.isEmpty()) {
            activity.message(UiLanguage.tr("Pilih paragraf"), UiLanguage.tr("Ketuk satu paragraf di halaman terlebih dahulu.")); return; }
        action.apply(section.blocks.get(wordSelection));
    }

    /**
     * A single-run block goes straight to the action. With several runs the user picks one from
     * labels cut to 80 characters, and empty runs get a placeholder label.
     */
    private void withRun(OfficePackage.Block block, Choice action) {
        if (block.nodes.isEmpty()) return;
        if (block.nodes.size() == 1) { action.take(0); return; }
        String[] labels = new String[block.nodes.size()];
        for (int i = 0; i < labels.length; i++) { String value = block.nodes.get(i).getTextContent();
            labels[i] = value.length() > 80 ? value.substring(0, 80) + "…" : value.isEmpty() ? UiLanguage.tr("(Kosong)") : value; }
        choose(UiLanguage.tr("Pilih bagian teks"), labels, action);
    }

    /**
     * null means nothing was read (for example an empty clipboard), and then nothing is written or
     * redrawn.
     */
    private void changeWord(OfficePackage.Section section, OfficePackage.Block block, int run, String value) {
        if (value != null) { book.changeRun(section, block, run, value); redraw(); }
    }

    /**
     * Toggles one run property. A missing element or an off value (0, false, off, none) turns it
     * on, otherwise off. Only the chosen property is passed; the others stay null and are left
     * unchanged.
     */
    private void quickWord(OfficePackage.Section section, String property) {
        withWord(section, block -> withRun(block, run -> {
            Element props = wChild((Element) block.nodes.get(run).getParentNode(), "rPr");
            Element current = wChild(props, property);
            boolean enabled = current == null || Arrays.asList("0", "false", "off", "none").contains(wVal(current));
            OfficeStyles.wordRun(book, section, block, run, property.equals("b") ? enabled : null,
                    property.equals("i") ? enabled : null, property.equals("u") ? enabled : null, null, null, null, null);
            redraw();
        }));
    }

    /**
     * Sets the alignment of the whole paragraph that holds the selected block.
     */
    private void alignWord(OfficePackage.Section section, String alignment) {
        withWord(section, block -> { OfficeStyles.paragraph(book, section, block, alignment); redraw(); });
    }

    /**
     * The shown labels map by index to the style ids Normal, Heading1, Heading2 and Title. A style
     * the book refuses is reported as a message.
     */
    private void wordHeading(OfficePackage.Section section) {
        withWord(section, block -> choose(UiLanguage.tr("Gaya paragraf"),
                new String[]{"Normal", UiLanguage.tr("Judul 1"), UiLanguage.tr("Judul 2"), UiLanguage.tr("Judul utama")}, style -> {
                    try {
                        OfficeLayouts.heading(book, section, block, new String[]{"Normal", "Heading1", "Heading2", "Title"}[style]);
                        redraw();
                    } catch (IllegalArgumentException error) { activity.message(UiLanguage.tr("Gaya"), UiLanguage.tr(error.getMessage())); }
                }));
    }

    /**
     * Each line of the input becomes its own paragraph. \R matches any line break, and limit -1
     * keeps trailing empty lines as empty paragraphs.
     */
    private void addWordParagraph(OfficePackage.Section section) {
        textDialog(UiLanguage.tr("Paragraf baru"), "", false, text -> {
            for (String line : text.split("\\R", -1)) book.addParagraph(section, line);
            // Selects the last block and shows its page, so 41 blocks give selection 40 on page 2.
            wordSelection = section.blocks.size() - 1; page = wordSelection / BLOCKS; redraw();
        });
    }

    private void wordTable(OfficePackage.Section section) {
        textDialog(UiLanguage.tr("Ukuran tabel, misalnya 3 x 4"), "3 x 3", true, value -> {
            try {
                // Splits on an x with optional spaces, so "3 x 4", "3x4" and "3 X 4" all give rows
                // 3 and columns 4.
                String[] parts = value.toLowerCase(Locale.ROOT).split("\\s*x\\s*", -1);
                if (parts.length != 2) throw new IllegalArgumentException(UiLanguage.tr("Gunakan format baris x kolom."));
                int before = section.blocks.size();
                // NumberFormatException extends IllegalArgumentException, so its catch must come
                // first to get the number-specific message.
                OfficeLayouts.wordTable(book, section, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                // The selection moves to the first new block, whose index is the block count
                // before the insert.
                wordSelection = before; page = before / BLOCKS; redraw();
            } catch (NumberFormatException error) { activity.message(UiLanguage.tr("Tabel"), UiLanguage.tr("Gunakan angka, misalnya 3 x 4.")); }
            catch (IllegalArgumentException error) { activity.message(UiLanguage.tr("Tabel"), UiLanguage.tr(error.getMessage())); }
        });
    }

    private void wordMargin(OfficePackage.Section section) {
        choose(UiLanguage.tr("Margin halaman"), new String[]{UiLanguage.tr("Sempit (1,27 cm)"), UiLanguage.tr("Normal (2,54 cm)"), UiLanguage.tr("Lebar (3,81 cm)")}, option -> {
            // 720, 1440 and 2160 twips are 0.5, 1 and 1.5 inches, matching the 1.27, 2.54 and 3.81
            // cm labels. Only the margin argument is set; size stays null.
            int margin = new int[]{720, 1440, 2160}[option];
            OfficeLayouts.wordPage(book, section, null, null, margin); redraw();
        });
    }

    private void wordSize(OfficePackage.Section section) {
        choose(UiLanguage.tr("Ukuran halaman"), new String[]{"A4", "Letter", "Legal"}, size -> {
            // Sizes are width and height in twips for portrait. The code swaps them when the
            // current paper is wider than tall, keeping a landscape page landscape.
            int[][] sizes = {{11906,16838},{12240,15840},{12240,20160}};
            int[] current = OfficeLayouts.paper(section), selected = sizes[size]; boolean landscape = current[0] > current[1];
            OfficeLayouts.wordPage(book, section, landscape ? selected[1] : selected[0], landscape ? selected[0] : selected[1], null); redraw();
        });
    }

    private void wordOrientation(OfficePackage.Section section) {
        choose(UiLanguage.tr("Orientasi bagian terakhir"), new String[]{UiLanguage.tr("Potret"), UiLanguage.tr("Lanskap")}, option -> {
            // Orientation swaps the current sides: portrait puts the smaller side as width and
            // landscape the larger. The page size itself is kept.
            int[] current = OfficeLayouts.paper(section); int small = Math.min(current[0], current[1]), large = Math.max(current[0], current[1]);
            OfficeLayouts.wordPage(book, section, option == 0 ? small : large, option == 0 ? large : small, null); redraw();
        });
    }

    private void wordCount(OfficePackage.Section section) {
        long words = 0, characters = 0;
        // Counts words by splitting each trimmed block on whitespace runs. " a  b " becomes "a
        // b", giving 2 words and 4 characters, inner spaces included.
        for (OfficePackage.Block block : section.blocks) { String text = block.preview().trim(); if (text.isEmpty()) continue; words += text.split("\\s+").length; characters += text.length(); }
        activity.message(UiLanguage.tr("Hitung kata"), words + UiLanguage.tr(" kata · ") + characters + UiLanguage.tr(" karakter dari teks isi yang dapat dibaca."));
    }

    /**
     * Puts the text on the system clipboard as a plain-text clip.
     */
    private void copy(String text) { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("RDC Office", text)); }
    private String clipboard() {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = manager.getPrimaryClip(); CharSequence value = data == null || data.getItemCount() == 0 ? null : data.getItemAt(0).getText();
        if (value == null) { activity.message("Clipboard", UiLanguage.tr("Belum ada teks yang bisa ditempel.")); return null; }
        // Returns null, after a message, when the clipboard has no text. Longer text is cut to
        // 12,000 characters, the same limit as the input fields.
        return value.length() > 12_000 ? value.subSequence(0, 12_000).toString() : value.toString();
    }

    /**
     * A block with one run goes straight to the run tools; otherwise the user picks a run from
     * labels cut to 100 characters.
     */
    private void editBlock(OfficePackage.Section section, OfficePackage.Block block) {
        if (block.nodes.size() == 1) { chooseRunTool(section, block, 0); return; }
        String[] labels = new String[block.nodes.size()];
        for (int i = 0; i < labels.length; i++) { String value = block.nodes.get(i).getTextContent();
            labels[i] = value.isEmpty() ? UiLanguage.tr("(Kosong)") : value.length() > 100 ? value.substring(0, 100) + "…" : value; }
        new android.app.AlertDialog.Builder(activity).setTitle(UiLanguage.tr("Pilih bagian teks")).setItems(labels, (dialog, run) -> chooseRunTool(section, block, run)).show();
    }

    /**
     * Only WORD books get the options menu; other kinds go straight to text editing.
     */
    private void chooseRunTool(OfficePackage.Section section, OfficePackage.Block block, int run) {
        if (book.kind != OfficePackage.Kind.WORD) { editRun(section, block, run); return; }
        wordOptions(section, block, run);
    }

    /**
     * Options menu for one run: index 0 edits text, 1 opens run formatting, and 2 asks for the
     * paragraph alignment.
     */
    private void wordOptions(OfficePackage.Section section, OfficePackage.Block block, int run) {
        new android.app.AlertDialog.Builder(activity).setTitle(UiLanguage.tr("Alat RDC Word"))
                .setItems(new String[]{UiLanguage.tr("Edit teks"), UiLanguage.tr("Format teks"), UiLanguage.tr("Rata paragraf")}, (dialog, option) -> {
                    if (option == 0) editRun(section, block, run);
                    else if (option == 1) formatWord(section, block, run);
                    else choose(UiLanguage.tr("Rata paragraf"), new String[]{UiLanguage.tr("Kiri"), UiLanguage.tr("Tengah"), UiLanguage.tr("Kanan"), UiLanguage.tr("Kiri-kanan")}, chosen -> {
                        OfficeStyles.paragraph(book, section, block, new String[]{"left", "center", "right", "both"}[chosen]); redraw(); });
                }).show();
    }

    /**
     * Reads w:val in the WordprocessingML namespace. A null node gives an empty string, and so
     * does a missing attribute, as DOM getAttributeNS does.
     */
    private static String wVal(Element node) { return node == null ? "" : node.getAttributeNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"); }
    /**
     * Returns null for a null root, so chains such as wChild(wChild(p, "pPr"), "jc") never need
     * their own null checks.
     */
    private static Element wChild(Element root, String name) { return root == null ? null : OfficePackage.first(root, "http://schemas.openxmlformats.org/wordprocessingml/2006/main", name); }

    /**
     * Paints one paragraph preview. The base size and bold typeface come from the paragraph style,
     * and per-run spans carry bold, italic, size, underline, color and highlight. Callers pass
     * only blocks with at least one text node.
     */
    private void paintWordPreview(TextView view, OfficePackage.Block block) {
        view.setTypeface(Typeface.DEFAULT);
        Element paragraph = OfficePackage.nearest(block.nodes.get(0), "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p");
        String style = wVal(wChild(wChild(paragraph, "pPr"), "pStyle"));
        // Base point sizes: Title 25, Heading1 21, Heading2 18, anything else 14. Any style other
        // than Normal or none also makes the whole view bold.
        int base = style.equals("Title") ? 25 : style.equals("Heading1") ? 21 : style.equals("Heading2") ? 18 : 14;
        view.setTextSize(base * zoom / 100f);
        if (!style.isEmpty() && !style.equals("Normal")) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder();
        for (Element node : block.nodes) {
            // Each run's text is appended and its range remembered. Empty runs add no span, since
            // a zero-length range would carry no text.
            int start = text.length(); text.append(node.getTextContent()); int end = text.length(); if (end == start) continue;
            Element props = wChild((Element) node.getParentNode(), "rPr");
            Element bold = wChild(props, "b"), italic = wChild(props, "i"), underline = wChild(props, "u");
            // Bold is on when the b element exists and its value is not 0, false or off. Combined
            // with italic it becomes BOLD_ITALIC in one span.
            int spanStyle = bold == null || Arrays.asList("0", "false", "off").contains(wVal(bold)) ? Typeface.NORMAL : Typeface.BOLD;
            if (italic != null && !Arrays.asList("0", "false", "off").contains(wVal(italic))) spanStyle = spanStyle == Typeface.BOLD ? Typeface.BOLD_ITALIC : Typeface.ITALIC;
            text.setSpan(new StyleSpan(spanStyle), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The size is halved with integer division and then scaled by zoom. sz 23 becomes 11
            // pt, or 14 at 130%. Values outside 1–100 pt or not numeric leave the run at the view
            // size, and the result is kept at least 6.
            String sizeText = wVal(wChild(props, "sz"));
            // w:sz is given in half-points
            try { int sizePoints = Integer.parseInt(sizeText) / 2; if (sizePoints > 0 && sizePoints <= 100) text.setSpan(new android.text.style.AbsoluteSizeSpan(Math.max(6, sizePoints * zoom / 100), true), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (NumberFormatException ignored) {}
            // Any underline value except none is drawn as a plain underline.
            if (underline != null && !wVal(underline).equals("none")) text.setSpan(new android.text.style.UnderlineSpan(), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            String color = wVal(wChild(props, "color"));
            // Only six-digit hex colors are used, so values such as auto are ignored.
            if (color.matches("[A-Fa-f0-9]{6}")) text.setSpan(new android.text.style.ForegroundColorSpan(Color.parseColor("#" + color)), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            String highlight = wVal(wChild(props, "highlight"));
            // Only yellow, cyan and green highlights are drawn, each with a fixed light color;
            // other names are ignored.
            if (highlight.equals("yellow") || highlight.equals("cyan") || highlight.equals("green")) text.setSpan(new android.text.style.BackgroundColorSpan(highlight.equals("yellow") ? 0xffffff87 : highlight.equals("cyan") ? 0xffa6f5ff : 0xffa3ef9c), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The text is set only when some run had text, so the placeholder set by the caller stays
        // for empty paragraphs.
        if (text.length() > 0) view.setText(text);
        String alignment = wVal(wChild(wChild(paragraph, "pPr"), "jc"));
        // w:jc center and right map to gravity. Everything else, including both, starts at the
        // left, and both additionally turns on inter-word justification below.
        view.setGravity(Gravity.CENTER_VERTICAL | ("center".equals(alignment) ? Gravity.CENTER_HORIZONTAL : "right".equals(alignment) ? Gravity.END : Gravity.START));
        view.setJustificationMode("both".equals(alignment) ? android.text.Layout.JUSTIFICATION_MODE_INTER_WORD : android.text.Layout.JUSTIFICATION_MODE_NONE);
    }

    /**
     * List dialog that passes the tapped item's index to the action and closes on selection.
     */
    private void choose(String title, String[] values, Choice action) {
        new android.app.AlertDialog.Builder(activity).setTitle(title).setItems(values, (dialog, value) -> action.take(value)).show();
    }

    /**
     * Adds a caption and a spinner to parent and returns the spinner so the dialog can read the
     * selected position when it is applied.
     */
    private Spinner drop(LinearLayout parent, String labelText, String[] values) {
        parent.addView(activity.label(labelText, 12, 0xff4a6080, true));
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter); spinner.setMinimumHeight(activity.d(42)); parent.addView(spinner);
        return spinner;
    }

    /**
     * Maps a three-way spinner: 0 becomes null (leave unchanged), 1 becomes true and 2 becomes
     * false.
     */
    private static Boolean tri(int selected) { return selected == 0 ? null : selected == 1; }
    private static String[] colorNames() {
        return new String[]{UiLanguage.tr("Tidak diubah"), UiLanguage.tr("Hitam"), UiLanguage.tr("Biru RDC"), UiLanguage.tr("Merah"), UiLanguage.tr("Hijau"), UiLanguage.tr("Putih")}; }

    /**
     * Run formatting form where position 0 of every spinner means unchanged, passed on as null.
     */
    private void formatWord(OfficePackage.Section section, OfficePackage.Block block, int run) {
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity); LinearLayout form = activity.col();
        form.setPadding(activity.d(16), activity.d(7), activity.d(16), activity.d(7)); scroll.addView(form);
        String[] triStateLabels = {UiLanguage.tr("Tidak diubah"), UiLanguage.tr("Aktif"), UiLanguage.tr("Nonaktif")};
        Spinner bold = drop(form, UiLanguage.tr("Tebal"), triStateLabels), italic = drop(form, UiLanguage.tr("Miring"), triStateLabels);
        Spinner underline = drop(form, UiLanguage.tr("Garis bawah"), triStateLabels);
        String[] fonts = OfficeStyles.fonts(); String[] fontOptions = new String[fonts.length + 1]; fontOptions[0] = UiLanguage.tr("Tidak diubah");
        System.arraycopy(fonts, 0, fontOptions, 1, fonts.length); Spinner family = drop(form, "Font", fontOptions);
        Spinner size = drop(form, UiLanguage.tr("Ukuran (pt)"), new String[]{UiLanguage.tr("Tidak diubah"), "9", "10", "11", "12", "14", "16", "18", "22", "28", "36", "48", "72"});
        Spinner color = drop(form, UiLanguage.tr("Warna teks"), colorNames());
        Spinner highlight = drop(form, UiLanguage.tr("Sorot teks"), new String[]{UiLanguage.tr("Tidak diubah"), UiLanguage.tr("Kuning"), UiLanguage.tr("Sian"), UiLanguage.tr("Hijau"), UiLanguage.tr("Hapus sorotan")});
        new android.app.AlertDialog.Builder(activity).setTitle(UiLanguage.tr("Format teks RDC Word")).setView(scroll)
                .setNegativeButton(UiLanguage.tr("Batal"), null).setPositiveButton(UiLanguage.tr("Terapkan"), (dialog, option) -> {
                    try {
                        // Font and size come from the selected label text. Color position p maps
                        // to COLORS[p-1]. Highlight position 4 sends "none" to clear an existing
                        // highlight.
                        OfficeStyles.wordRun(book, section, block, run, tri(bold.getSelectedItemPosition()),
                                tri(italic.getSelectedItemPosition()), tri(underline.getSelectedItemPosition()),
                                family.getSelectedItemPosition() == 0 ? null : family.getSelectedItem().toString(),
                                size.getSelectedItemPosition() == 0 ? null : Integer.valueOf(size.getSelectedItem().toString()),
                                color.getSelectedItemPosition() == 0 ? null : COLORS[color.getSelectedItemPosition() - 1],
                                new String[]{null, "yellow", "cyan", "green", "none"}[highlight.getSelectedItemPosition()]); redraw();
                    } catch (IllegalArgumentException error) { activity.message(UiLanguage.tr("Format belum diterapkan"), UiLanguage.tr(error.getMessage())); }
                }).show();
    }

    /**
     * Case-insensitive search over block previews in document order, stopping after 80 hits.
     * Picking a hit selects the block and moves to its page (block 47 is on page 2).
     */
    private void findText(OfficePackage.Section section) {
        textDialog(UiLanguage.tr("Cari teks RDC Word"), "", true, query -> {
            String needle = query.trim().toLowerCase(Locale.ROOT);
            if (needle.isEmpty()) return;
            java.util.List<String> labels = new ArrayList<>(); java.util.List<Integer> blocks = new ArrayList<>();
            for (int i = 0; i < section.blocks.size() && labels.size() < 80; i++) { String text = section.blocks.get(i).preview();
                if (text.toLowerCase(Locale.ROOT).contains(needle)) { blocks.add(i); labels.add(text.length() > 120 ? text.substring(0, 120) + "…" : text); } }
            if (labels.isEmpty()) { activity.message(UiLanguage.tr("Pencarian RDC Word"), UiLanguage.tr("Tidak ada hasil.")); return; }
            choose(UiLanguage.tr("Hasil pencarian"), labels.toArray(new String[0]), selected -> { int block = blocks.get(selected); page = block / BLOCKS; wordSelection = block; redraw(); }); });
    }

    /**
     * Multi-line edit of one run. Any result, empty included, replaces the run text.
     */
    private void editRun(OfficePackage.Section section, OfficePackage.Block block, int run) {
        textDialog(UiLanguage.tr("Edit teks"), block.nodes.get(run).getTextContent(), false, value -> { book.changeRun(section, block, run, value); redraw(); });
    }

    /**
     * Formula bar: an address button that opens go-to, a function picker, and a single-line input
     * limited to 12,000 characters that holds the selected cell's stored value.
     */
    private void formulaBar(OfficePackage.Section section) {
        LinearLayout bar = activity.row(); bar.setPadding(activity.d(5), activity.d(3), activity.d(5), activity.d(3));
        bar.setBackgroundColor(0xffffffff);
        bar.addView(sheetAddress = chrome.button(selectedCell + " ▾", false, () -> excelGo(section)));
        bar.addView(chrome.button("ƒx", false, () -> formula(section)));
        EditText input = new EditText(activity); sheetFormula = input;
        input.setTextSize(14); input.setTextColor(0xff0b1b37); input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12_000)});
        syncSheetFormula(section); input.setSelectAllOnFocus(true);
        input.setPadding(activity.d(8), 0, activity.d(5), 0);
        input.setBackground(activity.surface(0xfff9fbfd, 3, 0xffd3dce7));
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Hides the keyboard and writes the input to selectedCell through cellSet, which also
        // reloads the bar and redraws.
        Runnable apply = () -> {
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
            cellSet(section, input.getText().toString()); };
        input.setOnEditorActionListener((field, action, event) -> {
            // Reacts to the IME Done action and to a hardware Enter. For Enter only the key-down
            // applies, so a single press does not write twice, but the event is still consumed.
            boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (action != EditorInfo.IME_ACTION_DONE && !enterKey) return false;
            if (!enterKey || event.getAction() == KeyEvent.ACTION_DOWN) apply.run(); return true; });
        bar.addView(input, new LayoutParams(0, activity.d(38), 1));
        bar.addView(chrome.button("✓", false, apply));
        // Focus moves to this editor view itself after the bar is built.
        addView(bar); setFocusableInTouchMode(true); requestFocus();
    }

    /**
     * Reloads the bar from selectedCell and resets the snapshot that commitFormulaInput compares
     * against. It does nothing while the bar is not shown.
     */
    private void syncSheetFormula(OfficePackage.Section section) {
        if (sheetFormula == null) return;
        formulaSheet = section; formulaAddress = selectedCell; originalInput = book.cellValue(section, formulaAddress);
        sheetFormula.setText(originalInput); sheetFormula.setContentDescription(UiLanguage.tr("Bilah rumus dan isi sel ") + selectedCell);
    }

    /**
     * Package-visible, so the activity can commit before leaving. Returns true when nothing
     * changed or the write succeeded, updating the snapshot so a second call writes nothing. A
     * rejected value sets an error on the field and returns false, and callers then stop.
     */
    boolean commitFormulaInput() {
        if (sheetFormula == null) return true; String value = sheetFormula.getText().toString();
        if (value.equals(originalInput)) return true;
        try { book.changeCell(formulaSheet, formulaAddress, value); originalInput = value; return true; }
        catch (IllegalArgumentException error) { sheetFormula.setError(UiLanguage.tr(error.getMessage())); sheetFormula.requestFocus(); return false; }
    }

    /**
     * Upper-cases and trims the typed address, so " h22 " goes to H22; validation happens in
     * goToCell.
     */
    private void excelGo(OfficePackage.Section section) {
        textDialog(UiLanguage.tr("Alamat sel (misalnya H22)"), "", true, value -> goToCell(section, value.trim().toUpperCase(Locale.ROOT)));
    }

    /**
     * Pages sideways by 10 columns on wide screens and 6 otherwise, clamped to 1–COLUMN_LIMIT.
     * From first column 3, moving left on a narrow screen gives column 1.
     */
    private void moveColumns(int direction) {
        if (sheetViewport == null) return;
        int width = activity.wide() ? 10 : 6;
        int column = Math.max(1, Math.min(SheetRows.COLUMN_LIMIT, sheetViewport.firstCol() + direction * width));
        sheetViewport.go(sheetViewport.firstRow(), column);
    }

    /**
     * null (nothing on the clipboard) is ignored. syncSheetFormula runs before redraw so the
     * commit inside redraw finds the bar equal to the new value and does not write older typed
     * text back over it.
     */
    private void cellSet(OfficePackage.Section section, String value) {
        if (value == null) return;
        try { book.changeCell(section, selectedCell, value); syncSheetFormula(section); redraw(); }
        catch (IllegalArgumentException error) { activity.message(UiLanguage.tr("Sel belum diubah"), UiLanguage.tr(error.getMessage())); }
    }

    /**
     * A cell with no look counts as not bold, so the B button then turns bold on.
     */
    private boolean currentBold(OfficePackage.Section section) {
        OfficeStyles.CellLook look = OfficeStyles.cellLook(book, section, selectedCell); return look != null && look.bold;
    }

    /**
     * Sets bold, alignment or number format on selectedCell, where null leaves that aspect
     * unchanged. The number codes are passed on to OfficeStyles as given.
     */
    private void cellStyle(OfficePackage.Section section, Boolean bold, String align, Integer numberFormat) {
        try { OfficeStyles.sheetCell(book, section, selectedCell, bold, null, align, numberFormat); redraw(); }
        catch (IllegalArgumentException error) { activity.message(UiLanguage.tr("Format belum diterapkan"), UiLanguage.tr(error.getMessage())); }
    }

    /**
     * Uses the row or column of the selected cell as the insert position.
     */
    private void insertSheetRange(OfficePackage.Section section, boolean rows) {
        insertSheetRange(section, rows, OfficePackage.position(selectedCell)[rows ? 0 : 1]);
    }

    /**
     * Offers before or after the given row or column. The picked index (0 or 1) is added to the
     * position, so After on column C (3) inserts at 4.
     */
    private void insertSheetRange(OfficePackage.Section section, boolean rows, int position) {
        if (!commitFormulaInput()) return;
        String noun = UiLanguage.tr(rows ? "baris" : "kolom");
        String marker = rows ? Integer.toString(position) : OfficePackage.address(1, position).replace("1", "");
        choose(UiLanguage.tr("Sisipkan ") + noun + UiLanguage.tr(" di ") + marker,
                new String[]{UiLanguage.tr("Sebelum ") + marker, UiLanguage.tr("Sesudah ") + marker}, after -> {
                    int inserted = position + after;
                    // After inserting, the selection moves onto the new row or column and keeps
                    // its other coordinate. A failure from the insert is shown with the noun in
                    // the title.
                    try { SheetInsert.apply(book, section, rows, inserted);
                        int[] cell = OfficePackage.position(selectedCell); goToCell(section, OfficePackage.address(rows ? inserted : cell[0], rows ? cell[1] : inserted));
                    } catch (IllegalArgumentException error) {
                        activity.message(UiLanguage.tr("Belum bisa menyisipkan ") + noun, UiLanguage.tr(error.getMessage()));
                    }
                });
    }

    /**
     * Suggests "Sheet n+1" as the name. After adding, it switches to the last section, where the
     * new sheet is expected.
     */
    private void sheetAdd() {
        textDialog(UiLanguage.tr("Nama worksheet baru"), "Sheet " + (book.sections.size() + 1), true, label -> {
            try { OfficeLayouts.addSheet(book, label); switchSection(book.sections.size() - 1); }
            catch (Exception error) { activity.message(UiLanguage.tr("Worksheet belum dibuat"), UiLanguage.tr(error.getMessage())); }
        });
    }

    /**
     * Bottom strip with column paging, a new-sheet button that works only in edit mode, and a
     * window of sheet tabs.
     */
    private void sheetTabs() {
        android.widget.HorizontalScrollView scroller = new android.widget.HorizontalScrollView(activity);
        LinearLayout tabs = activity.row(); tabs.setBackgroundColor(0xffeef3f0);
        tabs.addView(chrome.button("‹", false, () -> moveColumns(-1)));
        tabs.addView(chrome.button("›", false, () -> moveColumns(1)));
        tabs.addView(chrome.button("+", false, sheetEditing ? this::sheetAdd : null));
        // Shows at most 18 tabs starting 8 before the current sheet, so sheet 20 of 40 shows tabs
        // 12–29. A "Semua sheet" button appears when some are cut off.
        int first = Math.max(0, part - 8); int last = Math.min(book.sections.size(), first + 18);
        View active = null;
        for (int i = first; i < last; i++) {
            int index = i;
            View tab = chrome.button(book.sections.get(i).label, i == part, () -> switchSection(index));
            tabs.addView(tab); if (i == part) active = tab;
        }
        if (first > 0 || last < book.sections.size()) tabs.addView(chrome.button(UiLanguage.tr("Semua sheet"), false, this::selectPart));
        scroller.addView(tabs); addView(scroller); View selected = active;
        // Scrolls after layout, since getLeft and getWidth are 0 before it, to bring the active
        // tab near the middle of the strip.
        if (selected != null) scroller.post(() -> scroller.scrollTo(Math.max(0, selected.getLeft() - scroller.getWidth() / 2), 0));
    }

    /**
     * Adds a slide and switches to the last section, where it is expected to land. Any exception
     * is shown as a message.
     */
    private void slideAdd() {
        try { OfficeLayouts.addSlide(book); switchSection(book.sections.size() - 1); }
        catch (Exception error) { activity.message(UiLanguage.tr("Slide belum ditambah"), UiLanguage.tr(error.getMessage())); }
    }

    /**
     * Empty text inserts nothing.
     */
    private void slideTextBox(OfficePackage.Section section) {
        textDialog(UiLanguage.tr("Isi kotak teks"), "", false, value -> { if (!value.isEmpty()) { OfficeLayouts.slideInsert(book, section, "text", value); redraw(); } });
    }

    /**
     * Shapes are inserted with empty text; mode names the shape kind for OfficeLayouts.
     */
    private void slideShape(OfficePackage.Section section, String mode) { OfficeLayouts.slideInsert(book, section, mode, ""); redraw(); }
    private void transition(OfficePackage.Section section, String mode) { OfficeLayouts.slideTransition(book, section, mode); redraw(); }
    private void slideBackground(OfficePackage.Section section) {
        choose(UiLanguage.tr("Warna latar slide"), new String[]{UiLanguage.tr("Putih"), UiLanguage.tr("Biru pucat"), UiLanguage.tr("Krem"), UiLanguage.tr("Abu terang")}, option -> {
            OfficeLayouts.slideBackground(book, section, new String[]{"FFFFFF", "E9F3FF", "FFF3DC", "E8EBEF"}[option]); redraw(); });
    }

    /**
     * Collects the blocks whose first text node has this exact p:sp element as nearest ancestor;
     * the identity check ties blocks to the picked shape. A null shape yields an empty list.
     */
    private ArrayList<OfficePackage.Block> slideBlocks(OfficePackage.Section section, Element shape) {
        ArrayList<OfficePackage.Block> found = new ArrayList<>();
        if (shape == null) return found;
        for (OfficePackage.Block block : section.blocks)
            if (!block.nodes.isEmpty()
                    && OfficePackage.nearest(block.nodes.get(0), "http://schemas.openxmlformats.org/presentationml/2006/main", "sp") == shape) found.add(block);
        return found;
    }

    private void editSlideText(OfficePackage.Section section, Element shape) {
        ArrayList<OfficePackage.Block> blocks = slideBlocks(section, shape);
        if (blocks.isEmpty()) { activity.message(UiLanguage.tr("Pilih kotak teks"), UiLanguage.tr("Ketuk kotak teks di slide, atau tambahkan kotak teks baru.")); return; }
        chooseSlideBlock(blocks, block -> withRun(block, run -> editRun(section, block, run)));
    }

    /**
     * Callers pass a non-empty list. A single block is used directly; otherwise the user picks one
     * by a preview cut to 80 characters.
     */
    private void chooseSlideBlock(java.util.List<OfficePackage.Block> blocks, WordBlock action) {
        if (blocks.size() == 1) { action.apply(blocks.get(0)); return; }
        java.util.List<String> labels = new ArrayList<>();
        for (OfficePackage.Block block : blocks) { String value = block.preview();
            labels.add(value.length() > 80 ? value.substring(0, 80) + "…" : value.isEmpty() ? UiLanguage.tr("(Kosong)") : value); }
        choose(UiLanguage.tr("Pilih paragraf slide"), labels.toArray(new String[0]), index -> action.apply(blocks.get(index)));
    }

    /**
     * Lists every text block on the slide, regardless of which shape is selected.
     */
    private void slideTextList(OfficePackage.Section section) {
        if (section.blocks.isEmpty()) { activity.message(UiLanguage.tr("Teks slide"), UiLanguage.tr("Belum ada teks yang dapat diubah.")); return; }
        chooseSlideBlock(section.blocks, block -> withRun(block, run -> editRun(section, block, run)));
    }

    /**
     * Works only on blocks of the shape selected on the canvas; with none selected it asks the
     * user to pick a text box.
     */
    private void withSlideRun(OfficePackage.Section section, SlideRun action) {
        java.util.List<OfficePackage.Block> blocks = slideBlocks(section, slideSelection);
        if (blocks.isEmpty()) { activity.message(UiLanguage.tr("Pilih teks"), UiLanguage.tr("Pilih kotak teks di kanvas.")); return; }
        chooseSlideBlock(blocks, block -> withRun(block, run -> action.edit(block, run)));
    }

    /**
     * Slide text format form. Position 0 means unchanged, and color position p maps to COLORS[p-1]
     * as in formatWord.
     */
    private void formatSlideSelection(OfficePackage.Section section) {
        withSlideRun(section, (block, run) -> {
            LinearLayout form = activity.col(); form.setPadding(activity.d(16), activity.d(8), activity.d(16), activity.d(8));
            Spinner bold = drop(form, UiLanguage.tr("Tebal"), new String[]{UiLanguage.tr("Tidak diubah"), UiLanguage.tr("Aktif"), UiLanguage.tr("Nonaktif")});
            Spinner size = drop(form, UiLanguage.tr("Ukuran (pt)"), new String[]{UiLanguage.tr("Tidak diubah"), "12", "16", "20", "24", "28", "36", "44", "54", "72"});
            Spinner color = drop(form, UiLanguage.tr("Warna teks"), colorNames());
            new android.app.AlertDialog.Builder(activity).setTitle(UiLanguage.tr("Format teks slide")).setView(form)
                    .setNegativeButton(UiLanguage.tr("Batal"), null).setPositiveButton(UiLanguage.tr("Terapkan"), (dialog, option) -> {
                        OfficeLayouts.slideFormat(book, section, block, run,
                                size.getSelectedItemPosition() == 0 ? null : Integer.valueOf(size.getSelectedItem().toString()),
                                tri(bold.getSelectedItemPosition()),
                                color.getSelectedItemPosition() == 0 ? null : COLORS[color.getSelectedItemPosition() - 1]); redraw(); }).show();
        });
    }

    /**
     * Asks for confirmation, then deletes the selected shape and clears the selection so the stale
     * element is not reused.
     */
    private void slideDelete(OfficePackage.Section section) {
        if (slideSelection == null) { activity.message(UiLanguage.tr("Hapus objek"), UiLanguage.tr("Pilih objek atau gambar dulu.")); return; }
        new android.app.AlertDialog.Builder(activity).setTitle(UiLanguage.tr("Hapus objek yang dipilih?")).setNegativeButton(UiLanguage.tr("Batal"), null)
                .setPositiveButton(UiLanguage.tr("Hapus"), (dialog, option) -> {
                    OfficeLayouts.slideDelete(book, section, slideSelection); slideSelection = null; redraw(); }).show();
    }

    /**
     * Wide screens put a vertical thumbnail column left of the canvas; narrow screens put a
     * horizontal strip above it.
     */
    private void slides(OfficePackage.Section section) {
        LinearLayout workspace = activity.wide() ? activity.row() : activity.col();
        workspace.setGravity(Gravity.TOP); addView(workspace, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        if (thumbs) {
            LinearLayout strip = activity.wide() ? activity.col() : activity.row();
            strip.setPadding(activity.d(6), activity.d(6), activity.d(6), activity.d(6)); strip.setBackgroundColor(0xfff3f5f8);
            // Shows up to 14 thumbnails starting 5 before the current slide. A "Semua slide"
            // button appears when some are left out.
            int first = Math.max(0, part - 5); int last = Math.min(book.sections.size(), first + 14);
            for (int i = first; i < last; i++) {
                int index = i;
                String preview = book.sections.get(i).blocks.isEmpty() ? UiLanguage.tr("Slide kosong") : book.sections.get(i).blocks.get(0).preview();
                TextView thumb = activity.label((i + 1) + "\n" + preview, 12, i == part ? chrome.accent : 0xff0b1b37, true);
                thumb.setGravity(Gravity.CENTER); thumb.setPadding(activity.d(4), activity.d(3), activity.d(4), activity.d(3));
                thumb.setMaxLines(3);
                thumb.setEllipsize(TextUtils.TruncateAt.END);
                thumb.setBackground(activity.surface(i == part ? 0xffffefe8 : 0xffffffff, 3, i == part ? chrome.accent : 0xffd0d8e0));
                thumb.setOnClickListener(view -> switchSection(index));
                LayoutParams thumbParams = new LayoutParams(activity.d(activity.wide() ? 112 : 100), activity.d(activity.wide() ? 66 : 54));
                thumbParams.setMargins(0, 0, activity.d(5), activity.d(5)); strip.addView(thumb, thumbParams);
            }
            if (first > 0 || last < book.sections.size()) strip.addView(chrome.button(UiLanguage.tr("Semua slide"), false, this::selectPart));
            if (activity.wide()) { android.widget.ScrollView scroll = new android.widget.ScrollView(activity); scroll.addView(strip); workspace.addView(scroll, new LayoutParams(activity.d(133), LayoutParams.MATCH_PARENT)); }
            else { android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(activity); scroll.addView(strip); workspace.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); }
        }
        // The canvas reports taps, edit requests and drags. A drag passes the canvas size so
        // OfficeLayouts can scale the pixel offsets to slide units; the moved shape stays
        // selected.
        workspace.addView(new SlideCanvas(activity, book, section, slideSelection, false, new SlideCanvas.Events() {
            @Override public void select(Element shape) { slideSelection = shape; redraw(); }
            @Override public void edit(Element shape) { editSlideText(section, shape); }
            @Override public void move(Element shape, int dx, int dy, int canvasWidth, int canvasHeight) {
                OfficeLayouts.slideMove(book, section, shape, dx, dy, canvasWidth, canvasHeight); slideSelection = shape; redraw(); }
        }), activity.wide() ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1) : new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout controls = activity.row(); controls.setPadding(activity.d(6), activity.d(3), activity.d(6), activity.d(3));
        controls.setBackgroundColor(0xffffffff);
        // The arrows get null actions at the first and last slide.
        controls.addView(chrome.button("‹", false, part > 0 ? () -> switchSection(part - 1) : null));
        TextView status = activity.label("Slide " + (part + 1) + " / " + book.sections.size()
                + UiLanguage.tr(" · Pratinjau dasar"), 12, 0xff4a6080, true);
        status.setGravity(Gravity.CENTER); controls.addView(status, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        controls.addView(chrome.button("›", false, part + 1 < book.sections.size() ? () -> switchSection(part + 1) : null));
        controls.addView(chrome.button("▷", true, () -> present(part)));
        addView(controls);
    }

    /**
     * Full-screen slideshow in its own dialog. It starts at startPart and navigates independently
     * of part. current is a one-element array so the button lambdas can change it, and paint sits
     * in an array so it can call itself.
     */
    private void present(int startPart) {
        android.app.Dialog dialog = new android.app.Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        final int[] current = {startPart}; final Runnable[] paint = new Runnable[1];
        paint[0] = () -> {
            LinearLayout screen = activity.col(); screen.setBackgroundColor(0xff14181e);
            OfficePackage.Section section = book.sections.get(current[0]);
            SlideCanvas canvas = new SlideCanvas(activity, book, section, null, true, null);
            screen.addView(canvas, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            String entrance = OfficeLayouts.transition(section);
            // fade starts the canvas invisible and animates it in over 360 ms. push waits for
            // layout, because width is 0 before it, then slides the canvas in from the right over
            // 380 ms.
            if (entrance.equals("fade")) { canvas.setAlpha(0); canvas.post(() -> canvas.animate().alpha(1).setDuration(360).start()); }
            else if (entrance.equals("push")) {
                canvas.post(() -> { canvas.setTranslationX(canvas.getWidth()); canvas.animate().translationX(0).setDuration(380).start(); });
            }
            LinearLayout controls = activity.row(); controls.setPadding(activity.d(7), activity.d(4), activity.d(7), activity.d(8));
            // Each navigation rebuilds the whole content view with the new slide's transition. The
            // arrows get null actions at either end.
            controls.addView(chrome.button("‹", false, current[0] > 0 ? () -> { current[0]--; paint[0].run(); } : null));
            TextView status = activity.label("Slide " + (current[0] + 1) + " / " + book.sections.size(), 13, 0xffffffff, true);
            status.setGravity(Gravity.CENTER); controls.addView(status, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            controls.addView(chrome.button("›", false, current[0] + 1 < book.sections.size() ? () -> { current[0]++; paint[0].run(); } : null));
            controls.addView(chrome.button(UiLanguage.tr("Tutup"), true, dialog::dismiss));
            screen.addView(controls); dialog.setContentView(screen);
        };
        paint[0].run(); dialog.show();
    }

    /**
     * Builds the grid for one sheet, with an optional filtered row list and a model that resolves
     * and caches cell displays.
     */
    private void sheet(OfficePackage.Section section) {
        SheetFilter filter = sheetFilters.get(section);
        int[] rows = null;
        if (filter != null) {
            // With a filter the visible rows are row 1 plus each row whose filter-column cell
            // contains the query, ignoring case. A filter on B for "ok" with B3 "OK" and B7 "okay"
            // gives rows 1, 3 and 7 in order.
            java.util.TreeSet<Integer> matches = new java.util.TreeSet<>(); matches.add(1);
            String needle = filter.query().toLowerCase(Locale.ROOT);
            for (String address : section.cells.keySet()) {
                int[] coordinate = OfficePackage.position(address);
                if (coordinate[1] == filter.column() && book.cellValue(section, address).toLowerCase(Locale.ROOT).contains(needle))
                    matches.add(coordinate[0]);
            }
            // rows stays null when no filter is set, which SheetRows receives to mean no row list.
            rows = matches.stream().mapToInt(Integer::intValue).toArray();
        }
        SheetRows data = new SheetRows(rows);
        boolean freeze = frozenFirstRow.contains(section);
        TextView info = activity.label("", 12, 0xff4a6080, true); info.setGravity(Gravity.CENTER);
        info.setPadding(activity.d(4), activity.d(5), activity.d(4), activity.d(5));
        // Looks keyed by the cell's s attribute, so all cells sharing a style index reuse the look
        // computed for the first such cell.
        Map<String, OfficeStyles.CellLook> styles = new HashMap<>();
        SheetGrid grid = new SheetGrid(activity, data, rowHeaders, freeze, gridLines, gridX, gridY,
                excelZoom, new SheetGrid.Model() {
            // Both the display cache and the formula evaluator live only as long as this grid.
            // Each redraw builds a new grid, so edits are picked up.
            LocalFormula calculations = new LocalFormula(book, section);
            final Map<String, SheetGrid.Display> cache = new HashMap<>();
            @Override public SheetGrid.Display cell(int row, int column) {
                String address = OfficePackage.address(row, column);
                SheetGrid.Display cached = cache.get(address);
                if (cached != null) return cached;
                // Past 6500 cached cells both the cache and the evaluator are replaced, limiting
                // memory while scrolling large sheets.
                if (cache.size() >= 6500) { cache.clear(); calculations = new LocalFormula(book, section); }
                Element node = section.cells.get(address);
                String value = node == null ? "" : book.cellValue(section, address);
                String style = node == null ? null : node.getAttribute("s");
                // Cells missing from section.cells show empty and unstyled without calling
                // cellValue.
                OfficeStyles.CellLook look = style == null ? null :
                        styles.computeIfAbsent(style, s -> OfficeStyles.cellLook(book, section, address));
                // Values starting with = are shown as computed results unless showFormulas is on;
                // other values are shown as stored.
                SheetGrid.Display display = new SheetGrid.Display(
                        !showFormulas && value.startsWith("=") ? calculations.shown(address, value) : value, look);
                cache.put(address, display); return display;
            }
            @Override public SheetGrid.Cell anchor() { int[] slot = OfficePackage.position(selectedCell); return new SheetGrid.Cell(slot[0], slot[1]); }
            @Override public SheetGrid.Cell endpoint() { return rangeEnd; }
            @Override public CellRange range() { return range; }
            // While an end cell is being picked, a tap finishes the range and repaints without a
            // rebuild. Tapping the already selected cell in edit mode, with no range, opens its
            // editor. Any other tap drops the range and selects the cell.
            @Override public void tap(SheetGrid.Cell cell) {
                if (!commitFormulaInput()) return;
                if (pickRangeEnd) { extendRange(cell, true); sheetViewport.invalidate(); return; }
                String address = cell.address();
                if (range == null && sheetEditing && address.equals(selectedCell)) {
                    editCell(section, address); return;
                }
                range = null; rangeEnd = null; selectedCell = address; redraw();
            }
            @Override public void begin(SheetGrid.Cell cell) { beginRange(cell); }
            @Override public void extend(SheetGrid.Cell cell, boolean finish) { extendRange(cell, finish); }
            // Tapping a row or column header offers an insert at that position, in edit mode only.
            @Override public void header(boolean rows, int position) {
                if (sheetEditing) insertSheetRange(section, rows, position);
            }
            // Stores scroll and zoom so the next grid reopens at the same place. The info text is
            // replaced only when it changes, to avoid needless relayouts during scrolling.
            @Override public void position(double x, double y, float scale, int firstRow, int lastRow) {
                gridX = x; gridY = y; excelZoom = scale;
                String text = UiLanguage.tr("Baris") + " " + firstRow + "–" + lastRow + " · "
                        + Math.round(scale) + "%" + (filter == null ? "" : UiLanguage.tr(" · Filter aktif"))
                        + (freeze ? UiLanguage.tr(" · Baris 1 beku") : "");
                if (!text.contentEquals(info.getText())) info.setText(text);
            }
        });
        sheetViewport = grid;
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1)); addView(info);
    }

    /**
     * Jumps to an address typed or picked by search. Any IllegalArgumentException thrown while
     * resolving or moving is shown as a message.
     */
    private void goToCell(OfficePackage.Section section, String address) {
        if (!commitFormulaInput()) return;
        try {
            int[] coordinate = OfficePackage.position(address);
            selectedCell = address; range = null; rangeEnd = null; pickRangeEnd = false;
            SheetFilter filter = sheetFilters.get(section);
            // If the view filter hides the target row, the filter is dropped so the cell can be
            // seen. Row 1 is always visible and never triggers this.
            if (filter != null && coordinate[0] != 1 && !book.cellValue(section,
                    OfficePackage.address(coordinate[0], filter.column())).toLowerCase(Locale.ROOT)
                    .contains(filter.query().toLowerCase(Locale.ROOT))) {
                sheetFilters.remove(section);
                redraw(); Toast.makeText(activity, UiLanguage.tr("Filter dilepas agar sel tujuan terlihat."), Toast.LENGTH_SHORT).show();
            } else redraw();
            // Scrolls after the redraw so sheetViewport is the newly built grid.
            if (sheetViewport != null) sheetViewport.go(coordinate[0], coordinate[1]);
        } catch (IllegalArgumentException error) {
            activity.message(UiLanguage.tr("Alamat sel"), UiLanguage.tr(error.getMessage()));
        }
    }

    /**
     * Every spinner's labels line up by index with the value array below, and position 0 is null
     * (unchanged). Fill "NONE" asks for the fill to be removed.
     */
    private void formatCell(OfficePackage.Section section, String address) {
        LinearLayout form = activity.col(); form.setPadding(activity.d(16), activity.d(8), activity.d(16), activity.d(8));
        Spinner bold = drop(form, UiLanguage.tr("Tebal"), new String[]{UiLanguage.tr("Tidak diubah"), UiLanguage.tr("Aktif"), UiLanguage.tr("Nonaktif")});
        Spinner fill = drop(form, UiLanguage.tr("Latar sel"), new String[]{UiLanguage.tr("Tidak diubah"), UiLanguage.tr("Kuning"), UiLanguage.tr("Biru muda"), UiLanguage.tr("Hijau muda"), UiLanguage.tr("Merah muda"), UiLanguage.tr("Hapus warna")});
        Spinner align = drop(form, UiLanguage.tr("Perataan"), new String[]{UiLanguage.tr("Tidak diubah"), UiLanguage.tr("Kiri"), UiLanguage.tr("Tengah"), UiLanguage.tr("Kanan"), UiLanguage.tr("Otomatis")});
        Spinner number = drop(form, UiLanguage.tr("Tipe angka"), new String[]{UiLanguage.tr("Tidak diubah"), UiLanguage.tr("Umum"), UiLanguage.tr("Angka 2 desimal"), UiLanguage.tr("Persen"), UiLanguage.tr("Tanggal"), UiLanguage.tr("Rupiah")});
        new android.app.AlertDialog.Builder(activity).setTitle(UiLanguage.tr("Format sel ") + address).setView(form)
                .setNegativeButton(UiLanguage.tr("Batal"), null).setPositiveButton(UiLanguage.tr("Terapkan"), (dialog, option) -> {
                    try {
                        OfficeStyles.sheetCell(book, section, address, tri(bold.getSelectedItemPosition()),
                                new String[]{null, "FFF1A6", "D8E9FF", "DDF5DA", "FFE2E8", "NONE"}[fill.getSelectedItemPosition()],
                                new String[]{null, "left", "center", "right", "general"}[align.getSelectedItemPosition()],
                                new Integer[]{null, 0, 2, 9, 14, -1}[number.getSelectedItemPosition()]); redraw();
                    } catch (IllegalArgumentException error) { activity.message(UiLanguage.tr("Format belum diterapkan"), UiLanguage.tr(error.getMessage())); }
                }).show();
    }

    /**
     * Picks one of five functions, then asks for its range through formulaRange.
     */
    private void formula(OfficePackage.Section section) {
        if (!commitFormulaInput()) return;
        String[] names = {"SUM", "AVERAGE", "MIN", "MAX", "COUNT"};
        choose(UiLanguage.tr("Rumus untuk ") + selectedCell, names, function -> formulaRange(section, names[function]));
    }

    /**
     * target is captured before the dialog, so the formula goes into the cell that was selected
     * when the command started even if the selection changes meanwhile.
     */
    private void formulaRange(OfficePackage.Section section, String name) {
        if (!commitFormulaInput()) return;
        String target = selectedCell;
        textDialog(UiLanguage.tr("Rentang ") + name + UiLanguage.tr(" (misalnya B2:B8)"), "", true, value -> {
            try {
                String[] parts = value.trim().toUpperCase(Locale.ROOT).split(":", -1);
                if (parts.length != 2) throw new IllegalArgumentException(UiLanguage.tr("Gunakan dua alamat, misalnya B2:B8."));
                // Two bare column letters (optionally with $) such as B:B count as whole columns.
                // For the overlap check they are expanded to rows 1 and ROW_LIMIT.
                boolean columns = parts[0].matches("[$]?[A-Z]{1,3}") && parts[1].matches("[$]?[A-Z]{1,3}");
                String start = parts[0].replace("$", ""), end = parts[1].replace("$", "");
                int[] first = OfficePackage.position(start + (columns ? "1" : "")), last = OfficePackage.position(end + (columns ? Integer.toString(SheetRows.ROW_LIMIT) : ""));
                int[] cell = OfficePackage.position(target);
                // Rejects a target inside the range: with B2:B8, B9 is accepted but B5 throws.
                if (cell[0] >= Math.min(first[0], last[0]) && cell[0] <= Math.max(first[0], last[0]) &&
                        cell[1] >= Math.min(first[1], last[1]) && cell[1] <= Math.max(first[1], last[1]))
                    throw new IllegalArgumentException(UiLanguage.tr("Sel tujuan tidak boleh masuk ke dalam rentang."));
                // The formula text keeps the parts as the user typed them, uppercased and with any
                // $ signs.
                book.changeCell(section, target, "=" + name + "(" + parts[0] + ":" + parts[1] + ")"); redraw();
            } catch (IllegalArgumentException error) { activity.message(UiLanguage.tr("Rumus belum diterapkan"), UiLanguage.tr(error.getMessage())); }
        });
    }

    private void editCell(OfficePackage.Section section, String address) {
        if (!commitFormulaInput()) return; selectedCell = address;
        // Accepts 1–3 capital letters followed by a row from 1 to 9999999 without leading zeros.
        // selectedCell is set before this check, so a rejected address still becomes the
        // selection.
        if (!address.matches("[A-Z]{1,3}[1-9][0-9]{0,6}")) { activity.message(UiLanguage.tr("Alamat sel"), UiLanguage.tr("Gunakan format sel seperti B12.")); return; }
        textDialog(UiLanguage.tr("Sel ") + address, book.cellValue(section, address), true, value -> {
            try { book.changeCell(section, address, value); redraw(); }
            catch (IllegalArgumentException error) { activity.message(UiLanguage.tr("Sel belum diubah"), UiLanguage.tr(error.getMessage())); }
        });
    }

    /**
     * Shared text prompt with a 12,000 character limit and the cursor at the end. The keyboard is
     * forced open, and the action runs only on the positive button.
     */
    private void textDialog(String title, String value, boolean singleLine, Input action) {
        EditText input = new EditText(activity); input.setSingleLine(singleLine);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12_000)});
        input.setText(value); input.setSelection(input.getText().length());
        LinearLayout form = activity.col(); form.setPadding(activity.d(18), 0, activity.d(18), 0); form.addView(input);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setTitle(title).setView(form)
                .setNegativeButton(UiLanguage.tr("Batal"), null).setPositiveButton(UiLanguage.tr("Terapkan"), (clicked, option) -> action.enter(input.getText().toString())).create();
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        input.requestFocus(); dialog.show();
    }
}
