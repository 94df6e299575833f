/*
 * Shows pages of one portal in a single WebView, switched by a bottom navigation bar and reloaded
 * by a pull-to-refresh gesture, and keeps a private file copy of each portal resource so pages can
 * still be shown without a network. While online, each intercepted portal request goes to the
 * network as usual, and in the background the same URL is re-downloaded into a cache file named by
 * the MD5 hex of the URL if that file is more than a day old. While offline, that file is handed
 * back to the WebView as the response, with a MIME type guessed from the URL. The static xOffline
 * flag is shared by the mode setters, the request interceptor and the error handler, and the same
 * setters also switch the WebView's own cache mode. onCreate must run before everything else,
 * because the other methods use the views it assigns.
 */
package com.alvetia.forge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "Main";
    private BottomNavigationView bottomnav;
    private WebView myWebView;
    private SwipeRefreshLayout refreshLayout;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    /**
     * Being static, this value lives as long as the class in the process, not the activity; it
     * starts at the community feed, which onCreate loads first, and records later navigations so
     * refresh reloads the current page.
     */
    private static String currentURL = "https://portal.example/forge/community-feed";
    private Context myContext;

    /**
     * Boxed flag with no initial value; onCreate sets it through setOnline or setOffline before
     * any page load can reach getOffline, which unboxes it.
     */
    private static Boolean xOffline;
    private static Boolean xTalk;
    private static Boolean xProjects;
    private static Boolean xNews;

    /**
     * Maps each bottom-bar item to one portal page; an item with any other id is still marked
     * checked and consumed, but nothing is loaded.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.community:
                    loadUrl("https://portal.example/forge/community-feed", "Community");
                    break;

                case R.id.talk:
                    loadUrl("https://portal.example/forge/talk", "Talk");
                    break;

                case R.id.news:
                    loadUrl("https://portal.example/forge/news", "News");
                    break;
            }
            menuItem.setChecked(true);
            return true;
        }
    };

    // local cache

    private File getLocalCacheDir() {
        // Called for each cache file name, so it creates the folder on demand; mkdirs simply
        // returns false when the folder already exists.
        File RootFolder = new File(MainActivity.this.getCacheDir(), "cache");
        RootFolder.mkdirs();
        return RootFolder;
    }

    /**
     * Filename is a full path, and any existing file at that path is overwritten, not appended to.
     */
    private void writeStringToCache(String Filename, String Content) throws IOException {
        File FilePath = new File(Filename);
        BufferedWriter Writer = new BufferedWriter(new FileWriter(FilePath));
        Writer.write(Content);
        Writer.close();
    }

    /**
     * Runs on an AsyncTask worker thread, so the network and file work never blocks the UI thread;
     * the WebView's cookies for the URL are copied so the download is made with the same session
     * as the page.
     */
    private void downloadCacheFile(String Filename, String Url) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... Args) {
                String Filename = Args[0];
                String Url = Args[1];
                String cookies = CookieManager.getInstance().getCookie(Url);

                try {
                    File FilePath = new File(Filename);
                    // Freshness rule: download only when last-modified time plus 24 hours is
                    // before now. For example, a file written at 10:00 yesterday is refreshed at
                    // 11:00 today (25 hours later) but not at 09:00. A missing file reports 0, so
                    // its limit is one day after the epoch and the download always proceeds.
                    Date myUpdate = new Date(FilePath.lastModified() + (24*60*60*1000));
                    Date myNow = new Date();

                    if (myUpdate.before(myNow)) {
                        URL myURL = new URL(Url);
                        HttpURLConnection connection = (HttpURLConnection) myURL.openConnection();
                        // A 15 s connect or 10 s read timeout raises an IOException, which lands
                        // in the catch below and leaves the existing cache file untouched.
                        connection.setReadTimeout(10000);
                        connection.setConnectTimeout(15000);
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        if (cookies != null) {
                            connection.setRequestProperty("Cookie", cookies);
                        }
                        connection.connect();

                        // The body is written to a part file that replaces the cache file only
                        // once complete, so an interrupted download keeps the old copy.
                        File PartPath = new File(Filename + ".part");
                        try (InputStream Reader = connection.getInputStream();
                             FileOutputStream Writer = new FileOutputStream(PartPath)) {
                            byte[] Buffer = new byte[1024];
                            int Length;
                            // Copies in 1 KB chunks until read reports end of stream with -1.
                            while ((Length = Reader.read(Buffer)) > 0) {
                                Writer.write(Buffer, 0, Length);
                            }
                        } finally {
                            // Runs whether the copy succeeded or threw, so the connection is
                            // released on both paths.
                            connection.disconnect();
                        }
                        // Reached only when the copy completed, because any IOException above
                        // jumps straight to the catch and skips the swap.
                        PartPath.renameTo(FilePath);
                    }
                } catch (MalformedURLException urlerror) {
                    // download failures are ignored
                } catch (IOException ioexception) {
                    // download failures are ignored
                }
                return "error";
            }
        }.execute(Filename, Url);
    }


    // end local cache

    protected void loadUrl(String Url, String Title) {
        // The spinner is turned on here and cleared by onPageFinished or onReceivedError;
        // currentURL is set before loading so RemoveNotification below cancels the notification
        // belonging to the new page.
        refreshLayout.setRefreshing(true);
        currentURL = Url;
        myWebView.loadUrl(Url);
        RemoveNotification();
    }

    private boolean getNetworkState() {
        // Only the presence of an active network is checked, not whether it is connected or can
        // reach the portal.
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return false;
        }
        else
        {
            return true;
        }
    }

    private void setOffline() {
        // LOAD_CACHE_ONLY makes the WebView use only its own cache, while the flag makes the
        // interceptor serve portal resources from the cache files.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        xOffline = true;
    }
    private void setOnline() {
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        xOffline = false;
    }

    private boolean getOffline() {
        return xOffline;
    }

    protected boolean isLoggedIn() {
        CookieManager myCookies = CookieManager.getInstance();
        String checkCookies = myCookies.getCookie("https://portal.example/");
        // The cookie header for the portal root is searched for the exact name=value pair; a
        // missing cookie string counts as logged out.
        if (checkCookies != null && checkCookies.contains("allura-loggedin=true")) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onRefresh() {
        // Online mode is forced first, then ReLoadWebView checks the network again and falls back
        // to offline if there is none, so each pull retries the network whenever one exists.
        refreshLayout.setRefreshing(true);
        setOnline();
        ReLoadWebView(currentURL);
    }

    /**
     * The parameter hides the static field; the page given is loaded without changing the stored
     * currentURL.
     */
    private void ReLoadWebView(String currentURL) {
        if (getNetworkState()) {
            setOnline();
        }
        else
        {
            setOffline();
        }
        myWebView.loadUrl(currentURL);
        RemoveNotification();
    }

    private void CreateNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id, name and description come from string resources, so
            // CreateNotification can register the same channel on each call without making a
            // second one.
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void RemoveNotification () {
        int notificationId = 0;

        if (currentURL.contains("forge/community-feed")) {
            notificationId = 1;
        }
        else if (currentURL.contains("forge/news")) {
            notificationId = 2;
        }
        else if (currentURL.contains("forge/talk")) {
            notificationId = 3;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MainActivity.this);
        notificationManager.cancel(notificationId);
    }

    private void CreateNotification(int notificationId){
        String myTitle;
        String myText;

        // Ids 1 to 3 take their title and text from string resources; any other id gets fixed
        // placeholder text.
        switch(notificationId) {
            case 1:
                myTitle = getString(R.string.notification1_title);
                myText = getString(R.string.notification1_description);
                break;
            case 2:
                myTitle = getString(R.string.notification2_title);
                myText = getString(R.string.notification2_description);
                break;
            case 3:
                myTitle = getString(R.string.notification3_title);
                myText = getString(R.string.notification3_description);
                break;
            default:
                myTitle = "title undefined";
                myText = "description undefined";
        }

        // On API 26 and later a notification is only shown on a registered channel, so the channel
        // is created before building; posting again with the same id replaces the earlier
        // notification.
        CreateNotificationChannel();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
            .setSmallIcon(R.drawable.ic_alvetia_logo)
            .setContentTitle(myTitle)
            .setContentText(myText)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // notificationId is a unique int for each notification that you must define
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MainActivity.this);
        notificationManager.notify(notificationId, builder.build());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for the service to be started on every creation of this activity.
        startService(new Intent(this, MyService.class));

        myContext = getApplicationContext();

        // A window feature must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // These are the WebView's own app cache and DOM storage, separate from the cache files
        // written by downloadCacheFile.
        myWebView.getSettings().setAppCacheEnabled(true);
        myWebView.getSettings().setAppCachePath(this.getCacheDir().getAbsolutePath());
        myWebView.getSettings().setDomStorageEnabled(true);

        myWebView.getSettings().setAllowFileAccess(true);

        // Chooses the cache mode before any page loads.
        if (getNetworkState()) {
            setOnline();
        }
        else
        {
            setOffline();
        }

        String myUseragent = myWebView.getSettings().getUserAgentString();
        // Every request made by this WebView carries its default user agent with " cforge" added
        // at the end.
        myUseragent = myUseragent + " cforge";
        myWebView.getSettings().setUserAgentString(myUseragent);

        refreshLayout = findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(this);

        myWebView.setWebViewClient(new WebViewClient() {

            // cache file name is the MD5 hex of the URL
            @Nullable
            public String getFilenameFromURL(String urlText) {
                // The digest is read as a positive BigInteger and printed in hex, so leading zero
                // bytes are dropped and a name can be shorter than 32 characters. The same URL
                // still maps to the same name each time. Returns null only when MD5 is not
                // available.
                try {
                    MessageDigest MD = MessageDigest.getInstance("MD5");
                    byte[] messageDigest = MD.digest(urlText.getBytes());
                    BigInteger number = new BigInteger(1, messageDigest);
                    String md5 = number.toString(16);

                    File FilePath = getLocalCacheDir();
                    File FileName = new File(FilePath, md5);
                    return FileName.toString();
                } catch (NoSuchAlgorithmException e) {
                    Log.e("MD5", e.getLocalizedMessage());
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // Records link navigations inside the WebView and returns false so the WebView
                // loads the URL itself; loadUrl calls do not pass through here.
                currentURL = url;
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                getOffline();
                // Stops the spinner started by loadUrl or onRefresh.
                refreshLayout.setRefreshing(false);
            }

            public String getEncoding(@Nullable String Mime) {
                // Image MIME types get an empty encoding, and all other types are served as UTF-8.
                if((Mime != null) && ((Mime.startsWith("image/") == true))) {
                    return "";
                }
                else {
                    return "UTF-8";
                }
            }

            public String getMimeType(String Url) {
                String Type = null;
                String Extension = MimeTypeMap.getFileExtensionFromUrl(Url);

                if (Extension != null) {
                    if ((Extension == "") && (Url.endsWith("icon"))) {
                        Type = "image/jpeg";
                    }
                    else if (Extension == "") {
                        Type = "text/html";
                    }
                    else {
                        // Web-font, script and SVG types are fixed here; any other extension is
                        // looked up in the platform MIME map, which can return null.
                        if (Extension.equals("js")) {
                            return "text/javascript";
                        }
                        else if (Extension.equals("woff")) {
                            return "application/font-woff";
                        }
                        else if (Extension.equals("woff2")) {
                            return "application/font-woff2";
                        }
                        else if (Extension.equals("ttf")) {
                            return "application/x-font-ttf";
                        }
                        else if (Extension.equals("eot")) {
                            return "application/vnd.ms-fontobject";
                        }
                        else if (Extension.equals("svg")) {
                            return "image/svg+xml";
                        }
                        Type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Extension);
                    }
                }
                return Type;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only URLs starting with the portal prefix are handled; for all others the null
                // response lets the WebView load them normally.
                WebResourceResponse response = null;
                Uri Url = request.getUrl();
                String Filename = getFilenameFromURL(Url.toString());

                if (Url.toString().startsWith("https://portal.example")) {
                    // No network turns offline mode on for this request and later ones; only
                    // setOnline, through refresh or reload, turns it off again.
                    if (!getNetworkState()) {
                        xOffline = true;
                    }
                    if (!getOffline()) {
                        // The background download is a second request alongside the WebView's own,
                        // and it refreshes the cache file for later offline use.
                        downloadCacheFile(Filename, Url.toString());
                        return super.shouldInterceptRequest(view, request);
                    }
                    else {
                        try {
                            String Mime = getMimeType(Url.toString());
                            String Encoding = getEncoding(Mime);
                            // With no known MIME type the response stays null and the WebView
                            // loads the resource itself, which in cache-only mode means from its
                            // own cache.
                            if (Mime != null) {
                                // The open stream is handed to the WebView, which reads the
                                // response body from it; a missing cache file goes to the catch
                                // and returns null.
                                InputStream LocalFile = new FileInputStream(Filename);
                                response = new WebResourceResponse(Mime, Encoding, LocalFile);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
                return response;
            }

            @Override
            public void onReceivedError(final WebView webView, int errorCode, String description, final String failingUrl) {
                // Any reported load error stops the spinner and switches to offline mode, so later
                // portal requests come from the cache files until a refresh or reload finds a
                // network.
                refreshLayout.setRefreshing(false);
                setOffline();
            }
        });

        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only long presses on a link are handled; for any other hit type, false leaves
                // the press to the default handling.
                WebView.HitTestResult result = myWebView.getHitTestResult();
                if (result == null) {
                    return false;
                }
                int type = result.getType();
                if (type != WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    return false;
                }
                String linkToCopy = result.getExtra();
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                // The link URL is placed on the clipboard as plain text with a fixed label.
                ClipData clip = ClipData.newPlainText("Link URL", linkToCopy );
                clipboard.setPrimaryClip(clip);

                CharSequence text = "Copied to clipboard";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(myContext, text, duration);
                toast.show();
                // Returning false, even after copying, lets the WebView go on with its own
                // long-press handling.
                return false;
            }
        });


        bottomnav = findViewById(R.id.bottomNavigationView);
        bottomnav.setOnNavigationItemSelectedListener(navListener);

        // Loads the community feed on first launch, or the last recorded page when the activity is
        // recreated in the same process.
        ReLoadWebView(currentURL);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // Back walks the WebView history and finishes the activity only when there is no page to
        // go back to; every other key goes to the default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            }
            else
            {
                this.finish();
            }
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Pull-to-refresh is enabled only while the WebView is scrolled to the top, so a downward
        // swipe inside a scrolled page scrolls instead of reloading. The listener is kept in a
        // field so onStop can remove that same instance.
        refreshLayout.getViewTreeObserver().addOnScrollChangedListener(this.onScrollChangedListener =
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override public void onScrollChanged() {
                        if (myWebView.getScrollY() == 0) {
                            refreshLayout.setEnabled(true);
                        }
                        else {
                            refreshLayout.setEnabled(false);
                        }
                    }
                });
    }

    @Override
    public void onStop(){
        // Removing the listener here keeps each onStart from adding one more to the observer.
        refreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onStop();
    }

}
