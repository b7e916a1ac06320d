// Stand-in for a Google Play services API key (what GoogleApiClient.Builder.addApi takes); O is its options type.
package com.google.android.gms.common.api;

public class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
