/* Stand-in for Nearby Connections' AppMetadata: the apps an advertiser names. */
package com.google.android.gms.nearby.connection;

import java.util.List;

public final class AppMetadata {
    private final List<AppIdentifier> appIdentifiers;

    public AppMetadata(List<AppIdentifier> appIdentifiers) {
        this.appIdentifiers = appIdentifiers;
    }
}
