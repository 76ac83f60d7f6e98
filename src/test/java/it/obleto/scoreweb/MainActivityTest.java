/*
 * Robolectric tests that start MainActivity, take the WebView it shows and the
 * ScoreWebWebViewClient attached to it, and then call the client's callbacks directly. Each test
 * checks one visible effect: the URL last loaded, the JavaScript last evaluated, the activity
 * started, or whether the activity is finishing. Several tests first call webView.loadUrl to set
 * the current page, because the client's response to the same link or error depends on which page
 * is showing. A fresh activity is built before every test, so no state carries over from one test
 * to the next.
 */
package it.obleto.scoreweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The app's jobs, run through MainActivity and the clients it gives its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This must equal the URL MainActivity loads. Error pages are formed by appending a query to
     * it, for example START + "?error=server".
     */
    private static final String START = "file:///android_asset/start.html";

    private MainActivity activity;
    private WebView webView;
    private ScoreWebWebViewClient client;

    @Before
    public void start() {
        // setup() runs the lifecycle through onCreate, so the WebView is already the content view
        // and its start page has been requested.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = contentWebView();
        // Tests drive this client object directly instead of letting a real page trigger its
        // callbacks.
        client = (ScoreWebWebViewClient) shadowOf(webView).getWebViewClient();
    }

    /**
     * The WebView is read from the content view each time because a renderer crash swaps in a new
     * WebView.
     */
    private WebView contentWebView() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsStartPage() throws Exception {
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof ScoreWebChromeClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        // The start page must define window.ScoreWebWifi, the hook the client's network report
        // calls.
        try (InputStream page = activity.getAssets().open("start.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("window.ScoreWebWifi"));
        }
        // A fresh Robolectric app has no location grant, so onCreate asks for it.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Finishing the start page makes the client evaluate the network report script, which this
     * helper returns.
     */
    private String reportOnStartPage() {
        client.onPageFinished(webView, START);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * This gives the active network exactly one transport type; each call replaces the
     * capabilities set by the previous one.
     */
    private void activeTransport(int transport) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void networkReportOnStartPage() {
        activeTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        // The update call is guarded by window.ScoreWebWifi&&, so a page without the hook skips
        // it.
        assertEquals("window.ScoreWebWifi&&window.ScoreWebWifi.update(\"#network-ethernet\");", reportOnStartPage());

        activeTransport(NetworkCapabilities.TRANSPORT_WIFI);
        // Without the location grant, a Wi-Fi connection is reported as #wifi-connected-hidden
        // rather than by name.
        assertTrue(reportOnStartPage().contains("update(\"#wifi-connected-hidden\")"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Sala \"A\"");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
        // Once the grant is given, the SSID is reported. The expected literal holds it inside an
        // extra pair of quotes, with every quote backslash-escaped so the name cannot end the
        // JavaScript string.
        assertTrue(reportOnStartPage().contains("update(\"\\\"Sala \\\"A\\\"\\\"\")"));
    }

    @Test
    public void networkReportWithoutCapabilitiesUsesNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network is inactive and both NetworkInfo entries are DISCONNECTED, so the
        // report is expected to be #network-disconnected.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        assertTrue(reportOnStartPage().contains("update(\"#network-disconnected\")"));
    }

    @Test
    public void errorAndHomeLinksReturnToStartPage() {
        String[] links = {"home", "auth-wrong", "auth-required", "biliardo-invalid"};
        String[] pages = {START, START + "?error=auth-wrong", START + "?error=auth-required",
                START + "?error=biliardo-invalid"};
        // Each link is consumed (true) and loads the start page. home loads it with no query; each
        // error name becomes ?error=<name>.
        for (int i = 0; i < links.length; i++) {
            assertTrue(client.shouldOverrideUrlLoading(webView, "scorewebapp://" + links[i]));
            assertEquals(pages[i], shadowOf(webView).getLastLoadedUrl());
        }
    }

    /**
     * This registers a Settings activity that matches the action, so an intent for it resolves in
     * the test.
     */
    private void settingsScreen(String action) throws Exception {
        ComponentName screen = new ComponentName("com.android.settings", action);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    @Test
    public void wifiPickAndExitOnlyFromStartPage() throws Exception {
        // This clears the queued permission activity, so the assertNull below sees only what the
        // links start.
        shadowOf(activity).getNextStartedActivity(); // the location permission request
        webView.loadUrl("http://127.0.0.1/BilWeb/ScoreWeb/index.php");
        settingsScreen(Settings.Panel.ACTION_WIFI);
        // On a web page, wifi-pick and exit are consumed but neither starts an activity nor
        // finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView, "scorewebapp://wifi-pick"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "scorewebapp://exit"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        webView.loadUrl(START);
        assertTrue(client.shouldOverrideUrlLoading(webView, "scorewebapp://wifi-pick"));
        // With only the Wi-Fi panel registered, wifi-pick opens the panel.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
        settingsScreen(Settings.ACTION_WIFI_SETTINGS);
        assertTrue(client.shouldOverrideUrlLoading(webView, "scorewebapp://wifi-pick"));
        // Once the Wi-Fi settings screen also resolves, wifi-pick opens that screen instead of the
        // panel.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // From the start page, exit finishes the activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "scorewebapp://exit"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webPagesAndAssetsLoadOtherSchemesAreBlocked() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/CommWeb/ordiniint.php"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/BilWeb/ScoreWeb/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, START + "?error=server"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan#Intent;end"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///sdcard/page.html"));
    }

    /**
     * This is a minimal request in which only the URL and the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void onlyMainFrameWebErrorsShowServerError() {
        webView.loadUrl("http://127.0.0.1/BilWeb/ScoreWeb/index.php");
        // A subresource failure, an HTTP error on a subframe request, and a main-frame error for
        // the start page itself all leave the current page loaded.
        client.onReceivedError(webView, request("http://127.0.0.1/logo.png", false), null);
        client.onReceivedHttpError(webView, request("http://127.0.0.1/refreshserver.php", false), null);
        client.onReceivedError(webView, request(START, true), null);
        assertEquals("http://127.0.0.1/BilWeb/ScoreWeb/index.php", shadowOf(webView).getLastLoadedUrl());

        // A main-frame failure on a web page loads ?error=server. A null error object is enough to
        // trigger this.
        client.onReceivedError(webView, request("http://127.0.0.1/BilWeb/ScoreWeb/index.php", true), null);
        assertEquals(START + "?error=server", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl("http://127.0.0.1/CommWeb/ordiniint.php");
        // The HTTP error path gives the same result, even though the request's scheme differs from
        // the loaded page's.
        client.onReceivedHttpError(webView, request("https://127.0.0.1/CommWeb/ordiniint.php", true), null);
        assertEquals(START + "?error=server", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rendererCrashReplacesWebView() {
        // Returning true reports the crash as handled. The content view then holds a new WebView.
        assertTrue(client.onRenderProcessGone(webView, null));
        WebView replacement = contentWebView();
        assertNotSame(webView, replacement);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // The replacement reuses the same client but gets a new chrome client and the same
        // settings, then loads ?error=renderer.
        assertSame(client, shadowOf(replacement).getWebViewClient());
        assertTrue(shadowOf(replacement).getWebChromeClient() instanceof ScoreWebChromeClient);
        assertTrue(replacement.getSettings().getJavaScriptEnabled());
        assertEquals(START + "?error=renderer", shadowOf(replacement).getLastLoadedUrl());
    }

    @Test
    public void alertDialogConfirmsOnOk() {
        // A one-element array lets the lambda record the result.
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, START, "Partita salvata", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Partita salvata", shadowOf(dialog).getMessage().toString());
        // Nothing is confirmed until OK is pressed.
        assertFalse(confirmed[0]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effect is posted to the main looper, so the looper must run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void bundleOnlyOnWebPages() {
        // Assets other than the start page get no script at all.
        client.onPageFinished(webView, "file:///android_asset/other.html");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // A web page receives the script bundle, which includes the logo hold object, the
        // scotimewr parameter, the auth-wrong redirect and the ordiniint.php pattern.
        client.onPageFinished(webView, "http://127.0.0.1/BilWeb/ScoreWeb/index.php?biliardo=3&wr=1");
        String bundle = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(bundle.contains("root.ScoreWebLogoHold = {"));
        assertTrue(bundle.contains("pageUrl.searchParams.append('scotimewr', '0');"));
        assertTrue(bundle.contains("window.location.assign('scorewebapp://auth-wrong');"));
        assertTrue(bundle.contains("/\\/CommWeb\\/ordiniint\\.php$/i"));
    }
}
