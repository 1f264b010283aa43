/*
 * Keeps a draft monthly price in private shared preferences, with a separate key for each admin
 * profile subject.
 */
package com.alnonia.office;

import android.content.Context;
import android.content.SharedPreferences;

final class SubscriptionDraft {

    private static final String ADMIN = "admin@office.example";
    private final SharedPreferences prefs;

    SubscriptionDraft(Context context) {
        prefs = context.getSharedPreferences("rdc_subscription_draft",
                Context.MODE_PRIVATE);
    }

    static boolean owner(GoogleLogin.Profile profile) {
        // The email must match ADMIN ignoring case; a null profile is not an owner.
        return profile != null
                && ADMIN.equalsIgnoreCase(profile.email());
    }

    /**
     * Every read and save passes through here, so a non-owner profile fails before preferences are
     * touched.
     */
    private static String key(GoogleLogin.Profile profile) {
        if (!owner(profile)) throw new IllegalArgumentException("Bukan admin");
        return "monthly_idr_" + profile.subject();
    }

    long read(GoogleLogin.Profile profile) {
        // Returns 0 when nothing is stored; save never writes 0 because it accepts only 1 to
        // 1,000,000,000.
        return prefs.getLong(key(profile), 0L);
    }

    void save(GoogleLogin.Profile profile, long amount) {
        if (amount < 1 || amount > 1_000_000_000L)
            throw new IllegalArgumentException("Tarif di luar batas.");
        if (!prefs.edit().putLong(key(profile), amount).commit())
            throw new IllegalStateException("Simpan gagal");
    }
}
