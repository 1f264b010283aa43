/*
 * Robolectric tests that drive MainActivity's account screen against a local HTTPS server.
 * StandInServer starts it before each test and it is closed after, so no server state carries
 * between tests. Every test reaches the screen through account() and signs in through signIn().
 * signIn() captures the browser intent the app starts, fetches that URL with browse() to read the
 * server's 302 redirect, and delivers the redirect back with newIntent. The identity the server
 * holds, set at start or by server.user, decides who signs in next. Billing results arrive on
 * other threads, so until() polls while settling the main looper.
 */
package com.alnonia.office;

import static com.alnonia.office.OfficeFiles.click;
import static com.alnonia.office.OfficeFiles.dialog;
import static com.alnonia.office.OfficeFiles.enter;
import static com.alnonia.office.OfficeFiles.message;
import static com.alnonia.office.OfficeFiles.settle;
import static com.alnonia.office.OfficeFiles.views;
import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Sign-in, price, access gate, Play answers and admin, from the account screen against the running stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * USER is the e-mail the account screen prints after sign-in; the two numeric strings are the
     * subject values handed to the server together with an identity.
     */
    private static final String USER = "budi@office.example", USER_SUB = "200000000002", ADMIN_SUB = "100000000001";
    private StandInServer server;

    /**
     * The server listens on the fixed StandInServer.PORT, so the close in stop() must run before
     * the next test starts it again.
     */
    @Before public void start() throws Exception { server = StandInServer.start(StandInServer.PORT, USER, USER_SUB); }

    @After public void stop() { server.close(); }

    @Test
    public void userSignsInIsRefusedByTheGateGetsUnavailableAndSignsOut() throws Exception {
        ActivityController<MainActivity> controller = account();
        MainActivity activity = controller.get();
        // Before any sign-in the screen reports that no price has been set.
        assertNotNull(find(screen(activity), "Tarif belum ditetapkan."));
        signIn(controller);
        assertNotNull(find(screen(activity), tr("Masuk sebagai") + " " + USER));
        // Billing answers from its own threads once its reconnection attempts give up.
        until(activity, () -> find(screen(activity), "Harga Play belum tersedia.") != null);
        // An ordinary user gets no WhatsApp contact entry; the admin test asserts the opposite.
        assertNull(find(screen(activity), "Hubungi lewat WhatsApp"));

        // A one-element array lets the lambda record a call while the local stays effectively
        // final.
        boolean[] ran = {false};
        // requireAccess must hold the action back for a user without an active subscription and
        // show the paywall instead; settle runs the pending main-looper work before the flag is
        // read.
        activity.requireAccess(() -> ran[0] = true);
        settle(activity);
        assertFalse(ran[0]);
        // The paywall stays open while each of its buttons opens a new dialog, so until() waits
        // for dialog() to return an instance other than the last one, and the later clicks still
        // reach the paywall's own buttons.
        AlertDialog wall = dialog();
        assertNotNull(find(wall.getWindow().getDecorView(), "Fitur ini memerlukan langganan aktif."));
        find(wall.getWindow().getDecorView(), "Beli langganan").performClick();
        until(activity, () -> dialog() != wall);
        AlertDialog bought = dialog();
        assertEquals(tr("Langganan lewat Play tidak tersedia di perangkat ini."), message());
        find(wall.getWindow().getDecorView(), "Pulihkan pembelian").performClick();
        until(activity, () -> dialog() != bought);
        assertEquals(tr("Langganan lewat Play tidak tersedia di perangkat ini."), message());
        find(wall.getWindow().getDecorView(), "Kelola langganan").performClick();
        // The manage button opens a URI that names the product id rdc_office_premium.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("rdc_office_premium"));

        click(activity, "Keluar");
        assertNotNull(find(screen(activity), "Belum masuk."));
    }

    @Test
    public void replayedCodeAndExpiredLoginGetTheirMessages() throws Exception {
        ActivityController<MainActivity> controller = account();
        MainActivity activity = controller.get();
        // signIn returns the redirect it delivered, so its already spent code can be sent again
        // below.
        Uri used = signIn(controller);
        click(activity, "Keluar");
        // A new login is pending, but the callback carries the code already spent.
        click(activity, "Masuk dengan Google");
        // Consuming the started browser intent keeps it from being returned by the next
        // getNextStartedActivity call.
        shadowOf(activity).getNextStartedActivity();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, used));
        settle(activity);
        // The spent code goes to the server, which refuses it, and the app shows that refusal.
        assertEquals(tr("VPS menolak permintaan."), message());

        click(activity, "Masuk dengan Google");
        Uri late = browse(shadowOf(activity).getNextStartedActivity().getData());
        // Writing 1 under "until" in the "rdc_auth_pkce" preferences makes the app treat the
        // pending login as expired; commit() writes synchronously, so the value is in place before
        // the redirect arrives.
        activity.getSharedPreferences("rdc_auth_pkce", Context.MODE_PRIVATE).edit().putLong("until", 1).commit();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, late));
        settle(activity);
        assertEquals(tr("Sesi login sudah kedaluwarsa. Silakan masuk lagi."), message());
        // The expired login leaves the screen signed out.
        assertNotNull(find(screen(activity), "Belum masuk."));
    }

    @Test
    public void adminPublishesSetsPlayPriceListsUsersAndSetsAccess() throws Exception {
        // Switching the server's identity before sign-in makes this activity sign in as the admin.
        server.user(StandInServer.ADMIN, ADMIN_SUB);
        ActivityController<MainActivity> admin = account();
        MainActivity activity = admin.get();
        signIn(admin);
        assertNotNull(find(screen(activity), "Hubungi lewat WhatsApp"));
        click(activity, "Draf tarif");
        // The entered 25000 comes back with a dot as thousands separator, "Rp 25.000".
        enter(activity, "25000");
        assertEquals(tr("Draf disimpan:") + " Rp 25.000", message());
        click(activity, "Terbitkan tarif");
        // The first publication reports revision 1 and updates the monthly price line on this same
        // screen.
        assertEquals("Rp 25.000 · " + tr("revisi") + " 1", message());
        assertNotNull(find(screen(activity), tr("Tarif bulanan:") + " Rp 25.000"));
        click(activity, "Harga Play");
        enter(activity, "30000");
        assertEquals("Rp 30.000", message());

        // A second user sees the published price and no admin part.
        server.user(USER, USER_SUB);
        // A second activity signs in as USER while the admin's activity stays open, so both
        // screens are checked side by side.
        ActivityController<MainActivity> second = account();
        signIn(second);
        assertNotNull(find(screen(second.get()), tr("Masuk sebagai") + " " + USER));
        assertNotNull(find(screen(second.get()), tr("Tarif bulanan:") + " Rp 25.000"));
        assertNull(find(screen(second.get()), "Daftar pengguna"));

        click(activity, "Daftar pengguna");
        View list = dialog().getWindow().getDecorView();
        assertNotNull(find(list, StandInServer.ADMIN));
        // The grant button sits in the same row as the user's e-mail, so the search starts from
        // the parent of the TextView holding USER.
        find((View) find(list, USER).getParent(), "Beri akses").performClick();
        settle(activity);
        assertEquals(USER + ": " + tr("akses aktif"), message());
        // The licence check stays in force for a user the admin granted access.
        boolean[] ran = {false};
        second.get().requireAccess(() -> ran[0] = true);
        settle(second.get());
        assertFalse(ran[0]);
        assertNotNull(find(dialog().getWindow().getDecorView(), "Beli langganan"));
    }

    /** Starts the app and opens the account screen from the home tile. */
    private static ActivityController<MainActivity> account() throws Exception {
        // setup() takes the activity through create, start and resume; the account tile is found
        // by its translated content description, and get(0) throws if it is missing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ArrayList<View> tiles = new ArrayList<>();
        screen(controller.get()).findViewsWithText(tiles, tr("Akun"), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tiles.get(0).performClick();
        settle(controller.get());
        return controller;
    }

    /** Taps sign-in, fetches the opened URL as a browser would and hands its redirect back to the app. */
    private static Uri signIn(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.get();
        click(activity, "Masuk dengan Google");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The app must open the sign-in URL with ACTION_VIEW, as a browser link.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri back = browse(opened.getData());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
        settle(activity);
        return back;
    }

    private static Uri browse(Uri start) throws IOException {
        HttpsURLConnection page = (HttpsURLConnection) new URL(start.toString()).openConnection();
        // Redirects are left unfollowed so the 302 and its Location header, the app's callback URI
        // with the code, can be read and handed back.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return Uri.parse(page.getHeaderField("Location"));
    }

    private static View screen(MainActivity activity) { return activity.getWindow().getDecorView(); }

    /** The view under root (screen or dialog) whose whole text is tr(text), or null. */
    private static View find(View root, String text) {
        // Matching uses contentEquals on the whole text, so a view that only contains the text
        // does not match; the first match in views() order wins.
        return views(root, TextView.class).stream().filter(view -> tr(text).contentEquals(view.getText())).findFirst().orElse(null);
    }

    /** Settles until done holds; billing answers from its own threads, so this waits at most 30 s. */
    private static void until(MainActivity activity, BooleanSupplier done) throws Exception {
        // The condition is checked before every wait, so one that already holds returns at once;
        // otherwise each 50 ms round settles the main looper to run work the billing threads
        // posted, failing once 30 s have passed.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("no answer within 30 s", System.currentTimeMillis() < end);
            settle(activity);
        }
    }
}
