/*
 * Runs deviceInterface's sign-in calls against FirebaseAuth and PhoneAuthProvider. It covers
 * anonymous sign-in, watched through onAuthStateChanged, and phone sign-in with the code that
 * PhoneAuthProvider logs instead of sending an SMS.
 */
package com.alletec.carteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class SignInTest extends BridgeTest {

    /** The code of the newest SMS that the sign-in stand-in logged. */
    private static String smsCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // The code is the last six characters of that log line.
        String text = sms.get(sms.size() - 1).msg;
        return text.substring(text.length() - 6);
    }

    @Test
    public void watcherSeesSignInAndSignOut() throws Exception {
        // Signing out first makes the watcher's first answer an empty object. After
        // signInAnonymously, the watcher and the sign-in answer carry the same uid, and signing
        // out empties the watcher again.
        bridge.signOut();
        bridge.onAuthStateChanged("state");
        assertEquals(0, answer("IDFS", "state").length());
        bridge.signInAnonymously("anonymous");
        JSONObject user = answer("IDFS", "state");
        JSONObject signedIn = answer("IDF", "anonymous");
        assertTrue(signedIn.getBoolean("valid"));
        assertEquals(signedIn.getString("uid"), user.getString("uid"));
        bridge.signOut();
        assertEquals(0, answer("IDFS", "state").length());
    }

    @Test
    public void signInByPhone() throws Exception {
        bridge.phoneNumberVerification("+15550100", "send");
        // The send answer carries the verification id, which together with the logged code signs
        // in as that number.
        JSONObject sent = answer("IDF", "send");
        assertTrue(sent.getBoolean("valid"));
        String verificationId = sent.getString("verification_id");

        bridge.verifyPhoneNumberWithCode(verificationId, smsCode(), "verify");
        JSONObject signedIn = answer("IDF", "verify");
        assertTrue(signedIn.getBoolean("valid"));
        assertEquals("+15550100", signedIn.getString("phoneNumber"));
        assertFalse(signedIn.getString("uid").isEmpty());
    }

    @Test
    public void wrongCodeOrBadNumberDoNotSignIn() throws Exception {
        bridge.phoneNumberVerification("+15550101", "send");
        String verificationId = answer("IDF", "send").getString("verification_id");
        // Picks a six-digit code that is sure to differ from the one sent.
        String wrong = smsCode().equals("000000") ? "111111" : "000000";
        bridge.verifyPhoneNumberWithCode(verificationId, wrong, "verify");
        JSONObject refused = answer("IDF", "verify");
        assertFalse(refused.getBoolean("valid"));
        assertEquals("Invalid code.", refused.getString("why"));

        // Without the leading + and country code, the number is refused before any code is sent.
        bridge.phoneNumberVerification("555 0100", "bad");
        JSONObject bad = answer("IDF", "bad");
        assertFalse(bad.getBoolean("valid"));
        assertTrue(bad.getString("why").startsWith("Invalid phone number."));
    }
}
