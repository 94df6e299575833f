/*
 * Drives MainActivity under Robolectric through its launcher intent and checks what a user would
 * meet: the started service, WebView settings and loaded pages, tabs that cancel their own
 * notification, swipe-to-refresh, long-press copying and back handling. Network state is switched
 * by clearing the shadow ConnectivityManager's active network. Request interception is exercised
 * by calling the captured WebViewClient directly with hand-made requests. Cached pages are
 * prepared by writing files under the name cacheFile computes, and live downloads are answered by
 * a loopback HttpServer that servePortal puts behind https URLs. Each test starts with the
 * community feed as the remembered last page.
 */
package com.alvetia.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every page URL in the tests is this base plus a path; the stream handler keeps only path and
     * query, so this host never has to resolve.
     */
    private static final String PORTAL = "https://portal.example/forge/";
    /**
     * Port of the running loopback server, zero until servePortal first runs, which is how it
     * knows the factory is not yet installed; being static it stays set across tests.
     */
    private static int portalPort;

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private SwipeRefreshLayout refreshLayout;

    @Before
    public void resetLastPage() throws Exception {
        // The last page is kept in a static field, which outlives one test's activity.
        Field currentURL = MainActivity.class.getDeclaredField("currentURL");
        currentURL.setAccessible(true);
        // Later assertions, such as the offline relaunch and the blocked swipe, expect the feed to
        // be the page loaded at launch.
        currentURL.set(null, PORTAL + "community-feed");
    }

    private void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent ties the test to whichever activity the manifest marks as
        // entry point; asSubclass throws ClassCastException if that is not a MainActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start and resume and makes the activity visible, so listeners and
        // the first loadUrl are in place before any assertion.
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(MainActivity.class), intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        // The client the app installed is taken from the shadow, so tests can call its callbacks
        // as the WebView would.
        client = shadowOf(webView).getWebViewClient();
        refreshLayout = activity.findViewById(R.id.swipe);
    }

    private static void takeNetworkAway() {
        // With no active network info the app's connectivity check sees the device as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Points https://portal.example at a loopback server of the test's own. */
    private static void servePortal(HttpServer server) {
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, so the factory is installed on first use and later servers only update
        // portalPort.
        if (portalPort == 0) {
            // Returning null for other protocols keeps their default handlers; every https host,
            // not only portal.example, is sent to the loopback server.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", portalPort, url.getFile()).openConnection();
                }
            });
        }
        portalPort = server.getAddress().getPort();
    }

    private static WebResourceRequest request(String url) {
        // A fixed main-frame GET with no headers, standing in for what the WebView passes to
        // shouldInterceptRequest.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The app names a cache file by the MD5 of its URL in hex, without leading zeros. */
    private File cacheFile(String url) throws Exception {
        // getBytes uses the platform default charset; the URLs here are ASCII, so the digest is
        // the same under any common charset.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes());
        File folder = new File(activity.getCacheDir(), "cache");
        // Created here so a test can write a cache file before the app has made the folder.
        folder.mkdirs();
        // Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so a digest
        // starting with byte 0x0f gives a name starting with f and shorter than 32 digits.
        return new File(folder, new BigInteger(1, md5).toString(16));
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private void swipeDown() {
        long time = SystemClock.uptimeMillis();
        // Down at y 20, move to 300, up at 600 with x fixed at 100: a 580-pixel drag from the down
        // point, meant to count as a full pull.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 600}}) {
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time, step[0], 100, step[1], 0));
        }
    }

    private void dispatchScrollChanged() throws Exception {
        // dispatchOnScrollChanged is hidden, so it is reached by reflection; calling it runs the
        // scroll-changed listeners now, after scrollTo has moved the page.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(refreshLayout.getViewTreeObserver());
    }

    @Test
    public void launcherStartsServiceAndLoadsCommunityFeedByNetworkState() throws Exception {
        launch();
        // The launch must have started MyService.
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getAllowFileAccess());
        // Only the suffix is checked, so the rest of the user agent may be anything.
        assertTrue(settings.getUserAgentString().endsWith(" cforge"));
        assertEquals(PORTAL + "community-feed", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        // Second launch with no network: the same feed URL loads, but the WebView may read only
        // from its cache.
        takeNetworkAway();
        launch();
        assertEquals(PORTAL + "community-feed", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView.getSettings().getCacheMode());
    }

    @Test
    public void bottomNavigationLoadsEachPageAndCancelsOnlyItsNotification() throws Exception {
        launch();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Posted directly, not by the app, so each tab click is checked only for what it cancels.
        Notification notification = new Notification.Builder(activity, "test").setSmallIcon(R.drawable.ic_alvetia_logo).build();
        for (int id = 1; id <= 3; id++) {
            notifications.notify(id, notification);
        }
        ViewGroup bar = activity.findViewById(R.id.bottomNavigationView);
        String[] pages = {"community-feed", "talk", "news"};
        // Notification id each tab cancels: the feed cancels 1, talk 3 and news 2.
        int[] ids = {1, 3, 2};
        for (int i = 0; i < pages.length; i++) {
            bar.getChildAt(i).performClick();
            assertEquals(PORTAL + pages[i], shadowOf(webView).getLastLoadedUrl());
            assertTrue(refreshLayout.isRefreshing());
            for (int item = 0; item < pages.length; item++) {
                // Only the tapped item may be selected after each click.
                assertEquals(item == i, bar.getChildAt(item).isSelected());
            }
            assertNull(shadowOf(notifications).getNotification(ids[i]));
            // Cancellations add up: after the feed click two remain, after talk only id 2, after
            // news none.
            assertEquals(2 - i, shadowOf(notifications).size());
            // Finishing the page is what turns the indicator off again.
            client.onPageFinished(webView, PORTAL + pages[i]);
            assertFalse(refreshLayout.isRefreshing());
        }
    }

    @Test
    public void notificationsTakeChannelAndTextsFromResources() throws Exception {
        launch();
        // The method is private and takes the notification id, so it is reached by reflection.
        Method create = MainActivity.class.getDeclaredMethod("CreateNotification", int.class);
        create.setAccessible(true);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        int[] titles = {R.string.notification1_title, R.string.notification2_title, R.string.notification3_title};
        int[] texts = {R.string.notification1_description, R.string.notification2_description, R.string.notification3_description};
        for (int id = 1; id <= 3; id++) {
            create.invoke(activity, id);
            Notification notification = shadowOf(notifications).getNotification(id);
            // Each id picks its own strings: id 2 uses notification2_title and
            // notification2_description.
            assertEquals(activity.getString(R.string.channel_id), notification.getChannelId());
            assertEquals(activity.getString(titles[id - 1]), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(activity.getString(texts[id - 1]), notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // The channel must exist once notifications are posted, or getName below throws a
        // NullPointerException.
        android.app.NotificationChannel channel = notifications.getNotificationChannel(activity.getString(R.string.channel_id));
        assertEquals(activity.getString(R.string.channel_name), channel.getName());
        assertEquals(activity.getString(R.string.channel_description), channel.getDescription());
    }

    @Test
    public void swipeDownReloadsLastPageOnlineOrFromCache() throws Exception {
        launch();
        // Following a link records it as the last page; the scroll test shows it does not load it
        // by itself.
        client.shouldOverrideUrlLoading(webView, PORTAL + "p/link");
        swipeDown();
        assertEquals(PORTAL + "p/link", shadowOf(webView).getLastLoadedUrl());
        // Online, the reload uses the normal cache mode.
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertTrue(refreshLayout.isRefreshing());
        client.onPageFinished(webView, PORTAL + "p/link");
        assertFalse(refreshLayout.isRefreshing());

        ((ViewGroup) activity.findViewById(R.id.bottomNavigationView)).getChildAt(2).performClick();
        // News, opened by the third tab, is now the last page; with the network gone the swipe
        // reloads it from cache only.
        takeNetworkAway();
        swipeDown();
        assertEquals(PORTAL + "news", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView.getSettings().getCacheMode());
    }

    @Test
    public void swipeDoesNothingWhileThePageIsScrolledDown() throws Exception {
        launch();
        client.shouldOverrideUrlLoading(webView, PORTAL + "p/link");
        // Scrolling away from the top and firing the scroll listeners is what must disable the
        // refresh gesture.
        webView.scrollTo(0, 500);
        dispatchScrollChanged();
        swipeDown();
        // Nothing was reloaded: the last loaded URL is still the feed from launch, not the
        // recorded link.
        assertEquals(PORTAL + "community-feed", shadowOf(webView).getLastLoadedUrl());
        assertFalse(refreshLayout.isRefreshing());

        // Back at the top the gesture works again and reloads the link recorded earlier.
        webView.scrollTo(0, 0);
        dispatchScrollChanged();
        swipeDown();
        assertEquals(PORTAL + "p/link", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlinePortalRequestIsDownloadedWithCookiesOnceADay() throws Exception {
        List<String> cookies = new ArrayList<>();
        // Port 0 lets the system pick a free port, which servePortal then reads.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request logs its Cookie header, so the list size counts downloads.
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = ("page " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            servePortal(server);
            // AsyncTasks run on the calling thread, so the download has finished when
            // shouldInterceptRequest returns.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            launch();
            CookieManager.getInstance().setCookie("https://portal.example", "allura-loggedin=true");
            String url = PORTAL + "news";
            // Online the request is not answered from disk: null lets the WebView fetch the page
            // itself while the app saves its own copy.
            assertNull(client.shouldInterceptRequest(webView, request(url)));
            // The saved body shows the server saw path /forge/news, kept from the portal URL by
            // the handler.
            assertEquals("page /forge/news", read(Files.newInputStream(cacheFile(url).toPath())));
            assertEquals("allura-loggedin=true", cookies.get(0));

            // A second request for the same URL makes no new download.
            client.shouldInterceptRequest(webView, request(url));
            assertEquals(1, cookies.size());

            // The stream handler would send this host to the server too, so an unchanged count and
            // a single cache file show the app downloads only portal URLs.
            client.shouldInterceptRequest(webView, request("https://other.example/forge/news"));
            assertEquals(1, cookies.size());
            assertEquals(1, new File(activity.getCacheDir(), "cache").list().length);
        } finally {
            // portalPort keeps this port; the next servePortal call replaces it.
            server.stop(0);
        }
    }

    @Test
    public void offlinePortalRequestsAreAnsweredFromCachedFilesByType() throws Exception {
        launch();
        takeNetworkAway();
        // Type follows the URL: a page is HTML, a .js path JavaScript, and the user icon path a
        // JPEG with an empty encoding.
        String[][] cases = {
                {PORTAL + "news", "text/html", "UTF-8"},
                {PORTAL + "js/app.js", "text/javascript", "UTF-8"},
                {PORTAL + "u/admin/user/icon", "image/jpeg", ""}};
        for (String[] expected : cases) {
            // Written under the name the app looks up, so the response body proves which file was
            // read.
            Files.writeString(cacheFile(expected[0]).toPath(), "cached " + expected[0]);
            WebResourceResponse response = client.shouldInterceptRequest(webView, request(expected[0]));
            assertEquals(expected[1], response.getMimeType());
            assertEquals(expected[2], response.getEncoding());
            assertEquals("cached " + expected[0], read(response.getData()));
        }
        // No file was written for talk here, so offline there is nothing to answer with and null
        // is returned.
        assertNull(client.shouldInterceptRequest(webView, request(PORTAL + "talk")));
    }

    @Test
    public void loadErrorStopsIndicatorAndServesFromCache() throws Exception {
        launch();
        ((ViewGroup) activity.findViewById(R.id.bottomNavigationView)).getChildAt(1).performClick();
        // The error arrives for the talk page the second tab opened.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", PORTAL + "talk");
        assertFalse(refreshLayout.isRefreshing());
        // The error switches the WebView to cache-only loading.
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView.getSettings().getCacheMode());

        // The network was never taken away, yet the cached file is served, so the error alone puts
        // interception into cache mode.
        Files.writeString(cacheFile(PORTAL + "talk").toPath(), "cached talk");
        assertEquals("cached talk", read(client.shouldInterceptRequest(webView, request(PORTAL + "talk")).getData()));
    }

    @Test
    public void longPressCopiesOnlyLinks() throws Exception {
        launch();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // An image hit is ignored: nothing reaches the clipboard.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, PORTAL + "logo.png"));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        assertFalse(clipboard.hasPrimaryClip());

        // Only an anchor hit is copied, as its URL in plain text, followed by a toast.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, PORTAL + "p/link"));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        assertEquals(PORTAL + "p/link", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInHistoryThenCloses() throws Exception {
        launch();
        // Two history entries give exactly one step back.
        shadowOf(webView).pushEntryToHistory(PORTAL + "community-feed");
        shadowOf(webView).pushEntryToHistory(PORTAL + "talk");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // At the first entry no history is left, so back finishes the activity instead of calling
        // goBack again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
