/*
 * Checks that PushMessagingService's tokens and message data reach the page through the bridge, as
 * androidRegToken and androidFCM notices.
 */
package com.alletec.carteam;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessagingServiceTest extends BridgeTest {

    @Test
    public void tokenReachesThePageOnceItGaveALoginId() throws Exception {
        // The token is held until the page gives a login id. browserLoginId returns the token, and
        // only then is androidRegToken sent with the token as its param.
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        service.onNewToken("token-1");
        assertNotSent(SYSTEM + "'androidRegToken'");
        assertEquals("token-1", deviceInterface.browserLoginId("login-1"));
        sent(SYSTEM + "'androidRegToken',param:'token-1'});");
    }

    @Test
    public void messageDataReachesThePage() throws Exception {
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        Bundle data = new Bundle();
        data.putString("qid", "q7");
        data.putString("text", "100% done");
        service.onMessageReceived(new RemoteMessage(data));
        String start = SYSTEM + "'androidFCM',param:";
        String url = sent(start);
        // The param is a bare JSON object, so the trailing "});" is cut off. A text with a percent
        // sign must come through unchanged.
        JSONObject param = new JSONObject(url.substring(start.length(), url.length() - 3));
        assertEquals("q7", param.getString("qid"));
        assertEquals("100% done", param.getString("text"));

        // A message with no data sends nothing, because the service passes an empty string for it.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertNotSent(start);
    }
}
