/*
 * Robolectric tests that drive MainActivity, VeFirebaseMessagingService and VeFcm the way the push
 * host and the page would. Each test starts from start(), which stores a local server address,
 * builds the activity and the service, and finds the activity's WebView. The tests then check what
 * reaches the page by reading the last JavaScript evaluated in that WebView, what reaches the tray
 * through the shadow NotificationManager, and what reaches a real local HTTP server. Token storage
 * is checked through VeFcm.token, which reads the shared "ve" preferences.
 */
package com.fenrano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebView webView;
    private VeFirebaseMessagingService service;

    @Before
    public void start() {
        // commit writes synchronously, so the address is stored before onCreate reads it through
        // serverUrl to load the page.
        PushNotifications.prefs(app).edit().putString("serverUrl", "http://127.0.0.1:8080").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity hands its WebView straight to setContentView, which makes it the first
        // child of the android.R.id.content container.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        service = Robolectric.setupService(VeFirebaseMessagingService.class);
    }

    private String lastScript() {
        // Runs the tasks queued on the main looper first, so any script evaluation posted there is
        // recorded before the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private List<Notification> tray() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String text(Notification n, String key) {
        // A missing extra becomes the text "null", so an expected "" means the extra holds an
        // empty string.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private void push(Map<String, String> data, String title, String body) {
        // A null title sends a data-only message with no notification payload.
        service.onMessageReceived(new RemoteMessage(data, title == null ? null : new RemoteMessage.Notification(title, body)));
    }

    @Test
    public void startShowsThePageAndHandsItTheToken() {
        String token = VeFcm.token(app);
        assertEquals("http://127.0.0.1:8080", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        assertTrue(FirebaseMessaging.getInstance().topics().contains("ve_all"));
        // The stub Task calls this listener at once, so the comparison runs before the next line.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> assertEquals(t, token));
        assertEquals("window.veaOnFcmToken && window.veaOnFcmToken(\"" + token + "\")", lastScript());
        // The push host reaches the service through the manifest's MESSAGING_EVENT filter.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(VeFirebaseMessagingService.class.getName(),
            app.getPackageManager().resolveService(event, 0).serviceInfo.name);
    }

    @Test
    public void blankTokenNeverOverwritesAStoredOne() {
        // Clearing also removes the stored token, so token is expected to give "" when nothing is
        // saved.
        PushNotifications.prefs(app).edit().clear().commit();
        assertEquals("", VeFcm.token(app));
        VeFcm.saveToken(app, "t1");
        VeFcm.saveToken(app, "");
        VeFcm.saveToken(app, null);
        assertEquals("t1", VeFcm.token(app));
    }

    @Test
    public void newTokenIsStoredAndHandedToThePageQuoted() {
        service.onNewToken("a\"b");
        assertEquals("a\"b", VeFcm.token(app));
        // The quote in the token must reach the script escaped as \" inside the JavaScript string
        // literal.
        assertEquals("window.veaOnFcmToken && window.veaOnFcmToken(\"a\\\"b\")", lastScript());
    }

    @Test
    public void syncPushAsksThePageToSyncAndShowsItsNotification() {
        // The body is null, and the tray entry is expected to show empty text for it.
        push(Map.of("type", "sync"), "Hi", null);
        assertEquals("window.veaPushSync && window.veaPushSync()", lastScript());
        assertEquals(1, tray().size());
        assertEquals("", text(tray().get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationPushShowsItsTitleOrTheAppName() {
        push(Map.of(), "", "Body");
        push(Map.of(), "News", "More");
        List<Notification> tray = tray();
        assertEquals(2, tray.size());
        // Tray order is not relied on, so the untitled entry is picked as whichever one is not
        // titled "News".
        Notification untitled = text(tray.get(0), Notification.EXTRA_TITLE).equals("News") ? tray.get(1) : tray.get(0);
        assertEquals("Example App", text(untitled, Notification.EXTRA_TITLE));
        assertEquals("Body", text(untitled, Notification.EXTRA_TEXT));
        Intent open = shadowOf(untitled.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void dataAlertPushShowsOnlyWithATitle() {
        // A data message without a title, and a sync message even with a title, are both expected
        // to post nothing.
        push(Map.of("body", "no title"), null, null);
        push(Map.of("type", "sync", "title", "Sync"), null, null);
        assertTrue(tray().isEmpty());
        push(Map.of("title", "Alert"), null, null);
        assertEquals(1, tray().size());
        assertEquals("Alert", text(tray().get(0), Notification.EXTRA_TITLE));
        assertEquals("", text(tray().get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void unregisterPostsToTheServerAddressOnlyWithAnEmail() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/push/unregister", ex -> {
            posts.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        try {
            PushNotifications.prefs(app).edit().clear()
                .putString("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            VeFcm.saveToken(app, "tok");
            // No email is stored yet, since clear removed it; a POST here would be polled first
            // and fail the email check.
            VeFcm.unregisterFromServer(app);
            PushNotifications.prefs(app).edit().putString("email", "a@b.c").putString("authHash", "h").commit();
            VeFcm.unregisterFromServer(app);
            // poll gives null if no request arrives within 10 seconds.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertTrue(post, post.startsWith("POST "));
            // Skips the five characters of "POST " to leave the JSON body.
            JSONObject body = new JSONObject(post.substring(5));
            assertEquals("a@b.c|h|tok", body.getString("email") + "|" + body.getString("authHash") + "|" + body.getString("token"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
