/*
 * Runs the app's single activity: it builds the home grid of file kinds, opens a picked or
 * incoming file by copying it into the cache and handing it on by extension, and writes editor
 * output through the system save dialog or a share sheet. show swaps screens and records the
 * current one, so back presses and configuration changes reach an office editor only while it is
 * on screen. Blocking reads and writes go through work on one worker thread, which answers on the
 * UI thread and shows failures in a dialog. The picker and save flows keep their callback in a
 * field between startActivityForResult and onActivityResult, so only the latest request of each
 * kind is answered.
 */
package com.alnonia.office;

import static com.alnonia.office.UiLanguage.tr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The start and the hub: the home screen, opening a file and handing it to its editor, saving
 * and sharing what an editor writes, and the small view helpers the editors build with.
 */
public final class MainActivity extends Activity {
    /** Writes one file's bytes; saving, sharing and printing call it with their own stream. */
    interface DesignWriter { void write(OutputStream out) throws Exception; }

    /**
     * Request codes by which onActivityResult tells a picked file from a chosen save location.
     */
    private static final int PICK = 41, CREATE = 42;
    /**
     * The OOXML MIME types: the home tiles filter the picker with them, and officeType chooses one
     * for saving and sharing.
     */
    private static final String WORD = "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            EXCEL = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            PPT = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    /** Every blocking read and write runs here, one at a time, and answers on the UI thread. */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AccountScreen account;
    /**
     * screen is whatever show last displayed; home is built on first use and the same view is
     * reused afterwards.
     */
    private View screen, home;
    /**
     * Set by office; show clears it whenever a view other than an OfficeEditor is shown.
     */
    private OfficeEditor editor;
    /**
     * The part and page that office passes to a new OfficeEditor; open resets both to 0 for every
     * newly opened package.
     */
    private int officePart, officePage;
    /**
     * Pending callbacks for the picker and the save dialog; a new request replaces the one stored
     * before it.
     */
    private BiConsumer<File, String> picked;
    private DesignWriter saving;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        account = new AccountScreen(this);
        // Home goes on screen before the launch intent is handled, so a file opened from another
        // app replaces home once its copy finishes.
        home();
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the one that first
        // started the activity.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onDestroy() {
        account.close();
        // shutdownNow interrupts the running job and drops queued ones; a result that still
        // arrives is skipped by the isDestroyed check in work.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration next) {
        super.onConfigurationChanged(next);
        // Only an editor currently on screen is told about the change.
        if (editor != null && screen == editor) editor.configurationChanged();
    }

    @Override
    public void onBackPressed() {
        if (screen == home) { super.onBackPressed(); return; }
        // Leaving the office editor first commits a formula being typed; if commitFormulaInput
        // returns false, back does nothing and the editor stays.
        if (editor != null && screen == editor && !editor.commitFormulaInput()) return;
        home();
    }

    private void handle(Intent intent) {
        // Only VIEW intents with data are handled: a URI that VpsGoogle.isCallback accepts goes to
        // the account screen, and any other URI is copied and opened as a file.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        if (VpsGoogle.isCallback(intent.getData())) account.callback(intent.getData());
        else copy(intent.getData(), this::open);
    }

    /** Shows one screen in place of the current one; back from any screen but home goes home. */
    void show(View next) {
        screen = next;
        // Showing any other view drops the editor reference, so back and configuration changes
        // stop going to it.
        if (!(next instanceof OfficeEditor)) editor = null;
        setContentView(next);
    }

    void home() {
        if (home == null) home = homeScreen();
        show(home);
    }

    private View homeScreen() {
        LinearLayout page = col();
        page.setPadding(d(16), d(18), d(16), d(16));
        page.setBackgroundColor(0xfff4f6fa);
        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label(getString(R.string.app_name), 22, 0xff0b1b37, true);
        weighted(top, title);
        top.addView(tile("account", tr("Akun"), 0xff2255ee, false, () -> account.show()));
        page.addView(top);
        page.addView(label(tr("Buka file untuk mulai bekerja"), 14, 0xff55627a, false));
        gap(page, 12);
        Object[][] kinds = {
                {"WORD", "Word", 0xff2059a5, new String[]{WORD}},
                {"EXCEL", "Excel", 0xff177146, new String[]{EXCEL}},
                {"PPT", "PowerPoint", 0xffa6341c, new String[]{PPT}},
                {"PDF", "PDF", 0xffc62f3a, new String[]{"application/pdf"}},
                {"FOTO", tr("Foto"), 0xff7a4dd8, new String[]{"image/png", "image/jpeg"}},
                {"PSD", "PSD", 0xff1f6fb8, new String[]{"*/*"}},
                {"CAD", "DXF / DWG", 0xff3b4a5c, new String[]{"*/*"}},
                {"OBJ", "OBJ 3D", 0xff0f7c80, new String[]{"*/*"}},
                {"SVG", "SVG", 0xffd9822b, new String[]{"image/svg+xml"}},
                {"CDR", "CDR", 0xff2f9e44, new String[]{"*/*"}},
                {"SKP", "SKP", 0xffb3261e, new String[]{"*/*"}}};
        // Four tiles per row on screens at least 600 dp wide, three otherwise.
        int columns = wide() ? 4 : 3;
        LinearLayout line = null;
        // The loop runs one step past the table so the new-design tile comes last, and a new row
        // starts at every multiple of columns. With 11 kinds that makes 12 tiles: 4 full rows of
        // 3, or 3 full rows of 4.
        for (int i = 0; i <= kinds.length; i++) {
            if (i % columns == 0) { line = row(); page.addView(line); }
            if (i == kinds.length) {
                weighted(line, tile("plus", tr("Desain baru"), 0xffd9822b, true, () -> VectorEditor.create(this)));
                continue;
            }
            String[] types = (String[]) kinds[i][3];
            weighted(line, tile((String) kinds[i][0], (String) kinds[i][1], (Integer) kinds[i][2], true, () -> pick(types, this::open)));
        }
        // Pads the last row with empty weighted views so its tiles keep the width of the rows
        // above. With 12 tiles the remainder is 0 for both 3 and 4 columns and nothing is added;
        // with 13 tiles and 4 columns, rest runs 1, 2, 3 and adds three spacers.
        for (int rest = (kinds.length + 1) % columns; rest > 0 && rest < columns; rest++) weighted(line, new View(this));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        return scroll;
    }

    private View tile(String mark, String text, int ink, boolean paper, Runnable open) {
        LinearLayout tile = col();
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(d(6), d(8), d(6), d(8));
        tile.setContentDescription(text);
        tile.setOnClickListener(view -> open.run());
        // Paper tiles draw a 56 by 64 dp page; the account tile uses a 32 dp square.
        tile.addView(new WorkspaceArt(this, mark, ink, paper, paper), new LinearLayout.LayoutParams(d(paper ? 56 : 32), d(paper ? 64 : 32)));
        TextView name = label(text, 12, 0xff1d2a3d, false);
        name.setGravity(Gravity.CENTER);
        tile.addView(name);
        return tile;
    }

    /** Opens the system picker for these types, copies the chosen file to the cache and hands it on. */
    void pick(String[] types, BiConsumer<File, String> then) {
        // Only the latest callback is kept; onActivityResult passes it to copy, which calls it on
        // the UI thread with the cached File and its name.
        picked = then;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        startActivityForResult(intent, PICK);
    }

    /** Asks the user where to save name, then writes it there on the worker. */
    void saveAs(String name, String type, DesignWriter writer) {
        // The writer waits in this field until onActivityResult receives the location the user
        // chose.
        saving = writer;
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type).putExtra(Intent.EXTRA_TITLE, name), CREATE);
    }

    /** Writes name to the cache and offers it to other apps through SharedFileProvider. */
    void share(String name, String type, DesignWriter writer) {
        work(() -> {
            // Written under cache/share with the given name, so a later share of the same name
            // overwrites the earlier file.
            File file = new File(new File(getCacheDir(), "share"), name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) { writer.write(out); }
            // The authority is the package name plus .files, which has to match the FileProvider
            // declared for the app or getUriForFile throws.
            return FileProvider.getUriForFile(this, getPackageName() + ".files", file);
        }, uri -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), tr("Bagikan"))));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or save dialog returns here and leaves the pending callbacks as they
        // are.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == PICK && picked != null) copy(uri, picked);
        else if (request == CREATE && saving != null) {
            // Read into a local before the job is queued, so this save uses the writer stored for
            // this dialog even if a later saveAs replaces the field.
            DesignWriter writer = saving;
            work(() -> {
                // Mode wt truncates an existing document, so a shorter file leaves none of the old
                // bytes behind.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) { writer.write(out); }
                return name(uri);
            }, name -> message(tr("Tersimpan"), name));
        }
    }

    /** Runs job on the worker, then done with its result on the UI thread; a failure is shown. */
    <T> void work(Callable<T> job, Consumer<T> done) {
        // Jobs run one after another in submission order on the single worker thread.
        worker.execute(() -> {
            try {
                T value = job.call();
                // The result is dropped if the activity was destroyed meanwhile; on failure,
                // message does the same check itself.
                runOnUiThread(() -> { if (!isDestroyed()) done.accept(value); });
            } catch (Exception | OutOfMemoryError error) {
                // OutOfMemoryError is caught along with exceptions, so a file too large to load
                // also ends in this dialog; an error without a message shows its toString.
                runOnUiThread(() -> message(tr("Gagal"), tr(error.getMessage() == null ? error.toString() : error.getMessage())));
            }
        });
    }

    /**
     * On the worker, copies the URI's bytes into cache/open under its display name, replacing an
     * earlier copy of that name, then calls then on the UI thread with the file and its name.
     */
    private void copy(Uri uri, BiConsumer<File, String> then) {
        work(() -> {
            String name = name(uri);
            File file = new File(new File(getCacheDir(), "open"), name);
            file.getParentFile().mkdirs();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        }, file -> then.accept(file, file.getName()));
    }

    /**
     * Tries the provider's DISPLAY_NAME first, then the URI's last path segment, then the literal
     * file; getName keeps only the part after the last slash of either.
     */
    private String name(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return new File(cursor.getString(0)).getName();
        } catch (RuntimeException ignored) {
            // Some providers answer no name; the path's last part stands in.
        }
        String last = uri.getLastPathSegment();
        return last == null ? "file" : new File(last).getName();
    }

    /** Hands a file in the cache to the editor of its kind, chosen by its extension. */
    void open(File file, String name) {
        // Everything after the last dot, lower-cased, so report.DOCX gives docx; a name without a
        // dot is taken whole, and unless it equals a listed extension it reaches the default case.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            // Office packages are parsed on the worker, and each newly opened package starts its
            // editor at part 0, page 0.
            case "docx", "xlsx", "pptx" -> work(() -> {
                try (InputStream in = new FileInputStream(file)) { return OfficePackage.open(in); }
            }, book -> { officePart = 0; officePage = 0; office(book, name); });
            case "pdf" -> PdfScreen.open(this, file, name);
            case "png", "jpg", "jpeg" -> DesignScreens.photo(this, file, name);
            case "psd" -> DesignScreens.psd(this, file, name);
            case "dxf" -> DesignScreens.dxf(this, file, name);
            case "obj" -> DesignScreens.obj(this, file, name);
            case "cdr", "skp", "dwg" -> DesignScreens.preview(this, file, name, extension.toUpperCase(Locale.ROOT));
            case "svg" -> VectorEditor.preview(this, file, name);
            case "rdcv" -> VectorEditor.project(this, file, name);
            default -> message(name, tr("Format file ini belum didukung."));
        }
    }

    private void office(OfficePackage book, String name) {
        // A new editor is built each time, placed at officePart and officePage.
        editor = new OfficeEditor(this, book, name, officePart, officePage);
        show(editor);
    }

    void officePosition(int part, int page) { officePart = part; officePage = page; }

    void saveOffice(OfficePackage book, String name) {
        // A formula still being typed is committed first; if that fails, nothing is saved.
        if (editor != null && !editor.commitFormulaInput()) return;
        saveAs(name, officeType(name), book::write);
    }

    void shareOffice(OfficePackage book, String name) {
        if (editor != null && !editor.commitFormulaInput()) return;
        share(name, officeType(name), book::write);
    }

    /**
     * Decided by the name's ending, with WORD as the type for anything other than .xlsx or .pptx.
     */
    private static String officeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".xlsx") ? EXCEL : lower.endsWith(".pptx") ? PPT : WORD;
    }

    /** The access gate: the action runs only for a signed-in user whom the server grants access. */
    void requireAccess(Runnable action) { account.requireAccess(action); }

    void message(String title, String body) {
        // Skipped while finishing or destroyed, since a dialog cannot be attached to a window that
        // is going away.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton("OK", null).show();
    }

    /**
     * Converts dp to whole pixels, rounded: at density 2.75, d(10) is 27.5, which rounds to 28.
     */
    int d(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    boolean wide() { return getResources().getConfiguration().screenWidthDp >= 600; }

    LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); return row; }

    LinearLayout col() { LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); return col; }

    TextView label(String text, int sp, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        if (bold) label.setTypeface(Typeface.DEFAULT_BOLD);
        return label;
    }

    TextView action(String text, boolean primary, Runnable onClick) {
        TextView action = label(text, 14, primary ? 0xffffffff : 0xff2255ee, true);
        action.setGravity(Gravity.CENTER);
        action.setPadding(d(14), d(8), d(14), d(8));
        action.setBackground(surface(primary ? 0xff2255ee : 0xffffffff, 8, primary ? 0 : 0xffc9d3e3));
        action.setOnClickListener(view -> onClick.run());
        return action;
    }

    /**
     * Zero width and weight 1, so the weighted children of a row share its spare width equally.
     */
    void weighted(LinearLayout row, View child) { row.addView(child, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); }

    /**
     * An invisible spacer 1 px wide and the given number of dp tall.
     */
    void gap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, d(dp))); }

    Drawable surface(int fill, int radiusDp, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(d(radiusDp));
        // A stroke color of 0 means no border; otherwise the border is at least 1 px even where 1
        // dp rounds to 0.
        if (stroke != 0) shape.setStroke(Math.max(1, d(1)), stroke);
        return shape;
    }
}
