/*
 * Shows the web app at R.string.app_url in a WebView with JavaScript on, and gives the page a
 * deviceInterface instance. The lifecycle callbacks report foreground and background to
 * deviceInterface through static calls, and activity results go to the instance.
 */
package com.alletec.carteam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    WebView web_view;
    private deviceInterface device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web_view = new WebView(this);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setWebViewClient(new WebViewClient());
        device = new deviceInterface(this);
        // The launching intent's qid and yid extras reach the bridge before the page loads.
        device.setWakeupQid(getIntent().getStringExtra("qid"));
        device.setWakeupYid(getIntent().getStringExtra("yid"));
        // WebView exposes an added interface only from the next page load, so this must come
        // before loadUrl; the tests fetch the object by this name.
        web_view.addJavascriptInterface(device, "deviceInterface");
        setContentView(web_view);
        web_view.loadUrl(getString(R.string.app_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceInterface.enterForeground();
    }

    @Override
    protected void onPause() {
        deviceInterface.enterBackground();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        device.onActivityResult(requestCode, resultCode, data);
    }
}
