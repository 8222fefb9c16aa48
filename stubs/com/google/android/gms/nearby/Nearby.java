/* Stand-in for Google Play services' Nearby entry point. */
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.connection.Connections;

public final class Nearby {
    public static final Api CONNECTIONS_API = new Api();
    public static final Api MESSAGES_API = new Api();
    public static final Connections Connections = new Connections();
}
