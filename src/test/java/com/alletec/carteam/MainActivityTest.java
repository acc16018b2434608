/*
 * Checks MainActivity and its bridge under Robolectric: the page load, the wake-up ids, the
 * lifecycle notices, and the device actions the bridge starts. Effects are read from shadows:
 * loaded urls, requested permissions, DownloadManager requests and started intents. Each test
 * starts from the activity BridgeTest set up after consuming its first enterForeground notice.
 */
package com.alletec.carteam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

public class MainActivityTest extends BridgeTest {

    @Test
    public void opensTheWebAppWithTheBridge() throws Exception {
        String appUrl = activity.getString(R.string.app_url);
        // The page is served from localhost, and sent() shows it was loaded.
        assertTrue(appUrl.startsWith("http://localhost"));
        assertEquals(appUrl, sent(appUrl));
        assertTrue(activity.web_view.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
    }

    @Test
    public void wakeupIdsOfATappedMessageAreGivenOnce() {
        // A separate activity is built from an intent carrying both extras.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("qid", "q7").putExtra("yid", "y9");
        MainActivity woken = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        deviceInterface wokenBridge = (deviceInterface) shadowOf(woken.web_view).getJavascriptInterface("deviceInterface");
        // Each getter returns its id once and an empty string after that.
        assertEquals("q7", wokenBridge.getWakeupQid());
        assertEquals("", wokenBridge.getWakeupQid());
        assertEquals("y9", wokenBridge.getWakeupYid());
        assertEquals("", wokenBridge.getWakeupYid());
    }

    @Test
    public void pageHearsOfBackgroundAndForeground() throws Exception {
        // Both notices carry an empty param. BridgeTest already consumed the launch's
        // enterForeground, so the one awaited here comes from resume.
        controller.pause();
        sent(SYSTEM + "'enterBackground',param:''});");
        controller.resume();
        sent(SYSTEM + "'enterForeground',param:''});");
    }

    @Test
    public void downloadWithoutStorageAsksForIt() throws Exception {
        // Without both storage permissions, the bridge asks for READ and WRITE external storage
        // and queues no download.
        bridge.download("http://localhost:8080/files/report.pdf");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked.requestedPermissions);
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void downloadWithStorageGoesToDownloads() throws Exception {
        // Once the permissions are granted, one request is queued. Its title is the url's last
        // segment decoded, so my%20report.pdf gives "my report.pdf", and the file is saved under
        // the Downloads directory.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge.download("http://localhost:8080/files/my%20report.pdf");
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse("http://localhost:8080/files/my%20report.pdf"), request.getUri());
        assertEquals("my report.pdf", request.getTitle());
        assertTrue(request.getDestination().getPath().contains("/" + Environment.DIRECTORY_DOWNLOADS + "/"));
    }

    @Test
    public void sharesTextThroughAChooser() {
        // The text goes into an ACTION_SEND of type text/plain, wrapped in a chooser so that the
        // user picks the receiving app.
        bridge.share("see you at 8");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("see you at 8", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensALink() {
        bridge.openUrl("https://example.org/route");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/route"), view.getData());
    }

    @Test
    public void opensTheAppsStorePage() {
        bridge.openStore();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
    }

    @Test
    public void callsANumber() {
        // ACTION_CALL places the call directly rather than through the dialer, with the number in
        // a tel: uri.
        bridge.phone("+15550100");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+15550100"), call.getData());
    }

    @Test
    public void versionIsNameDotCode() {
        assertEquals("1.0.1", bridge.version());
    }

    @Test
    public void movesTheTaskBack() {
        bridge.moveTaskToBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void activityResultMessagesWaitForTheBrowser() throws Exception {
        // A result for request code 8788 carries its browserInterface message in the msg extra.
        // The message is held until notifyBrowserReady, and then loaded as browserInterface(msg);.
        String kept = "{requirejs:'app/scan',func:'scanned',param:'k1'}";
        activity.onActivityResult(8788, Activity.RESULT_OK, new Intent().putExtra("msg", kept));
        assertNotSent("javascript:browserInterface(" + kept);
        deviceInterface.notifyBrowserReady();
        sent("javascript:browserInterface(" + kept + ");");

        String now = "{requirejs:'app/scan',func:'scanned',param:'k2'}";
        // Once the browser is ready, a result is loaded during onActivityResult itself, so loaded
        // is checked without waiting.
        activity.onActivityResult(8788, Activity.RESULT_OK, new Intent().putExtra("msg", now));
        assertTrue(RecordingWebView.loaded.contains("javascript:browserInterface(" + now + ");"));
    }
}
