package com.alvetia.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PORTAL = "https://portal.example/forge/";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private SwipeRefreshLayout refreshLayout;

    @Before
    public void resetLastPage() throws Exception {
        // The last page is kept in a static field, which outlives one test's activity.
        Field currentURL = MainActivity.class.getDeclaredField("currentURL");
        currentURL.setAccessible(true);
        currentURL.set(null, PORTAL + "community-feed");
    }

    private void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(MainActivity.class), intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        refreshLayout = activity.findViewById(R.id.swipe);
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(connected ? manager.getAllNetworkInfo()[0] : null);
    }

    @Test
    public void launcherStartsServiceAndLoadsCommunityFeedByNetworkState() throws Exception {
        launch();
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getAllowFileAccess());
        assertTrue(settings.getUserAgentString().endsWith(" cforge"));
        assertEquals(PORTAL + "community-feed", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        setNetwork(false);
        launch();
        assertEquals(PORTAL + "community-feed", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView.getSettings().getCacheMode());
    }
}
