/*
 * Passes Firebase Cloud Messaging events to deviceInterface's static methods: each new
 * registration token as it is, and each message's data map as one JSON object string.
 */
package com.alletec.carteam;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Map;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        deviceInterface.androidRegToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // a message without data is empty: the bridge sends nothing for it
        Map<String, String> data = remoteMessage.getData();
        // A data map holding qid q7 becomes the string {"qid":"q7"}.
        deviceInterface.androidFCM(data.isEmpty() ? "" : new JSONObject(data).toString());
    }
}
