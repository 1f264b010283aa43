/*
 * Runs a PKCE sign-in against the backend whose base URL comes from an Android string resource.
 * begin creates a verifier, saves it in private shared preferences with a ten-minute expiry and an
 * optional required subject, and returns the start URL carrying the verifier's SHA-256 challenge.
 * When a redirect arrives, isCallback recognises it, pending() reloads the unexpired verifier, and
 * exchange checks the code, posts it with the verifier to the token endpoint and validates the
 * identity that comes back. clear wipes the saved state. Every network request goes through call,
 * which sends optional JSON over HTTPS and parses a JSON reply.
 */
package com.alnonia.office;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class VpsGoogle {
    static final String ADMIN = "admin@office.example";
    static final String CALLBACK = "com.alnonia.office://auth/callback";
    /**
     * 600,000 ms, which is ten minutes, is how long a verifier saved by begin stays usable.
     */
    static final long CHECK_MS = 10 * 60 * 1000L;
    final String base;
    private final SharedPreferences pending;

    /**
     * requiredSubject is null when any account may sign in.
     */
    record Pending(String verifier, String requiredSubject) { }

    /**
     * freshUntil is a local wall-clock time in milliseconds, worked out in exchange.
     */
    record Identity(String id, String email, String name, String access,
                    long freshUntil) { }

    VpsGoogle(Context context) {
        base = context.getString(R.string.rdc_office_api_url);
        pending = context.getSharedPreferences("rdc_auth_pkce", Context.MODE_PRIVATE);
    }

    /**
     * optBoolean yields false when the key is absent, so this is true only for a 200 reply whose
     * "google" field is true; a network failure or any other status throws.
     */
    boolean providerReady() throws Exception {
        return call("/health", null).optBoolean("google");
    }

    // Starts a PKCE login: stores the verifier and returns the start URL carrying its challenge.
    Uri begin(String requiredSubject) throws Exception {
        // 32 random bytes encode to 43 URL-safe characters without padding, because ceil(32 × 4 /
        // 3) = 43.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        String challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256")
                        .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        // commit is synchronous and reports failure, so begin throws rather than hand out a URL
        // whose verifier was never saved; a later begin overwrites this entry.
        if (!pending.edit().putString("verifier", verifier)
                .putLong("until", System.currentTimeMillis() + CHECK_MS)
                .putString("subject", requiredSubject).commit()) {
            throw new IOException(UiLanguage.tr("Sesi login tidak bisa disimpan."));
        }
        return Uri.parse(base + "/v1/auth/start").buildUpon()
                .appendQueryParameter("challenge", challenge).build();
    }

    static boolean isCallback(Uri uri) {
        // The three checks together match CALLBACK exactly; a null URI yields false.
        return uri != null && "com.alnonia.office".equals(uri.getScheme())
                && "auth".equals(uri.getEncodedAuthority())
                && "/callback".equals(uri.getEncodedPath());
    }

    Pending pending() {
        String verifier = pending.getString("verifier", null);
        // A missing "until" reads as 0 and counts as expired; expired entries stay stored until
        // clear runs.
        return verifier == null || pending.getLong("until", 0L) < System.currentTimeMillis()
                ? null : new Pending(verifier, pending.getString("subject", null));
    }

    void clear() { pending.edit().clear().commit(); }

    Identity exchange(Uri uri, Pending pendingCode) throws Exception {
        // A redirect with a fragment, or with "code" absent or repeated, is rejected before
        // anything is sent.
        if (!isCallback(uri) || uri.getFragment() != null
                || uri.getQueryParameters("code").size() != 1) {
            throw new IOException(UiLanguage.tr("Google tidak mengembalikan kode login."));
        }
        String code = uri.getQueryParameter("code");
        // The code must be 12 to 400 characters long and use only URL-unreserved characters.
        if (code == null || !code.matches("[A-Za-z0-9._~-]{12,400}")) {
            throw new IOException(UiLanguage.tr("Kode login tidak valid."));
        }
        // pendingCode must be non-null, since its verifier is read here; callers obtain it from
        // pending().
        JSONObject response = call("/v1/auth/token", new JSONObject()
                .put("auth_code", code).put("code_verifier", pendingCode.verifier()));
        // getString throws when a key is absent, so a reply missing any of these three fields
        // fails the exchange.
        String access = response.getString("access_token");
        String subject = response.getString("sub");
        String email = response.getString("email");
        // The access token must be exactly 43 URL-safe characters and the subject 5 to 64 digits.
        if (!access.matches("[A-Za-z0-9_-]{43}") || !subject.matches("[0-9]{5,64}")
                || email.isEmpty()) {
            throw new IOException(UiLanguage.tr("Identitas dari VPS tidak valid."));
        }
        // When a subject is required, both the subject and the case-insensitive ADMIN email must
        // match; otherwise any account passes.
        if (pendingCode.requiredSubject() != null
                && (!pendingCode.requiredSubject().equals(subject)
                    || !ADMIN.equalsIgnoreCase(email))) {
            throw new IOException(UiLanguage.tr("Pilih akun Google admin yang sama."));
        }
        long now = System.currentTimeMillis();
        // expires_in is capped at 480 seconds, and a missing value defaults to 600, which the cap
        // also cuts to 480. For example, 300 gives now + 300,000 ms and 3600 gives now + 480,000
        // ms.
        long local = now + Math.min(480, response.optInt("expires_in", 600)) * 1000L;
        return new Identity(subject, email, response.optString("name"), access, local);
    }

    /**
     * Sends a GET when body is null and a POST of the JSON otherwise.
     */
    private JSONObject call(String path, JSONObject body) throws Exception {
        HttpsURLConnection link = (HttpsURLConnection) new URL(base + path).openConnection();
        link.setRequestProperty("Accept", "application/json");
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        link.setInstanceFollowRedirects(false);
        link.setConnectTimeout(8_000);
        link.setReadTimeout(9_000);
        try {
            if (body != null) {
                byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
                link.setRequestMethod("POST");
                link.setDoOutput(true);
                link.setRequestProperty("Content-Type", "application/json");
                link.setFixedLengthStreamingMode(raw.length);
                try (OutputStream output = link.getOutputStream()) { output.write(raw); }
            }
            // Any status other than 200 throws without reading the body.
            if (link.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException(UiLanguage.tr("VPS menolak permintaan."));
            }
            try (InputStream input = link.getInputStream()) {
                return new JSONObject(new String(NativePreview.limited(input, 128 * 1024),
                        StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on both success and failure, after the reply has been parsed.
            link.disconnect();
        }
    }
}
