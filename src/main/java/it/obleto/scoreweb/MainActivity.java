package it.obleto.scoreweb;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The launcher: one WebView, built as ScoreWebWebViewClient builds every view, is the whole
 * content and opens the bundled start page.
 */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new ScoreWebWebViewClient().createWebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/start.html");
        // The start page can name the Wi-Fi network only with this permission.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }
}
