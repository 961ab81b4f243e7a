/* Stand-in for Firebase Authentication (not served here; needs Google's servers): accounts kept in memory. */
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Signs users in and out. Accounts live in memory for the life of the process,
 * keyed by email address (case is ignored). Meant for the main thread.
 */
public class FirebaseAuth {

    /** Told whenever a user signs in or out. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> users = new HashMap<>();
    /** Passwords by email; Google accounts have none. */
    private final Map<String, String> passwords = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /** The one instance for the app. */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Makes a new email and password account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.contains("@")) {
            return Task.forException(new FirebaseAuthException("The email address is badly formatted."));
        }
        if (users.containsKey(key(email))) {
            return Task.forException(new FirebaseAuthException(
                    "The email address is already in use by another account."));
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return Task.forException(new FirebaseAuthWeakPasswordException(
                    "The password must be at least " + MIN_PASSWORD_LENGTH + " characters long."));
        }
        FirebaseUser user = new FirebaseUser(newUid(), email, null);
        users.put(key(email), user);
        passwords.put(key(email), password);
        return signIn(user);
    }

    /** Signs in an existing email and password account. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = email == null ? null : users.get(key(email));
        if (user == null) {
            return Task.forException(new FirebaseAuthException(
                    "There is no account for this email address."));
        }
        String expected = passwords.get(key(email));
        if (expected == null || !expected.equals(password)) {
            return Task.forException(new FirebaseAuthException(
                    "The password is invalid or the account has no password."));
        }
        return signIn(user);
    }

    /**
     * Signs in the Google account whose id token the credential holds,
     * making an account for it the first time.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignInAccount.findByIdToken(credential.getIdToken());
        if (account == null) {
            return Task.forException(new FirebaseAuthException(
                    "The credential is unknown or has expired."));
        }
        FirebaseUser user = users.get(key(account.getEmail()));
        if (user == null) {
            user = new FirebaseUser(newUid(), account.getEmail(), account.getDisplayName());
            users.put(key(account.getEmail()), user);
        } else if (user.getDisplayName() == null) {
            user.setDisplayName(account.getDisplayName());
        }
        return signIn(user);
    }

    /** Signs the current user out and tells the listeners. */
    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** Adds a listener and calls it once right away with the current state. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return Task.forResult(new AuthResult(user));
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
