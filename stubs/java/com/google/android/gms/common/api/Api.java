/* Stand-in for Google Play services (not served here; needs the Play services app): names an API. */
package com.google.android.gms.common.api;

/** Names an API a {@link GoogleApiClient} can use; O is the type of its options. */
public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
