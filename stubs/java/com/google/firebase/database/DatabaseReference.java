/* Stand-in for Firebase Realtime Database (not served here; needs Google's servers): a tree kept in memory. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One place in the database tree: it holds a value and named children. */
public class DatabaseReference {

    private final Map<String, DatabaseReference> children = new LinkedHashMap<>();
    private Object value;

    /** The child at the given path ("a" or "a/b"), made if it is new. */
    public DatabaseReference child(String path) {
        DatabaseReference ref = this;
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                ref = ref.childNamed(name);
            }
        }
        return ref;
    }

    /** A new child with a generated, unique key. */
    public DatabaseReference push() {
        return childNamed("-" + UUID.randomUUID().toString().replace("-", ""));
    }

    /** Keeps the value at this place. */
    public void setValue(Object value) {
        this.value = value;
    }

    /** The children in the order they were made. */
    public List<DatabaseReference> getChildren() {
        return new ArrayList<>(children.values());
    }

    private DatabaseReference childNamed(String name) {
        DatabaseReference child = children.get(name);
        if (child == null) {
            child = new DatabaseReference();
            children.put(name, child);
        }
        return child;
    }
}
