/*
 * Checks UiLanguage.tr and the translated home screen under Robolectric locale qualifiers. home
 * opens MainActivity on a file type it cannot open, waits for its background work, and then
 * compares the visible labels and the latest dialog message. The other checks call tr directly
 * with Indonesian source strings.
 */
package com.alnonia.office;

import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UiLanguageTest {
    private static int count(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT searches every view under the window, so the count of 1 asserted in
        // home means the label is shown exactly once.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    /** The home screen and its "not supported" message, in the device's language. */
    private static void home(String... texts) throws Exception {
        File file = File.createTempFile("notes", ".xyz");
        Files.writeString(file.toPath(), "x");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        // Waiting on an empty task submitted to worker lets the file work queued before it finish;
        // idling the main looper then runs what that work posted.
        activity.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Every text except the last must appear once; the last is the dialog message, so home
        // needs at least one text or the index becomes -1.
        for (int i = 0; i < texts.length - 1; i++) assertEquals(texts[i], 1, count(activity, texts[i]));
        assertEquals(texts[texts.length - 1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    @Config(qualifiers = "en")
    public void homeReadsInEnglish() throws Exception {
        home("Account", "Open a file to start working", "Photo", "New design", "This file format is not supported yet.");
    }

    @Test
    @Config(qualifiers = "in")
    public void homeReadsAsWrittenInIndonesian() throws Exception {
        home("Akun", "Buka file untuk mulai bekerja", "Foto", "Desain baru", "Format file ini belum didukung.");
        assertEquals(" kemunculan diganti.", tr(" kemunculan diganti."));
    }

    @Test
    @Config(qualifiers = "en")
    public void outerSpacesKeptUnknownAndNullPassThrough() {
        // tr keeps the source's outer spaces, so " kemunculan diganti." becomes " occurrences
        // replaced.", ready to follow a count; text it does not know and null pass through
        // unchanged.
        assertEquals(" occurrences replaced.", tr(" kemunculan diganti."));
        assertEquals("Part ", tr("Bagian "));
        assertEquals("Canvas · ", tr("Kanvas · "));
        assertEquals("Teks tak dikenal", tr("Teks tak dikenal"));
        assertEquals("Crop", tr("Crop"));
        assertNull(tr(null));
        Locale before = Locale.getDefault();
        try {
            // tr reads Locale.getDefault(), so under Indonesian it returns the source; finally
            // restores the previous default so later tests see the locale they expect.
            Locale.setDefault(Locale.forLanguageTag("id"));
            assertEquals("Bagian ", tr("Bagian "));
        } finally {
            Locale.setDefault(before);
        }
    }
}
