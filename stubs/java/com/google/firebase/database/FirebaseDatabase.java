/* Stand-in for Firebase Realtime Database (not served here; needs Google's servers): a tree kept in memory. */
package com.google.firebase.database;

/** The app's database: one tree of values held in memory for the life of the process. */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final DatabaseReference root = new DatabaseReference();

    private FirebaseDatabase() {
    }

    /** The one instance for the app. */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return root;
    }
}
