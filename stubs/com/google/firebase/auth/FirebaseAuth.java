// Stand-in for Firebase Authentication (a sign-in service, not served here): one instance that signs in
// anonymously or by a phone code that PhoneAuthProvider sent, and tells its state listeners of each change.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, FirebaseUser> usersByPhone = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(null));
    }

    public Task<AuthResult> signInWithCredential(@NonNull PhoneAuthCredential credential) {
        if (credential.phoneNumber == null)
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The code is not the one sent."));
        return signIn(usersByPhone.computeIfAbsent(credential.phoneNumber, FirebaseUser::new));
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        setCurrentUser(user);
        return Tasks.forResult(() -> user);
    }

    /**
     * Listeners run here synchronously on the calling thread, and sign-in tasks are already
     * complete when returned; real Firebase Authentication finishes sign-in asynchronously and
     * calls state listeners on the main thread.
     */
    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners)
            listener.onAuthStateChanged(this);
    }
}
