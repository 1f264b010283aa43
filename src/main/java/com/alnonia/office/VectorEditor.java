package com.alnonia.office;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import java.io.File;

/** SKELETON: the vector design editor. */
final class VectorEditor extends LinearLayout {
    VectorEditor(MainActivity activity, VectorProject project, String name, Bitmap background, Runnable save) { super(activity); }
    static void create(MainActivity activity) { }
    static void preview(MainActivity activity, File file, String name) { activity.message(name, "TODO"); }
    static void project(MainActivity activity, File file, String name) { activity.message(name, "TODO"); }
}
