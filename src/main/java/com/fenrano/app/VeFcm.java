/*
 * Keeps this device's push token in a preference under "fcmToken" and forwards it into the page in
 * one statically held WebView. It also relays sync requests to that page and sends a best-effort
 * unregister request. Both refreshToken and the service's onNewToken call saveToken and then
 * deliverTokenToJs, which reads the token back from preferences, so the save has to come first.
 * Nothing reaches the page until attachWebView has run; a token that arrives earlier stays stored
 * and is passed on only by a later deliverTokenToJs call.
 */
package com.fenrano.app;

import android.content.Context;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * FCM glue. Keeps this device's FCM registration token in preferences and hands it to
 * the website loaded in the attached WebView through window.veaOnFcmToken(token).
 *
 * The token is stored from two places:
 *   1. The FirebaseMessagingService.onNewToken() callback.
 *   2. refreshToken(), which asks FirebaseMessaging.getToken().
 */
public class VeFcm {

    /**
     * Shared target for deliverTokenToJs and triggerSyncInJs; while it is null both return without
     * doing anything, and attaching another WebView redirects all later calls to it.
     */
    private static WebView webView;

    public static void attachWebView(WebView wv) { webView = wv; }

    public static String token(Context ctx) {
        try {
            // A missing key, a stored null or any exception all come back as "", so callers always
            // get a non-null string and can test only its length.
            String t = PushNotifications.prefs(ctx).getString("fcmToken", "");
            return t == null ? "" : t;
        } catch (Exception e) { return ""; }
    }

    public static void saveToken(Context ctx, String token) {
        try {
            // Null or empty tokens are dropped, so a blank value never overwrites a token that is
            // already stored.
            if (token == null || token.length() == 0) return;
            PushNotifications.prefs(ctx).edit().putString("fcmToken", token).apply();
        } catch (Exception ignored) {}
    }

    /** Fetch the current FCM token, persist it and pass it on to the WebView. Async. */
    public static void refreshToken(Context ctx) {
        try {
            // Only success is handled: if the fetch fails, the stored token stays as it was and
            // nothing is delivered.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> {
                saveToken(ctx, t);
                deliverTokenToJs();
            });
        } catch (Exception ignored) {}
    }

    /** Subscribe to the "ve_all" broadcast topic. */
    public static void subscribeBroadcasts() {
        try { FirebaseMessaging.getInstance().subscribeToTopic("ve_all"); } catch (Exception ignored) {}
    }

    /**
     * Push the cached token to the WebView → window.veaOnFcmToken(token).
     * No-op if webView isn't wired or token is empty.
     */
    public static void deliverTokenToJs() {
        // Reading the field once means a concurrent attachWebView cannot swap the view between the
        // null check and the post.
        WebView wv = webView;
        if (wv == null) return;
        // The token comes from preferences, not from the caller, so the page always gets the last
        // stored value.
        final String t = token(wv.getContext());
        if (t.length() == 0) return;
        // evaluateJavascript must run on the view's UI thread, and callers such as the Firebase
        // callbacks may run on other threads.
        wv.post(() -> {
            try {
                // JSONObject.quote turns the token into a valid JavaScript string literal, and the
                // && guard skips the call when the page has not defined the function.
                wv.evaluateJavascript(
                    "window.veaOnFcmToken && window.veaOnFcmToken(" + JSONObject.quote(t) + ")",
                    null);
            } catch (Exception ignored) {}
        });
    }

    /**
     * POST the cached email, authHash and token to /api/push/unregister directly from the
     * native layer on a background thread. Best-effort: silent on any failure, and skipped
     * when no email or token is stored.
     */
    public static void unregisterFromServer(Context ctx) {
        try {
            final String email = PushNotifications.prefs(ctx).getString("email", "");
            final String authHash = PushNotifications.prefs(ctx).getString("authHash", "");
            final String t = token(ctx);
            // Email and token are required and authHash may be empty; for example, a stored email
            // with an empty token returns here without starting a thread.
            if (email == null || email.length() == 0 || t.length() == 0) return;
            // The request runs on a new thread because Android forbids network I/O on the main
            // thread.
            new Thread(() -> {
                HttpURLConnection c = null;
                try {
                    JSONObject b = new JSONObject();
                    b.put("email", email);
                    b.put("authHash", authHash == null ? "" : authHash);
                    b.put("token", t);
                    c = (HttpURLConnection)
                        new URL(MainActivity.serverUrl(ctx) + "/api/push/unregister").openConnection();
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setDoOutput(true);
                    // Connecting and reading are each limited to 8000 ms, so a stalled server ends
                    // the thread through the ignored exception.
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    byte[] out = b.toString().getBytes(StandardCharsets.UTF_8);
                    OutputStream os = c.getOutputStream();
                    os.write(out);
                    os.close();
                    // Asking for the response code makes the request complete and waits for the
                    // reply; the code itself is discarded.
                    c.getResponseCode();
                } catch (Exception ignored) {
                } finally { if (c != null) c.disconnect(); }
            }).start();
        } catch (Exception ignored) {}
    }

    /**
     * A data {type:'sync'} push arrived — ask the website to sync through
     * window.veaPushSync().
     */
    public static void triggerSyncInJs() {
        WebView wv = webView;
        if (wv == null) return;
        wv.post(() -> {
            try { wv.evaluateJavascript("window.veaPushSync && window.veaPushSync()", null); }
            catch (Exception ignored) {}
        });
    }
}
