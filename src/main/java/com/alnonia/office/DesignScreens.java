package com.alnonia.office;

import java.io.File;

/** SKELETON: photo, PSD, DXF, OBJ and embedded-preview screens. */
final class DesignScreens {
    private DesignScreens() { }
    static void photo(MainActivity activity, File file, String name) { activity.message(name, "TODO"); }
    static void psd(MainActivity activity, File file, String name) { activity.message(name, "TODO"); }
    static void dxf(MainActivity activity, File file, String name) { activity.message(name, "TODO"); }
    static void obj(MainActivity activity, File file, String name) { activity.message(name, "TODO"); }
    static void preview(MainActivity activity, File file, String name, String format) { activity.message(name, "TODO"); }
}
