/*
 * Sells and verifies one monthly subscription through Google Play Billing. query finds the plain
 * monthly base-plan offer, start launches the purchase flow under a hashed account id, and
 * reconcile checks purchases with the server through SubscriptionApi. Outcomes reach callers as
 * short status strings: "signin", "unavailable", "cancelled", "active", "pending", "mismatch",
 * "verify" or "none". Billing callbacks are posted to the UI thread through ui, and each step
 * checks the session subject again so a result for a user who has since changed is dropped. close
 * ends the connection, after which queued and later work is ignored.
 */
package com.alnonia.office;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class PlayCheckout implements PurchasesUpdatedListener {
    static final String PRODUCT = "rdc_office_premium", PLAN = "monthly";
    interface Session { String subject(); String credential(); }
    private record Offer(ProductDetails product, ProductDetails.SubscriptionOfferDetails terms) {
        /**
         * Reads the last pricing phase; query only accepts offers with exactly one phase, so this
         * is the monthly price.
         */
        String price() {
            List<ProductDetails.PricingPhase> phases = terms.getPricingPhases().getPricingPhaseList();
            return phases.get(phases.size() - 1).getFormattedPrice();
        }
    }

    private final Activity activity;
    private final Executor worker;
    private final SubscriptionApi api;
    private final Session session;
    private final BillingClient client;
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean connecting;
    private boolean closed;
    private Consumer<String> result;
    private String purchaseSubject;

    PlayCheckout(Activity activity, Executor worker, SubscriptionApi api, Session session) {
        this.activity = activity; this.worker = worker; this.api = api; this.session = session;
        client = BillingClient.newBuilder(activity).setListener(this).enableAutoServiceReconnection()
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
    }

    private boolean ok(BillingResult result) { return result.getResponseCode() == BillingClient.BillingResponseCode.OK; }

    // Runs ready once the billing client is connected, or failed if the connection attempt did not succeed.
    private void connected(Runnable ready, Runnable failed) {
        if (closed) return;
        if (client.isReady()) { ready.run(); return; }
        // Readiness is checked again when the queue drains, so a failed setup runs failed instead
        // of ready.
        waiting.add(() -> { if (client.isReady()) ready.run(); else failed.run(); });
        // Only one startConnection runs at a time; later callers just queue behind it.
        if (connecting) return; connecting = true;
        client.startConnection(new BillingClientStateListener() {
            // Setup end and disconnect both drain the queue, so waiting work always gets a ready
            // or failed answer.
            @Override public void onBillingSetupFinished(BillingResult result) { ui(() -> drain()); }
            @Override public void onBillingServiceDisconnected() { ui(() -> drain()); }
        });
    }

    private void drain() {
        // Copies and clears the queue before running it, so a task that calls connected again
        // queues a fresh entry and can start a new connection.
        connecting = false; List<Runnable> queued = List.copyOf(waiting); waiting.clear();
        for (Runnable task : queued) task.run();
    }

    private void ui(Runnable task) {
        // Work arriving after close or while the activity is finishing is dropped, and its
        // callback is never called.
        activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing()) task.run(); });
    }

    private void query(Consumer<Offer> done) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(List.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build()))
                .build();
        connected(() -> client.queryProductDetailsAsync(params, (result, details) -> ui(() -> {
            if (ok(result)) for (ProductDetails product : details.getProductDetailsList()) {
                List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
                if (!PRODUCT.equals(product.getProductId()) || offers == null) continue;
                for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                    // Accepts only the base plan itself (no offer id) with a non-empty phase list;
                    // the first match with a single one-month phase wins.
                    if (!PLAN.equals(offer.getBasePlanId()) || offer.getOfferId() != null
                            || offer.getPricingPhases().getPricingPhaseList().isEmpty()) continue;
                    List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                    if (phases.size() == 1 && "P1M".equals(phases.get(0).getBillingPeriod())) {
                        done.accept(new Offer(product, offer)); return;
                    }
                }
            }
            // Reached when the query fails or nothing matches, so done always gets null rather
            // than silence.
            done.accept(null);
        })), () -> done.accept(null));
    }

    void price(Consumer<String> done) { query(offer -> done.accept(offer == null ? null : offer.price())); }

    void start(Consumer<String> done) {
        String subject = session.subject(), credential = session.credential();
        if (subject == null || credential == null) { done.accept("signin"); return; }
        worker.execute(() -> {
            boolean configured;
            // The server check runs on the worker thread, and any failure counts as not
            // configured.
            try { configured = api.playConfigured(); } catch (Exception error) { configured = false; }
            boolean available = configured;
            ui(() -> {
                if (!subject.equals(session.subject())) return;
                if (!available) { done.accept("unavailable"); return; }
                query(offer -> {
                    if (!subject.equals(session.subject())) return;
                    if (offer == null) { done.accept("unavailable"); return; }
                    // Stored before launching so onPurchasesUpdated can route the outcome to this
                    // caller and subject.
                    result = done; purchaseSubject = subject;
                    BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(offer.product())
                                    .setOfferToken(offer.terms().getOfferToken()).build()))
                            .setObfuscatedAccountId(account(subject)).build();
                    BillingResult launched = client.launchBillingFlow(activity, params);
                    if (!ok(launched)) {
                        result = null; purchaseSubject = null;
                        // An already-owned subscription is reported through restore instead of a
                        // second purchase.
                        if (launched.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) restore(done);
                        else done.accept("unavailable");
                    }
                });
            });
        });
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        ui(() -> {
            // Takes and clears the pending callback, so each launch is answered once and updates
            // with no launch pending are ignored.
            Consumer<String> done = this.result; String subject = purchaseSubject; this.result = null; purchaseSubject = null;
            if (done == null || subject == null || !subject.equals(session.subject())) return;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) done.accept("cancelled");
            else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) restore(done);
            else if (ok(result) && purchases != null) reconcile(purchases, done); else done.accept("unavailable");
        });
    }

    void restore(Consumer<String> done) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        connected(() -> client.queryPurchasesAsync(params, (result, purchases) -> ui(() -> {
            // done may be null, in which case purchases are still verified but nothing is
            // reported.
            if (ok(result)) reconcile(purchases, done); else if (done != null) done.accept("unavailable");
        })), () -> { if (done != null) done.accept("unavailable"); });
    }

    // Verifies purchases with the server and reports "active", "pending", "mismatch", "verify" or "none".
    private void reconcile(List<Purchase> purchases, Consumer<String> done) {
        String subject = session.subject(), credential = session.credential();
        if (subject == null || credential == null) { if (done != null) done.accept("signin"); return; }
        worker.execute(() -> {
            String state = "none";
            for (Purchase purchase : purchases) {
                if (!purchase.getProducts().contains(PRODUCT)) continue;
                // Pending only replaces "none", so it never hides an error or an active result
                // already found.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { if ("none".equals(state)) state = "pending"; continue; }
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                try {
                    // The first purchase that verifies ends the loop as "active"; a false answer
                    // leaves the state unchanged.
                    if (api.verifyPlay(credential, purchase.getPurchaseToken())) { state = "active"; break; }
                } catch (SubscriptionApi.Error error) {
                    // A 403 becomes "mismatch" and any other error "verify"; a later error
                    // overwrites an earlier pending or error state.
                    state = error.status == 403 ? "mismatch" : "verify";
                } catch (Exception error) { state = "verify"; }
            }
            String finalState = state;
            if (done != null) ui(() -> { if (subject.equals(session.subject())) done.accept(finalState); });
        });
    }

    static void manage(Activity activity) {
        // Opens the Play Store subscription page for this product and package.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/account/subscriptions?sku=" + PRODUCT + "&package=com.alnonia.office")));
    }

    /**
     * Clearing the queue means tasks waiting for a connection never run, and connected ignores new
     * calls from then on.
     */
    void close() { closed = true; waiting.clear(); client.endConnection(); }

    // Hex SHA-256 of the subject, so Play only sees an opaque account id.
    private static String account(String subject) {
        try {
            // A fixed prefix is hashed with the subject, and two lowercase hex digits per byte
            // give 64 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("rdc-office-play:" + subject).getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(64);
            for (byte value : digest) text.append(Character.forDigit((value >> 4) & 0xf, 16))
                    .append(Character.forDigit(value & 0xf, 16));
            return text.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }
}
