package com.alnonia.office;

/** SKELETON: replaced by the real table. */
final class UiLanguage {
    private UiLanguage() { }
    static String tr(String text) { return text; }
}
