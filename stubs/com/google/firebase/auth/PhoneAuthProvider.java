// Stand-in for Firebase Authentication (a sign-in service, not served here): "sends" a fresh 6-digit code
// to a number in international form by writing it to the log, where the user reads it as the SMS.
package com.google.firebase.auth;

import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {

    public static final String TAG = "PhoneAuthProvider";
    private static final SecureRandom random = new SecureRandom();
    // verification id -> { phone number, code }
    private static final Map<String, String[]> sent = new ConcurrentHashMap<>();

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /**
     * Callbacks run here before verifyPhoneNumber returns, and onVerificationCompleted is never
     * called; real Firebase sends an SMS and calls back later on the main thread, sometimes
     * completing verification by itself.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        if (options.phoneNumber == null || !options.phoneNumber.matches("\\+[0-9]+")) {
            options.callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "Not a number in international form: " + options.phoneNumber));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        sent.put(verificationId, new String[]{options.phoneNumber, code});
        Log.i(TAG, "SMS to " + options.phoneNumber + ": " + code);
        options.callbacks.onCodeSent(verificationId, new ForceResendingToken());
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        String[] phoneAndCode = verificationId == null ? null : sent.get(verificationId);
        boolean valid = phoneAndCode != null && phoneAndCode[1].equals(smsCode);
        return new PhoneAuthCredential(valid ? phoneAndCode[0] : null);
    }
}
