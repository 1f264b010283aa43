package com.alnonia.office;

import static com.alnonia.office.UiLanguage.tr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Sign-in, price, access gate, Play answers and admin against the running stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String USER = "budi@office.example", USER_SUB = "200000000002", ADMIN_SUB = "100000000001";
    private StandInServer server;

    @Before public void start() throws Exception { server = StandInServer.start(StandInServer.PORT, USER, USER_SUB); }

    @After public void stop() { server.close(); }

    @Test
    public void userSignsInIsRefusedByTheGateGetsUnavailableAndSignsOut() throws Exception {
        ActivityController<MainActivity> controller = account();
        MainActivity activity = controller.get();
        assertNotNull(find(screen(activity), "Tarif belum ditetapkan."));
        signIn(controller);
        assertNotNull(find(screen(activity), tr("Masuk sebagai") + " " + USER));
        // Billing answers from its own threads once its reconnection attempts give up.
        until(activity, () -> find(screen(activity), "Harga Play belum tersedia.") != null);
        assertNull(find(screen(activity), "Hubungi lewat WhatsApp"));

        boolean[] ran = {false};
        activity.requireAccess(() -> ran[0] = true);
        settle(activity);
        assertFalse(ran[0]);
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(wall.getWindow().getDecorView(), "Fitur ini memerlukan langganan aktif."));
        find(wall.getWindow().getDecorView(), "Beli langganan").performClick();
        until(activity, () -> ShadowAlertDialog.getLatestAlertDialog() != wall);
        AlertDialog bought = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tr("Langganan lewat Play tidak tersedia di perangkat ini."), shadowOf(bought).getMessage().toString());
        find(wall.getWindow().getDecorView(), "Pulihkan pembelian").performClick();
        until(activity, () -> ShadowAlertDialog.getLatestAlertDialog() != bought);
        assertEquals(tr("Langganan lewat Play tidak tersedia di perangkat ini."), latestMessage());
        find(wall.getWindow().getDecorView(), "Kelola langganan").performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("rdc_office_premium"));

        find(screen(activity), "Keluar").performClick();
        settle(activity);
        assertNotNull(find(screen(activity), "Belum masuk."));
        activity.requireAccess(() -> ran[0] = true);
        settle(activity);
        assertFalse(ran[0]);
        assertEquals(tr("Masuk dengan akun Google dulu untuk memakai fitur ini."), latestMessage());
    }

    @Test
    public void replayedCodeAndExpiredLoginGetTheirMessages() throws Exception {
        ActivityController<MainActivity> controller = account();
        MainActivity activity = controller.get();
        Uri used = signIn(controller);
        find(screen(activity), "Keluar").performClick();
        settle(activity);
        // A new login is pending, but the callback carries the code already spent.
        find(screen(activity), "Masuk dengan Google").performClick();
        settle(activity);
        shadowOf(activity).getNextStartedActivity();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, used));
        settle(activity);
        assertEquals(tr("VPS menolak permintaan."), latestMessage());

        find(screen(activity), "Masuk dengan Google").performClick();
        settle(activity);
        Uri late = browse(shadowOf(activity).getNextStartedActivity().getData());
        activity.getSharedPreferences("rdc_auth_pkce", Context.MODE_PRIVATE).edit().putLong("until", 1).commit();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, late));
        settle(activity);
        assertEquals(tr("Sesi login sudah kedaluwarsa. Silakan masuk lagi."), latestMessage());
        assertNotNull(find(screen(activity), "Belum masuk."));
    }

    @Test
    public void adminPublishesSetsPlayPriceListsUsersAndSetsAccess() throws Exception {
        server.user(StandInServer.ADMIN, ADMIN_SUB);
        ActivityController<MainActivity> admin = account();
        MainActivity activity = admin.get();
        signIn(admin);
        assertNotNull(find(screen(activity), "Hubungi lewat WhatsApp"));
        find(screen(activity), "Draf tarif").performClick();
        enter(activity, "25000");
        assertEquals(tr("Draf disimpan:") + " Rp 25.000", latestMessage());
        find(screen(activity), "Terbitkan tarif").performClick();
        settle(activity);
        assertEquals("Rp 25.000 · " + tr("revisi") + " 1", latestMessage());
        assertNotNull(find(screen(activity), tr("Tarif bulanan:") + " Rp 25.000"));
        find(screen(activity), "Harga Play").performClick();
        settle(activity);
        enter(activity, "30000");
        assertEquals("Rp 30.000", latestMessage());

        // A second user sees the published price and no admin part.
        server.user(USER, USER_SUB);
        ActivityController<MainActivity> second = account();
        signIn(second);
        assertNotNull(find(screen(second.get()), tr("Masuk sebagai") + " " + USER));
        assertNotNull(find(screen(second.get()), tr("Tarif bulanan:") + " Rp 25.000"));
        assertNull(find(screen(second.get()), "Daftar pengguna"));

        find(screen(activity), "Daftar pengguna").performClick();
        settle(activity);
        View list = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertNotNull(find(list, StandInServer.ADMIN));
        find((View) find(list, USER).getParent(), "Beri akses").performClick();
        settle(activity);
        assertEquals(USER + ": " + tr("akses aktif"), latestMessage());
        // The licence check stays in force for a user the admin granted access.
        boolean[] ran = {false};
        second.get().requireAccess(() -> ran[0] = true);
        settle(second.get());
        assertFalse(ran[0]);
        assertNotNull(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Beli langganan"));
    }

    @Test
    public void serverChecksVerifierAdminAndPreviousPlayPrice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VpsGoogle google = new VpsGoogle(context);
        SubscriptionApi api = new SubscriptionApi(context.getString(R.string.subscription_price_url));
        Uri back = browse(google.begin(null));
        VpsGoogle.Pending right = google.pending();
        refused(() -> google.exchange(back, new VpsGoogle.Pending("x".repeat(43), null)));
        refused(() -> google.exchange(back, right)); // the code was spent by the wrong verifier
        String user = google.exchange(browse(google.begin(null)), google.pending()).access();
        assertEquals(403, status(() -> api.publish(user, 5000)));
        assertEquals(403, status(() -> api.users(user)));
        assertEquals(403, status(() -> api.adminAccess(user, null)));
        assertEquals(401, status(() -> api.playPrice("x".repeat(43), null, null)));

        server.user(StandInServer.ADMIN, ADMIN_SUB);
        String admin = google.exchange(browse(google.begin(null)), google.pending()).access();
        assertEquals(30000, api.playPrice(admin, 30000L, null));
        assertEquals(409, status(() -> api.playPrice(admin, 35000L, null)));
        assertEquals(35000, api.playPrice(admin, 35000L, 30000L));
        assertEquals(404, status(() -> api.adminAccess(admin, new JSONObject().put("email", "nobody@office.example").put("access", true))));
        assertEquals(2, api.users(admin).length());
    }

    private interface Step { Object run() throws Exception; }

    private static int status(Step step) throws Exception {
        try { step.run(); } catch (SubscriptionApi.Error refused) { return refused.status; }
        fail("not refused");
        return 0;
    }

    private static void refused(Step step) throws Exception {
        try { step.run(); fail("not refused"); } catch (IOException refused) { assertEquals(tr("VPS menolak permintaan."), refused.getMessage()); }
    }

    /** Starts the app and opens the account screen from the home tile. */
    private static ActivityController<MainActivity> account() throws Exception {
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
        find(screen(activity), "Masuk dengan Google").performClick();
        settle(activity);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri back = browse(opened.getData());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
        settle(activity);
        return back;
    }

    private static Uri browse(Uri start) throws IOException {
        HttpsURLConnection page = (HttpsURLConnection) new URL(start.toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return Uri.parse(page.getHeaderField("Location"));
    }

    /** Types an amount into the latest dialog's field and presses its positive button. */
    private static void enter(MainActivity activity, String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    private static EditText field(View view) {
        if (view instanceof EditText edit) return edit;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            EditText found = field(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View screen(MainActivity activity) { return activity.getWindow().getDecorView(); }

    private static String latestMessage() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    /** The view whose whole text is text (looked up through tr), or null. */
    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, tr(text), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view instanceof TextView label && label.getText().toString().equals(tr(text))) return view;
        return null;
    }

    private static void settle(MainActivity activity) throws Exception {
        for (int i = 0; i < 4; i++) {
            activity.worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void until(MainActivity activity, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            settle(activity);
        }
    }
}
