package com.alnonia.office;

import java.io.File;

/** SKELETON: the PDF page list. */
final class PdfScreen {
    private PdfScreen() { }
    static void open(MainActivity activity, File file, String name) { activity.message(name, "TODO"); }
}
