/*
 * Talks to an HTTPS JSON service for subscription prices, admin user lists, Play purchase checks
 * and access records. The constructor takes the full price endpoint, and every other URL is built
 * by cutting the trailing /v1/price off it. Price reads and writes go through request, which
 * checks the reply before wrapping it in a Price; the Play and access calls share json. Each call
 * opens its own connection and disconnects it in finally. Any status other than 200, including an
 * unfollowed redirect, is thrown as the nested Error.
 */
package com.alnonia.office;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriptionApi {

    private final String endpoint;

    SubscriptionApi(String endpoint) {
        this.endpoint = endpoint;
    }

    Price current() throws Exception {
        // A null token makes request send a plain GET with no Authorization header.
        return request(null, 0L);
    }

    Price publish(String token, long amount) throws Exception {
        // Rejects bad input before any network call, using the same range that request checks on
        // replies.
        if (token == null || token.isEmpty() || amount < 1
                || amount > 1_000_000_000L)
            throw new IllegalArgumentException("Data tarif tidak valid.");
        return request(token, amount);
    }

    JSONArray users(String token) throws Exception {
        // Requires exactly 43 letters, digits, underscores or hyphens, so a malformed token fails
        // without a request.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}"))
            throw new IllegalArgumentException("Sesi admin diperlukan.");
        String admin = endpoint.substring(0,
                endpoint.length() - "/v1/price".length()) + "/v1/admin/users";
        var connection = (HttpsURLConnection) new URL(admin)
                .openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(9000);
        connection.setInstanceFollowRedirects(false);
        if (token != null)
            connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            int status = connection.getResponseCode();
            // Error here is the nested IOException subclass, not java.lang.Error, so callers can
            // catch it and read status.
            if (status != 200) throw new Error(status);
            try (InputStream body = connection.getInputStream()) {
                var response = NativePreview.limited(body, 98_304);
                // getJSONArray throws JSONException if the reply has no top-level users array.
                return new JSONObject(new String(response, StandardCharsets.UTF_8))
                        .getJSONArray("users");
            }
        } finally {
            connection.disconnect();
        }
    }

    boolean playConfigured() throws Exception {
        // optBoolean gives false when configured is missing, while verifyPlay's getBoolean throws
        // when active is missing.
        return json("/v1/payments/play/status", null, null).optBoolean("configured");
    }

    boolean verifyPlay(String token, String purchaseToken) throws Exception {
        return json("/v1/payments/play/verify", token,
                new JSONObject().put("purchase_token", purchaseToken)).getBoolean("active");
    }

    long playPrice(String token, Long amount, Long previous) throws Exception {
        // A null amount makes json send a GET that only reads the current amount. Otherwise it
        // POSTs the new amount, and previous_amount_idr is left out when previous is null.
        return json("/v1/admin/play/price", token,
                amount == null ? null : new JSONObject()
                        .put("amount_idr", (long) amount)
                        .put("previous_amount_idr", previous)).getLong("amount_idr");
    }

    JSONObject access(String token) throws Exception {
        return json("/v1/access", token, null);
    }

    JSONObject adminAccess(String token, JSONObject body) throws Exception {
        return json("/v1/admin/access", token, body);
    }

    /**
     * A null body means a GET and a non-null body means a POST. The whole parsed reply is
     * returned, read with a 131,072-byte limit.
     */
    private JSONObject json(String path, String token, JSONObject body)
            throws Exception {
        // The API base is the price endpoint without its "/v1/price" suffix.
        String base = endpoint.substring(0, endpoint.length() - "/v1/price".length());
        var connection = (HttpsURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(9000);
        connection.setInstanceFollowRedirects(false);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Must be set before getOutputStream; it sends exactly data.length bytes without
                // buffering the body.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream input = connection.getOutputStream()) {
                    input.write(data);
                }
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new Error(status);
            try (InputStream body2 = connection.getInputStream()) {
                return new JSONObject(new String(NativePreview.limited(body2, 131_072),
                        StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * publish always passes a token, so it POSTs, while current passes null and sends a GET.
     */
    private Price request(String token, long amount) throws Exception {
        var connection = (HttpsURLConnection) new URL(endpoint)
                .openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (token != null) {
                var body = new JSONObject().put("amount_idr", amount)
                        .toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json");
                if (token != null)
                    connection.setRequestProperty("Authorization",
                            "Bearer " + token);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new Error(status);
            try (InputStream body = connection.getInputStream()) {
                var response = NativePreview.limited(body, 2_048);
                var json = new JSONObject(new String(response, StandardCharsets.UTF_8));
                long revision = json.getLong("revision");
                var replyAmount = json.isNull("amount_idr")
                        ? null : json.getLong("amount_idr");
                // Accepts only two shapes: revision 0 with a null amount, or a positive revision
                // with an amount from 1 to 1,000,000,000. For example, revision 3 with null is
                // rejected, and so is revision 0 with 50000.
                if (revision < 0 || replyAmount == null && revision != 0
                        || replyAmount != null
                        && (revision == 0 || replyAmount < 1
                            || replyAmount > 1_000_000_000L))
                    throw new IOException("Tarif server tidak valid.");
                return new Price(revision, replyAmount);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Extending IOException keeps HTTP failures on the same catch path as network errors, with the
     * code kept in status.
     */
    static final class Error extends IOException {
        final int status;
        Error(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /**
     * When built by request, amountIdr is null only if revision is 0.
     */
    record Price(long revision, Long amountIdr) {}
}
