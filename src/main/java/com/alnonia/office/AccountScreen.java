/*
 * Builds the account page and the subscription gate on top of a shared GoogleLogin session, a
 * SubscriptionApi client and a lazily created PlayCheckout. Network work (provider check, price
 * read, access check, admin requests) runs through activity.work, and each result comes back as a
 * Found or a parsed reply that decides what gets drawn. Sign-in is two steps: signIn opens the
 * browser with a URI from VpsGoogle, and callback later exchanges the returned URI for an identity
 * that is kept in login. Admin actions only appear for an owner profile and all go through
 * adminCall, which needs a fresh credential and turns server refusals into readable messages.
 */
package com.alnonia.office;

import static com.alnonia.office.UiLanguage.tr;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.json.JSONObject;

/** Sign-in through the server, the subscription (server and Play price, buy, restore, manage), the access gate and the admin part. */
final class AccountScreen {
    private static final int INK = 0xff0b1b37, MUTED = 0xff55627a;
    /**
     * A request made with the current credential; adminCall supplies the token and turns
     * SubscriptionApi.Error into a message.
     */
    private interface Call<T> { T call(String token) throws Exception; }
    /** yes = sign-in offered (screen) or access granted (gate); price null when it could not be read. */
    private record Found(boolean yes, SubscriptionApi.Price price) { }

    private final MainActivity activity;
    private final GoogleLogin login = new GoogleLogin();
    private final VpsGoogle google;
    private final SubscriptionApi api;
    private final SubscriptionDraft draft;
    private PlayCheckout checkout;
    /**
     * The last account page put on screen; callback checks whether it is still attached to decide
     * between refreshing it and showing a message.
     */
    private View shown;

    AccountScreen(MainActivity activity) {
        this.activity = activity;
        google = new VpsGoogle(activity);
        api = new SubscriptionApi(activity.getString(R.string.subscription_price_url));
        draft = new SubscriptionDraft(activity);
    }

    void show() {
        // A failed provider check counts as not ready and a failed price read gives null, so the
        // page is always drawn, just with fewer options.
        activity.work(() -> {
            boolean ready;
            try { ready = google.providerReady(); } catch (Exception error) { ready = false; }
            return new Found(ready, price());
        }, this::render);
    }

    private void render(Found found) {
        GoogleLogin.Profile profile = login.profile();
        LinearLayout page = activity.col();
        page.setPadding(activity.d(16), activity.d(18), activity.d(16), activity.d(16));
        page.addView(activity.label(tr("Akun"), 22, INK, true));
        page.addView(activity.label(profile == null ? tr("Belum masuk.") : tr("Masuk sebagai") + " " + profile.email(), 15, INK, false));
        // The sign-in button needs both no profile and a ready provider; with no profile and no
        // provider a muted notice takes its place.
        if (profile == null && found.yes()) page.addView(activity.action(tr("Masuk dengan Google"), true, () -> signIn(null)));
        else if (profile == null) page.addView(activity.label(tr("Login Google belum tersedia."), 14, MUTED, false));
        activity.gap(page, 12);
        plans(page, found.price());
        // Signing out rebuilds the whole page through show, so the price and provider state are
        // read again.
        if (profile != null) { activity.gap(page, 12); page.addView(activity.action(tr("Keluar"), false, () -> { login.signOut(); show(); })); }
        // The admin block is added only when SubscriptionDraft.owner accepts the current profile.
        if (SubscriptionDraft.owner(profile)) admin(page, profile);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        shown = scroll;
        activity.show(scroll);
    }

    /** Price (server and Play), Buy, Restore, Manage and, where allowed, the WhatsApp contact. */
    private void plans(LinearLayout parent, SubscriptionApi.Price price) {
        // Null price means the read failed, revision 0 means no tariff has been published yet, and
        // otherwise the monthly amount is shown, e.g. 150000 as "Rp 150.000".
        parent.addView(activity.label(price == null ? tr("Tarif tidak bisa dimuat.") : price.revision() == 0
                ? tr("Tarif belum ditetapkan.") : tr("Tarif bulanan:") + " " + rupiah(price.amountIdr()), 16, INK, true));
        TextView play = activity.label(tr("Memeriksa harga Play…"), 14, MUTED, false);
        parent.addView(play);
        // The Play price arrives later through the callback and replaces the placeholder text; a
        // null text means Play gave no price.
        checkout().price(text -> play.setText(text == null ? tr("Harga Play belum tersedia.") : tr("Harga di Play:") + " " + text));
        parent.addView(activity.action(tr("Beli langganan"), true, () -> checkout().start(this::answer)));
        parent.addView(activity.action(tr("Pulihkan pembelian"), false, () -> checkout().restore(this::answer)));
        parent.addView(activity.action(tr("Kelola langganan"), false, () -> PlayCheckout.manage(activity)));
        // Whether the WhatsApp contact is offered depends on owner status, the package that
        // installed the app and the device's country, as decided by SubscriptionChannel.contact.
        String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        if (SubscriptionChannel.contact(SubscriptionDraft.owner(login.profile()), installer, Locale.getDefault().getCountry()))
            parent.addView(activity.action(tr("Hubungi lewat WhatsApp"), false, () -> activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + SubscriptionChannel.WHATSAPP)))));
    }

    /**
     * Maps a checkout result code to a message; any code not listed, including an empty one, falls
     * through to the no-subscription text.
     */
    private void answer(String result) {
        activity.message(tr("Langganan"), tr(switch (result) {
            case "signin" -> "Masuk dulu untuk berlangganan.";
            case "unavailable" -> "Langganan lewat Play tidak tersedia di perangkat ini.";
            case "cancelled" -> "Pembelian dibatalkan.";
            case "active" -> "Langganan aktif.";
            case "pending" -> "Pembayaran masih diproses.";
            case "mismatch" -> "Pembelian ini milik akun Google lain.";
            case "verify" -> "Pembelian belum bisa diperiksa server. Coba lagi nanti.";
            default -> "Tidak ada langganan yang ditemukan.";
        }));
    }

    private void signIn(String requiredSubject) {
        // The begin call runs on the worker; its URI is opened as a browser view so the provider's
        // page handles the login.
        activity.work(() -> google.begin(requiredSubject), uri -> activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)));
    }

    /** The browser's return to com.alnonia.office://auth/callback. */
    void callback(Uri uri) {
        VpsGoogle.Pending pending = google.pending();
        // With no pending login there is nothing to match the browser's return against, so the
        // user is asked to sign in again.
        if (pending == null) { activity.message(tr("Masuk"), tr("Sesi login sudah kedaluwarsa. Silakan masuk lagi.")); return; }
        activity.work(() -> {
            // The pending state is cleared whether the exchange succeeds or throws, so a second
            // callback for the same login finds nothing pending.
            try { return google.exchange(uri, pending); } finally { google.clear(); }
        }, identity -> {
            login.keep(identity);
            // Refreshes the account page only if it is still in the view tree; otherwise a message
            // confirms the signed-in email.
            if (shown != null && shown.getParent() != null) show();
            else activity.message(tr("Masuk"), tr("Masuk sebagai") + " " + identity.email());
        });
    }

    /** The access gate: the action runs only when the server grants the signed-in user access. */
    void requireAccess(Runnable action) {
        // A missing or stale session never reaches the server; the dialog offers a sign-in and the
        // action is dropped.
        if (!login.fresh()) {
            new AlertDialog.Builder(activity).setTitle(tr("Masuk")).setMessage(tr("Masuk dengan akun Google dulu untuk memakai fitur ini."))
                    .setPositiveButton(tr("Masuk dengan Google"), (dialog, which) -> signIn(null))
                    .setNegativeButton(tr("Batal"), null).show();
            return;
        }
        // The credential is read before the job starts so the worker uses the same token the
        // freshness check just passed.
        String token = login.credential();
        activity.work(() -> {
            boolean granted;
            try { granted = api.access(token).optBoolean("access"); } catch (Exception refused) { granted = false; }
            // Any error from the access check counts as refused; the price is fetched only when
            // refused, since only the subscription wall shows it.
            return new Found(granted, granted ? null : price());
        }, found -> {
            if (found.yes()) { action.run(); return; }
            LinearLayout wall = activity.col();
            wall.setPadding(activity.d(20), activity.d(8), activity.d(20), activity.d(8));
            wall.addView(activity.label(tr("Fitur ini memerlukan langganan aktif."), 14, INK, false));
            plans(wall, found.price());
            new AlertDialog.Builder(activity).setTitle(tr("Langganan")).setView(wall).setNegativeButton(tr("Tutup"), null).show();
        });
    }

    private void admin(LinearLayout page, GoogleLogin.Profile profile) {
        activity.gap(page, 16);
        page.addView(activity.label(tr("Admin"), 18, INK, true));
        // The draft amount is stored through SubscriptionDraft for this profile; the dialog is
        // prefilled with the stored draft when it is above zero.
        page.addView(activity.action(tr("Draf tarif"), false, () -> ask(tr("Draf tarif bulanan (Rp)"), draft.read(profile), amount -> {
            draft.save(profile, amount);
            activity.message(tr("Draf tarif"), tr("Draf disimpan:") + " " + rupiah(amount));
        })));
        // Publishing sends the saved draft amount, then rebuilds the page so the newly published
        // price shows.
        page.addView(activity.action(tr("Terbitkan tarif"), false, () -> adminCall(token -> api.publish(token, draft.read(profile)), price -> {
            activity.message(tr("Tarif terbit"), rupiah(price.amountIdr()) + " · " + tr("revisi") + " " + price.revision());
            show();
        })));
        // Reads the current Play price first, prefills the dialog with it, then sends the new
        // amount together with the value read; a 409 reply reaches the user as adminCall's
        // changed-elsewhere message.
        page.addView(activity.action(tr("Harga Play"), false, () -> adminCall(token -> api.playPrice(token, null, null),
                now -> ask(tr("Harga Play (Rp)"), now, amount -> adminCall(token -> api.playPrice(token, amount, now),
                        set -> activity.message(tr("Harga Play"), rupiah(set)))))));
        page.addView(activity.action(tr("Daftar pengguna"), false, this::users));
    }

    private void users() {
        adminCall(api::users, list -> {
            LinearLayout rows = activity.col();
            rows.setPadding(activity.d(20), activity.d(8), activity.d(20), activity.d(8));
            // A one-slot holder lets each row's button dismiss the dialog, which is only created
            // after all rows exist.
            AlertDialog[] box = new AlertDialog[1];
            for (int i = 0; i < list.length(); i++) {
                JSONObject user = list.optJSONObject(i);
                String email = user.optString("email");
                boolean on = user.optBoolean("access");
                LinearLayout row = activity.row();
                activity.weighted(row, activity.label(email + (on ? " · " + tr("akses aktif") : ""), 14, INK, false));
                row.addView(activity.action(on ? tr("Cabut akses") : tr("Beri akses"), false, () -> {
                    // Closes the list before the request, so the toggled state shows in a message
                    // instead of a stale list; the request sets access to the opposite of the
                    // listed value.
                    box[0].dismiss();
                    adminCall(token -> api.adminAccess(token, new JSONObject().put("email", email).put("access", !on)),
                            reply -> activity.message(tr("Akses"), email + ": " + (reply.optBoolean("access") ? tr("akses aktif") : tr("akses dicabut"))));
                }));
                rows.addView(row);
            }
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(rows);
            box[0] = new AlertDialog.Builder(activity).setTitle(tr("Pengguna")).setView(scroll).setNegativeButton(tr("Tutup"), null).show();
        });
    }

    /** An admin request on the worker; a stale admin signs in again with the same account, refusals show as messages. */
    private <T> void adminCall(Call<T> job, Consumer<T> done) {
        // A stale session restarts sign-in tied to the same subject, so an admin cannot switch to
        // another account on the way back.
        if (!login.fresh()) { signIn(login.subject()); return; }
        String token = login.credential();
        activity.work(() -> {
            // Only SubscriptionApi.Error is translated: 401, 403 and 409 get their own texts and
            // any other status a generic refusal; other exceptions pass through unchanged.
            try { return job.call(token); } catch (SubscriptionApi.Error refused) {
                throw new IOException(refused.status == 401 ? "Sesi tidak diterima server. Masuk lagi."
                        : refused.status == 403 ? "Server menolak: hanya admin yang boleh."
                        : refused.status == 409 ? "Harga sudah diubah di tempat lain. Baca lagi lalu coba lagi."
                        : "Server menolak permintaan.");
            }
        }, done);
    }

    private void ask(String title, long value, LongConsumer then) {
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Zero or a negative value leaves the field empty rather than showing 0.
        if (value > 0) field.setText(Long.toString(value));
        new AlertDialog.Builder(activity).setTitle(title).setView(field).setNegativeButton(tr("Batal"), null)
                .setPositiveButton(tr("Simpan"), (dialog, which) -> {
                    // NumberFormatException must be caught before RuntimeException because it is a
                    // subclass; an empty or non-numeric field gives the rupiah hint, while other
                    // runtime errors from the callback show their own message.
                    try { then.accept(Long.parseLong(field.getText().toString().trim())); }
                    catch (NumberFormatException bad) { activity.message(tr("Gagal"), tr("Isi jumlah dalam rupiah.")); }
                    catch (RuntimeException bad) { activity.message(tr("Gagal"), tr(bad.getMessage())); }
                }).show();
    }

    private SubscriptionApi.Price price() {
        // Any failure to read the current price yields null, which plans shows as the
        // price-could-not-be-loaded text.
        try { return api.current(); } catch (Exception error) { return null; }
    }

    private PlayCheckout checkout() {
        // Created on first use and then reused, so its Play connection is shared by all buttons
        // until close.
        if (checkout == null) checkout = new PlayCheckout(activity, activity.worker, api, login);
        return checkout;
    }

    /**
     * Formats with ROOT grouping commas, then swaps them for dots: 1500000 becomes "1,500,000" and
     * then "Rp 1.500.000".
     */
    private static String rupiah(long amount) { return "Rp " + String.format(Locale.ROOT, "%,d", amount).replace(',', '.'); }

    /**
     * Does nothing if checkout was never created.
     */
    void close() { if (checkout != null) checkout.close(); }
}
