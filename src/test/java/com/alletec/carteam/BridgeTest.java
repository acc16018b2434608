package com.alletec.carteam;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** MainActivity started as Android starts it, its bridge, and what the bridge loads into web_view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.RecordingWebView.class)
public abstract class BridgeTest {

    static final String SYSTEM = "javascript:browserInterface({requirejs:'app/system',func:";

    /** Keeps every url loaded, as the bridge's threads may load several before a test looks. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> loaded = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    deviceInterface bridge;

    @Before
    public void startApp() throws InterruptedException {
        RecordingWebView.loaded.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (deviceInterface) shadowOf(activity.web_view).getJavascriptInterface("deviceInterface");
        sent(SYSTEM + "'enterForeground'");
    }

    /** The first url loaded since the last look that starts with start, waiting for the bridge's threads. */
    static String sent(String start) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String url : RecordingWebView.loaded) {
                if (url.startsWith(start)) {
                    RecordingWebView.loaded.remove(url);
                    return url;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing sent that starts with " + start);
    }

    static void assertNotSent(String start) throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        for (String url : RecordingWebView.loaded)
            assertFalse(url, url.startsWith(start));
    }

    /** What the bridge answers through IDF or IDFS (function) to the call that passed id. */
    static JSONObject answer(String function, String id) throws InterruptedException, JSONException {
        String start = "javascript:" + function + "('" + id + "',";
        String url = sent(start);
        return new JSONObject(url.substring(start.length(), url.length() - 2));
    }
}
