/* Stand-in for Nearby Connections' AppIdentifier: the package of an app that can join. */
package com.google.android.gms.nearby.connection;

public final class AppIdentifier {
    private final String identifier;

    public AppIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
