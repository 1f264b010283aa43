package com.alnonia.office;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.io.File;

/**
 * SKELETON: the vector design editor. Contract: `project` is the edited model; with a non-null save
 * (the PDF page edit) the bar has a tr("Simpan") button that runs it instead of the project and SVG buttons.
 */
final class VectorEditor extends LinearLayout {
    final VectorProject project;
    VectorEditor(MainActivity activity, VectorProject project, String name, Bitmap background, Runnable save) {
        super(activity);
        this.project = project;
        setOrientation(VERTICAL);
        if (save != null) addView(activity.action(UiLanguage.tr("Simpan"), true, save));
    }
    static void create(MainActivity activity) { }
    static void preview(MainActivity activity, File file, String name) { activity.message(name, "TODO"); }
    static void project(MainActivity activity, File file, String name) { activity.message(name, "TODO"); }
}
