// Stand-in for Google Play services' Api: a named token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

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
