package com.alnonia.office;

import android.net.Uri;

/** SKELETON: sign-in, subscription and the access gate. */
final class AccountScreen {
    private final MainActivity activity;
    AccountScreen(MainActivity activity) { this.activity = activity; }
    void show() { }
    void callback(Uri uri) { }
    void requireAccess(Runnable action) { }
    void close() { }
}
