/*
 * The start: shows the site at the server address in a WebView and sets up push for it through VeFcm.
 */
package com.fenrano.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    /** The server address: the "serverUrl" preference, for the page and the push server alike. */
    static String serverUrl(Context ctx) {
        return PushNotifications.prefs(ctx).getString("serverUrl", "https://push-service.example");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        setContentView(wv);
        VeFcm.attachWebView(wv);
        wv.loadUrl(serverUrl(this));
        PushNotifications.createChannel(this);
        VeFcm.subscribeBroadcasts();
        VeFcm.refreshToken(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
