/*
 * Connects a WebView page to native Android and Firebase services. The page calls the
 * JavascriptInterface methods to sign in by phone or anonymously, to read, write and watch
 * Realtime Database paths, and to download, share, open URLs, place calls or query the app
 * version. Results go back to the page as javascript: URLs for IDF, IDFS or browserInterface,
 * loaded into mainActivity.web_view on the UI thread. The activity, login id, push token and a
 * buffer of pending page messages are static, so an instance must be constructed before any static
 * push method runs.
 */
package com.alletec.carteam;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instance fields hold the pending wake-up ids and the Firebase listeners that each watch method
 * swaps out. Static fields are shared by every instance and by the static push methods.
 */
public class deviceInterface {

    public static final String TAG = "deviceInterface";

    /**
     * Holds complete javascript: URLs from onActivityResult that arrived before the page called
     * notifyBrowserReady. notifyBrowserReady drains them oldest first.
     */
    private static final ArrayList<String> JSBuffer = new ArrayList<>();
    /**
     * Only notifyBrowserReady sets this, and nothing shown resets it, so once true it stays true
     * for the life of the process.
     */
    private static boolean browserReady = false;
    /**
     * onActivityResult ignores results whose request code differs from this value.
     */
    public final int REQUESTCODE_BROWSERINTERFACE = 8788;

    /**
     * The constructor assigns this. Every static push method dereferences it inside its spawned
     * thread, so calling one before any instance exists fails there.
     */
    private static MainActivity mainActivity;
    /**
     * Set by browserLoginId. androidRegToken pushes the token to the page only when this is
     * non-blank.
     */
    private static String loginId;

    /**
     * Stores a value that getWakeupQid hands out once and then clears.
     */
    public void setWakeupQid(String wakeupQid) {
        this.wakeupQid = wakeupQid;
    }

    public void setWakeupYid(String wakeupYid) {
        this.wakeupYid = wakeupYid;
    }

    /**
     * Store URI that openStore opens with ACTION_VIEW.
     */
    private String open_store_url = "market://details?id=com.alletec.carteam";
    /**
     * Set by androidRegToken. It is pushed to the page by whichever of androidRegToken and
     * browserLoginId runs second.
     */
    private static String regToken;
    /**
     * The queued UI runnable reads this field when it runs, not when it is queued, so two quick
     * calls can both deliver the later message.
     */
    private static String fcmMessage;
    /**
     * null means nothing is pending. The getter turns it into an empty string.
     */
    private String wakeupQid = null;
    private String wakeupYid = null;

    /**
     * Read-once getter. After setWakeupQid("42"), the first call returns "42" and the next returns
     * "" until a new value is set.
     */
    @JavascriptInterface
    public String getWakeupQid() {
        if (wakeupQid == null)
            wakeupQid = "";
        String rc = wakeupQid;
        // Clearing after the read keeps the page from acting on the same wake-up id twice.
        wakeupQid = null;
        return rc;
    }

    /**
     * Same read-once behaviour as getWakeupQid, for the Yid value.
     */
    @JavascriptInterface
    public String getWakeupYid() {
        if (wakeupYid == null)
            wakeupYid = "";
        String rc = wakeupYid;
        wakeupYid = null;
        return rc;
    }

    /**
     * Writes the WebView's in-memory cookies to persistent storage, so a later process start still
     * has them.
     */
    @JavascriptInterface
    public void flushCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.flush();
    }

    /**
     * Because the activity is stored statically, a newer instance redirects every instance and
     * static method to its own activity.
     */
    deviceInterface(MainActivity ma) {
        mainActivity = ma;
    }

    /**
     * Records the login id and, if a non-blank token is already known, pushes it to the page's
     * androidRegToken handler. It returns the current token, which is null if none has arrived
     * yet.
     */
    @JavascriptInterface
    public static String browserLoginId(String lid) {
        loginId = lid;
        // JavaScript bridge calls run on a WebView background thread, and loadUrl must run on the
        // UI thread. Posting from a new thread through runOnUiThread always queues the load
        // instead of running it inline.
        Thread threadA = new Thread(() -> mainActivity.runOnUiThread(() -> {
            // A whitespace-only token counts as absent and is not sent.
            if (regToken != null && regToken.trim().length() > 0 ) {
                // The token is placed inside single quotes in the JS source as given, with no
                // escaping.
                String jsMessage = "javascript:browserInterface({requirejs:'app/system',func:'androidRegToken',param:'"+regToken+"'});";
                mainActivity.web_view.loadUrl(jsMessage);
            }
        }));
        threadA.start();
        return regToken;
    }

    /**
     * Mirror of browserLoginId. It stores the token and pushes it only if a non-blank login id is
     * already recorded, then returns that login id, which may be null.
     */
    public static String androidRegToken(String token) {
        regToken = token;
        Thread threadA = new Thread(() -> mainActivity.runOnUiThread(() -> {
            if (loginId != null && loginId.trim().length() > 0 ) {
                String jsMessage = "javascript:browserInterface({requirejs:'app/system',func:'androidRegToken',param:'"+regToken+"'});";
                mainActivity.web_view.loadUrl(jsMessage);
            }
        }));
        threadA.start();
        return loginId;
    }

    /**
     * Sends a message to the page's androidFCM handler. jsonLiteral makes valid JSON arrive as a
     * value and anything else as a JS string. It returns the current push token.
     */
    public static String androidFCM(String msg) {
        fcmMessage = msg;
        Thread threadA = new Thread(() -> mainActivity.runOnUiThread(() -> {
            if (fcmMessage != null && fcmMessage.trim().length() > 0 ) {
                // The literal is inserted unquoted as param, so a JSON object message reaches the
                // page as an object, not as text.
                String jsMessage = "javascript:browserInterface({requirejs:'app/system',func:'androidFCM',param:"+jsonLiteral(fcmMessage)+"});";
                mainActivity.web_view.loadUrl(jsMessage);
            }
        }));
        threadA.start();
        return regToken;
    }

    private static String jsonLiteral(String json) {
        Object value;
        try {
            value = new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            // Text that is not valid JSON is treated as a plain string and quoted below.
            value = json;
        }
        String literal = (value instanceof String) ? JSONObject.quote((String) value) : String.valueOf(value);
        return literal.replace("%", "\\u0025");
    }

    /**
     * Tells the page the app went to the background. It goes out at once with no readiness check,
     * unlike onActivityResult, which buffers.
     */
    public static void enterBackground() {
        Thread threadA = new Thread(() -> mainActivity.runOnUiThread(() -> {
            mainActivity.web_view.loadUrl("javascript:browserInterface({requirejs:'app/system',func:'enterBackground',param:''});");
        }));
        threadA.start();
    }

    /**
     * Foreground counterpart of enterBackground, with the same immediate delivery.
     */
    public static void enterForeground() {
        Thread threadA = new Thread(() -> mainActivity.runOnUiThread(() -> {
            mainActivity.web_view.loadUrl("javascript:browserInterface({requirejs:'app/system',func:'enterForeground',param:''});");
        }));
        threadA.start();
    }
    // ----------------------------------------- firebase server -------------------------------------------------------------------------------
    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * Last verification id from onCodeSent, also sent to the page. verifyPhoneNumberWithCode takes
     * the id from the page as a same-named parameter, which shadows this field.
     */
    private String verification_id = "";
    /**
     * At most one listener is registered at a time. onAuthStateChanged removes the old one before
     * adding a new one.
     */
    private FirebaseAuth.AuthStateListener authStateListener = null;
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Created once and reused on each onModelChanged call. It reports to whatever IDFS is
     * currently in modelChanged_IDFS.
     */
    private ChildEventListener modelChanged_ChildEventListener = null;
    private String modelChanged_IDFS;
    /**
     * Refs the model listener is attached to, kept so the next onModelChanged call can detach from
     * all of them.
     */
    private final ArrayList<DatabaseReference> modelChanged_Refs = new ArrayList<>();
    private ChildEventListener unreadChanged_ChildEventListener = null;
    /**
     * Always assigned together with unreadChanged_ChildEventListener, so it is non-null whenever
     * that listener is.
     */
    private DatabaseReference unreadChanged_Ref = null;
    private final Hashtable<String, JSONObject> jsoBundles = new Hashtable<>();

    /**
     * Registers a listener that Firebase calls once on registration and again on each sign-in or
     * sign-out. Each call sends an IDFS callback with the user's profile fields, or an empty
     * object when nobody is signed in.
     */
    @JavascriptInterface
    public void onAuthStateChanged(String IDFS) {
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                JSONObject jso = new JSONObject();
                if (user != null) {
                    // Each profile overwrites the same four keys, so the object ends up with the
                    // last provider's values. org.json's put with a null value removes the key, so
                    // a missing display name leaves "name" out.
                    for (UserInfo profile : user.getProviderData()) {
                        String uid = profile.getUid();
                        String name = profile.getDisplayName();
                        String email = profile.getEmail();
                        String phoneNumber = profile.getPhoneNumber();
                        try {
                            jso.put("uid", uid);
                            jso.put("name", name);
                            jso.put("email", email);
                            jso.put("phoneNumber", phoneNumber);
                        } catch (JSONException e) {
                            // None of these cases should occure.
                        }
                    }
                }
                // A signed-out state has a null user and sends {}.
                cbIDFS(IDFS, jso);
            }
        };
        firebaseAuth.addAuthStateListener(authStateListener);
        FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Sends the result to the page's IDF function, echoing back the IDF string the page supplied.
     * A null object becomes {}. The URL is built before the thread starts, so later changes to jso
     * are not seen.
     */
    public static void cbIDF(String IDF, JSONObject jso) {
        // Same % escaping as jsonLiteral. IDF itself is placed in single quotes without escaping.
        String jsMessage = "javascript:IDF('" + IDF + "'," + ((jso == null) ? "{}" : jso.toString().replace("%", "\\u0025")) + ");";
        Thread threadA = new Thread(() -> mainActivity.runOnUiThread(() -> {
            mainActivity.web_view.loadUrl(jsMessage);
        }));
        threadA.start();
    }

    /**
     * Identical to cbIDF except that it calls the page's IDFS. onAuthStateChanged,
     * firebase_onceValue, onModelChanged and onUnreadChanged reply through it.
     */
    public static void cbIDFS(String IDFS, JSONObject jso) {
        String jsMessage = "javascript:IDFS('" + IDFS + "'," + ((jso == null) ? "{}" : jso.toString().replace("%", "\\u0025")) + ");";
        Thread threadA = new Thread(() -> mainActivity.runOnUiThread(() -> {
            mainActivity.web_view.loadUrl(jsMessage);
        }));
        threadA.start();
    }

    /**
     * Starts SMS verification with a 60 second timeout. Each outcome is reported with cbIDF under
     * the same IDF. Code sent gives valid true plus the verification id. Failure gives valid false
     * with a reason. Instant verification goes on to sign in and report the user, so one IDF can
     * receive more than one reply.
     */
    @JavascriptInterface
    public void phoneNumberVerification(String phoneNumber, String IDF) {
        PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks =
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        signInWithPhoneAuthCredential(credential, IDF);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        // For other exception types the prefix stays empty, so "why" starts with a
                        // space followed by the exception message.
                        String message = "";
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            // Invalid request
                            message = "Invalid phone number.";
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            // The SMS quota for the project has been exceeded
                            message = "Quota exceeded.";
                        }
                        JSONObject jso = new JSONObject();
                        try {
                            jso.put("valid", false);
                            jso.put("why", message + " " + e.getMessage());
                        } catch (JSONException e1) {
                            // none of these cases should occure.
                        }
                        Log.e("onVerificationFailed", e.getMessage());
                        cbIDF(IDF, jso);
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        // Save verification ID so it can be used later
                        verification_id = verificationId;
                        JSONObject jso = new JSONObject();
                        try {
                            jso.put("valid", true);
                            jso.put("why", "");
                            jso.put("verification_id", verification_id);
                        } catch (JSONException e) {
                            // none of these cases should occure.
                        }
                        cbIDF(IDF, jso);
                    }
                };
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder()
                        .setPhoneNumber(phoneNumber)       // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
                        .setActivity(mainActivity)         // Activity (for callback binding)
                        .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Shared by instant verification and manually entered codes. On success it reports valid true
     * with the profile fields. If the user has no provider entries, it sends {} without a "valid"
     * key.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential, String IDF) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(mainActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        FirebaseUser user;
                        JSONObject jso = new JSONObject();
                        if (task.isSuccessful()) {
                            user = task.getResult().getUser();
                            if (user != null) {
                                for (UserInfo profile : user.getProviderData()) {
                                    String uid = profile.getUid();
                                    String name = profile.getDisplayName();
                                    String email = profile.getEmail();
                                    String phoneNumber = profile.getPhoneNumber();
                                    try {
                                        jso.put("valid", true);
                                        jso.put("uid", uid);
                                        jso.put("name", name);
                                        jso.put("email", email);
                                        jso.put("phoneNumber", phoneNumber);
                                    } catch (JSONException e) {
                                        // None of these cases should occure.
                                    }
                                }
                            }
                        } else {
                            // Sign in failed
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                try {
                                    // FirebaseAuthInvalidCredentialsException means the wrong
                                    // code, so a fixed message is used.
                                    jso.put("valid", false);
                                    jso.put("why", "Invalid code.");
                                } catch (JSONException e) {
                                    // None of these cases should occure.
                                }
                            } else {
                                try {
                                    jso.put("valid", false);
                                    // If the exception has no message, put with null omits "why"
                                    // entirely.
                                    jso.put("why", task.getException().getMessage());
                                } catch (JSONException e) {
                                    // None of these cases should occure.
                                }
                            }
                        }
                        cbIDF(IDF, jso);
                    }
                });
    }

    /**
     * Builds a credential from the id and code the page supplies and signs in with it. The null
     * branch reports an invalid code without contacting the server.
     */
    @JavascriptInterface
    public void verifyPhoneNumberWithCode(String verification_id, String code, String IDF) {
        JSONObject jso;
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verification_id, code);
        if (credential != null) {
            signInWithPhoneAuthCredential(credential, IDF);
        } else {
            // The verification code entered was invalid
            jso = new JSONObject();
            try {
                jso.put("valid", false);
                jso.put("why", "Invalid code.");
            } catch (JSONException e) {
                // None of these cases should occure.
            }
            cbIDF(IDF, jso);
        }
    }

    /**
     * Anonymous sign-in reported through cbIDF. Success carries the same profile fields as phone
     * sign-in. Failure always gives the fixed reason "Invalid", whatever the cause.
     */
    @JavascriptInterface
    public void signInAnonymously(String IDF) {
        firebaseAuth.signInAnonymously()
                .addOnCompleteListener(mainActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        FirebaseUser user;
                        JSONObject jso = new JSONObject();
                        if (task.isSuccessful()) {
                            user = task.getResult().getUser();
                            if (user != null) {
                                for (UserInfo profile : user.getProviderData()) {
                                    String uid = profile.getUid();
                                    String name = profile.getDisplayName();
                                    String email = profile.getEmail();
                                    String phoneNumber = profile.getPhoneNumber();
                                    try {
                                        jso.put("valid", true);
                                        jso.put("uid", uid);
                                        jso.put("name", name);
                                        jso.put("email", email);
                                        jso.put("phoneNumber", phoneNumber);
                                    } catch (JSONException e) {
                                        // none of these cases should occure.
                                    }
                                }
                            }
                        } else {
                            try {
                                jso.put("valid", false);
                                jso.put("why", "Invalid");
                            } catch (JSONException e) {
                                // none of these cases should occure.
                            }
                        }
                        cbIDF(IDF, jso);
                    }
                });
    }


    @JavascriptInterface
    public void signOut() {
        // If onAuthStateChanged registered a listener, signing out makes it send {} to that
        // listener's IDFS.
        firebaseAuth.signOut();
    }

    /**
     * Merges the JSON object's keys into the node at path, leaving sibling children in place. Gson
     * parses numbers into Double, and nested objects become maps. The result arrives through cbIDF
     * as valid plus why, with why empty on success.
     */
    @JavascriptInterface
    //update(path,json,IDF)
    public void firebase_update(String path,  String json, String IDF) {
        DatabaseReference myRef = database.getReference(path);
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
        HashMap<String, Object> map = gson.fromJson(json, type);
        myRef.updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                JSONObject jso = new JSONObject();
                try {
                    boolean valid = true;
                    String why = "";
                    if (databaseError != null) {
                        valid = false;
                        why = databaseError.getMessage();
                    }
                    jso.put("valid", valid);
                    jso.put("why", why);
                }
                catch (JSONException e) {
                    // none of these cases should occure.
                }
                cbIDF(IDF, jso);
            }
        });
    }

    /**
     * Unlike firebase_update, setValue replaces the whole node. Any child missing from the JSON is
     * deleted. Parsing and reporting are the same as in firebase_update.
     */
    @JavascriptInterface
    //setValue(path,json,IDF)
    public void firebase_setValue(String path,  String json, String IDF) {
        DatabaseReference myRef = database.getReference(path);
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
        Map<String, Object> map = gson.fromJson(json, type);
        myRef.setValue(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                JSONObject jso = new JSONObject();
                try {
                    boolean valid = true;
                    String why = "";
                    if (databaseError != null) {
                        valid = false;
                        why = databaseError.getMessage();
                    }
                    jso.put("valid", valid);
                    jso.put("why", why);
                }
                catch (JSONException e) {
                    // none of these cases should occure.
                }
                cbIDF(IDF, jso);
            }
        });
    }

    /**
     * Writing null for a key through updateChildren deletes that child. path "a/b" with key "c"
     * removes a/b/c. There is no completion callback, so the page gets no reply.
     */
    @JavascriptInterface
    //removeChild(path, key)
    public void firebase_removeChild(String path, String key) {
        DatabaseReference myRef = database.getReference(path);
        Map<String, Object> map = new HashMap<>();
        map.put(key, null);
        myRef.updateChildren(map);
    }

    /**
     * One-time read that counts only direct children. A missing node gives 0. Success sends
     * {count:n} without a "valid" key. A cancelled read sends valid false with the reason.
     */
    @JavascriptInterface
    //numChildren(path, IDF)
    public void firebase_numChildren(String path, String IDF) {
        DatabaseReference myRef = database.getReference(path);
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                JSONObject jso = new JSONObject();
                try {
                    jso.put("count", dataSnapshot.getChildrenCount());
                    // send data to browser
                    cbIDF(IDF, jso);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                JSONObject jso = new JSONObject();
                try {
                    jso.put("valid", false);
                    jso.put("why", databaseError.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cbIDF(IDF, jso);
            }
        });
    }

    /**
     * Registers a server-side delete of path that runs when this client's connection drops.
     * Nothing is removed at call time.
     */
    @JavascriptInterface
    //onDisconnect path
    public void firebase_disconnect(String path) {
        DatabaseReference myRef = database.getReference(path);
        myRef.onDisconnect().removeValue();
    }

    /**
     * One-time read that wraps the value under its own key and replies through cbIDFS. Only JSON
     * objects are nested as objects. Any other value is stored as its Gson text, so name "Ann"
     * arrives as {"name":"\"Ann\""} and 5 as {"n":"5"}.
     */
    @JavascriptInterface
    public void firebase_onceValue(String path, String IDF) {
        DatabaseReference myRef = database.getReference(path);
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                JSONObject jso = new JSONObject();
                final Gson gson = new Gson();
                try {
                    String jsonData = gson.toJson(dataSnapshot.getValue());
                    // Gson output starting with "{" is a map and is parsed back into a JSONObject.
                    // Lists, scalars and "null" stay as strings.
                    if (jsonData.startsWith("{"))
                        jso.put(dataSnapshot.getKey(), new JSONObject(jsonData));
                    else
                        jso.put(dataSnapshot.getKey(), jsonData);
                    // send data to browser
                    cbIDFS(IDF, jso);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                JSONObject jso = new JSONObject();
                try {
                    jso.put("valid", false);
                    jso.put("why", databaseError.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cbIDFS(IDF, jso);
            }
        });
    }

    /**
     * Watches three trigger paths: the global one, the one for comp_id, and the one for oid. Each
     * child added under them is sent to the latest IDFS. Attaching delivers every existing child
     * once as an add, then each new child as it appears.
     */
    @JavascriptInterface
    public void onModelChanged(String comp_id, String oid, String IDFS) {
        modelChanged_IDFS = IDFS;
        // On the first call the list is empty, so this never runs with a null listener.
        for (DatabaseReference ref : modelChanged_Refs)
            ref.removeEventListener(modelChanged_ChildEventListener);
        modelChanged_Refs.clear();
        // The listener is built only once. Later calls reuse it, and it picks up the new IDFS
        // through modelChanged_IDFS.
        if (modelChanged_ChildEventListener == null) {
            modelChanged_ChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                    JSONObject jso = new JSONObject();
                    final Gson gson = new Gson();
                    String jsonData;
                    try {
                        jsonData = gson.toJson(dataSnapshot.getValue());
                        // Same wrapping rule as firebase_onceValue: objects nest, other values
                        // become strings.
                        if (jsonData.startsWith("{"))
                            jso.put(dataSnapshot.getKey(), new JSONObject(jsonData));
                        else
                            jso.put(dataSnapshot.getKey(), jsonData);
                        // send data to browser
                        cbIDFS(modelChanged_IDFS, jso);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
        }
        // global model trigger
        DatabaseReference myRef = database.getReference("model/trigger");
        // Removing before adding keeps the shared listener from being attached twice to the same
        // ref.
        myRef.removeEventListener(modelChanged_ChildEventListener);
        myRef.addChildEventListener(modelChanged_ChildEventListener);
        modelChanged_Refs.add(myRef);
        // comp/xxx trigger
        myRef = database.getReference("comp/"+comp_id+"/model/trigger");
        myRef.removeEventListener(modelChanged_ChildEventListener);
        myRef.addChildEventListener(modelChanged_ChildEventListener);
        modelChanged_Refs.add(myRef);
        // user trigger
        myRef = database.getReference("user/"+oid+"/model/trigger");
        myRef.removeEventListener(modelChanged_ChildEventListener);
        myRef.addChildEventListener(modelChanged_ChildEventListener);
        modelChanged_Refs.add(myRef);
    }

    /**
     * Writes the device's local time as ldate, in "yyyy-MM-dd HH:mm" format, into
     * user/<oid>/unread/nav and merges it with existing children. It then reads nav once and sends
     * it through cbIDFS. Finally it watches user/<oid>/unread and sends each changed child under
     * its key.
     */
    @JavascriptInterface
    public void onUnreadChanged(String oid, String IDFS) {
        // set last date
        Map<String, Object> map = new HashMap<>();
        map.put("ldate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        DatabaseReference myRef = database.getReference("user/"+oid+"/unread/nav");
        myRef.updateChildren(map);
        // get data
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                JSONObject jso = new JSONObject();
                final Gson gson = new Gson();
                String jsonData;
                try {
                    jsonData = gson.toJson(dataSnapshot.getValue());
                    if (jsonData.startsWith("{"))
                        jso.put(dataSnapshot.getKey(), new JSONObject(jsonData));
                    else
                        jso.put(dataSnapshot.getKey(), jsonData);
                    // send data to browser
                    cbIDFS(IDFS, jso);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // trigger onChildChanged
        myRef = database.getReference("user/"+oid+"/unread");
        // Replaces the listener from a previous call, so only one unread watch is active.
        if (unreadChanged_ChildEventListener != null)
            unreadChanged_Ref.removeEventListener(unreadChanged_ChildEventListener);
        // A new listener is made on each call and captures this call's IDFS. Only onChildChanged
        // reports, so the children delivered as adds on attach are not sent.
        unreadChanged_ChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                JSONObject jso = new JSONObject();
                final Gson gson = new Gson();
                String jsonData;
                try {
                    jsonData = gson.toJson(dataSnapshot.getValue());
                    if (jsonData.startsWith("{"))
                        jso.put(dataSnapshot.getKey(), new JSONObject(jsonData));
                    else
                        jso.put(dataSnapshot.getKey(), jsonData);
                    // send data to browser
                    Log.e("onUnreadChanged", jso.toString());
                    cbIDFS(IDFS, jso);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        myRef.addChildEventListener(unreadChanged_ChildEventListener);
        unreadChanged_Ref = myRef;
    }

    /**
     * Runs only when both storage permissions are granted. Otherwise it asks for them and returns
     * without downloading, so the page has to call again. With ".../My%20File.pdf?x=1", the saved
     * name is "My%20File.pdf?x=1" from the raw URL, the title is decoded, and the MIME type comes
     * from the pdf extension.
     */
    @JavascriptInterface
    public String download(String url) throws UnsupportedEncodingException {
        if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            //divide the path to get the filename
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            // getMimeTypeFromExtension returns null for an unknown extension, and the request then
            // carries no MIME type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            request.setMimeType(mimeType);
            // Decoding only affects the notification title. The saved file name keeps the encoded
            // form.
            String decodedUrl = URLDecoder.decode(url, "UTF-8");
            String title = decodedUrl.substring(decodedUrl.lastIndexOf('/') + 1);
            request.setDescription("download ...");
            request.setTitle(title);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } else {
            // Request code 1 is used for the storage permission prompt.
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        return "";
    }

    /**
     * Opens the system chooser titled "Share" with the text as plain-text content. It always
     * returns "".
     */
    @JavascriptInterface
    public String share(String tx) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, tx);
        mainActivity.startActivity(Intent.createChooser(intent, "Share"));


        return "";
    }

    /**
     * Opens any URI with ACTION_VIEW. If no app handles it, startActivity throws
     * ActivityNotFoundException.
     */
    @JavascriptInterface
    public String openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mainActivity.startActivity(intent);
        return "";
    }

    @JavascriptInterface
    public String openStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(open_store_url));
        mainActivity.startActivity(intent);
        return "";
    }

    /**
     * Returns "versionName.versionCode", so name "1.2" with code 15 gives "1.2.15". If the package
     * lookup fails, it returns "0.0".
     */
    @JavascriptInterface
    public String  version() {
        String  version = "0.0";
        try {
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            version = pInfo.versionName+"."+pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Plays the default notification sound once. Any exception is caught and printed, including a
     * null ringtone from getRingtone.
     */
    @JavascriptInterface
    public void notificationSound(){
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(mainActivity.getApplicationContext(), notification);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void moveTaskToBack() {
        // true lets the task go to the background even when this activity is not the task's root.
        // The activity is not finished.
        mainActivity.moveTaskToBack(true);
    }

    /**
     * ACTION_CALL places the call immediately rather than opening the dialer, and it needs the
     * CALL_PHONE permission at runtime.
     */
    @JavascriptInterface
    public void phone(String tel_no) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + tel_no));
        mainActivity.startActivity(intent);
    }

    /**
     * The page calls this once it can receive messages. The flag makes later onActivityResult
     * messages load directly, and the buffered ones are loaded in arrival order.
     */
    @JavascriptInterface
    public static String notifyBrowserReady() {
        browserReady = true;
        Thread threadA = new Thread(() -> mainActivity.runOnUiThread(() -> {
            // The size check is needed because a do-while would otherwise call remove(0) on an
            // empty list and throw.
            if (JSBuffer.size() > 0) {
                String jsMessage = "";
                do {
                    jsMessage  = JSBuffer.remove(0);
                    // onActivityResult adds only non-empty strings, but a null entry would stop
                    // the drain and leave the rest buffered.
                    if (jsMessage == null)
                        break;
                    mainActivity.web_view.loadUrl(jsMessage);
                }   while(JSBuffer.size()!=0);
            }
        }));
        threadA.start();
        return "";
    }

    /**
     * Takes the "msg" extra from a result with the matching request code and wraps it as
     * browserInterface(msg), so msg must be a JS expression such as an object literal. Results
     * with missing extras or an empty msg are dropped. The message loads now if the page is ready,
     * otherwise it waits in JSBuffer.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras;
        String msg;
        if (requestCode == REQUESTCODE_BROWSERINTERFACE) {
            if (data != null && data.getExtras() != null) {
                extras = data.getExtras();
                msg = extras.getString("msg");
                if (msg != null && msg.length() > 0) {
                    String jsMessage = "javascript:browserInterface(" + msg + ");";
                    if (browserReady) {
                        mainActivity.web_view.loadUrl(jsMessage);
                    } else {
                        JSBuffer.add(jsMessage);
                    }
                }
            }
        }
    }
}
