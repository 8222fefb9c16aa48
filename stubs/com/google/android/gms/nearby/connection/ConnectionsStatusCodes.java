/* Stand-in for Nearby Connections' status codes. */
package com.google.android.gms.nearby.connection;

/**
 * Int constants for Nearby Connections statuses.
 */
public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ALREADY_ADVERTISING = 8001;
    public static final int STATUS_ALREADY_DISCOVERING = 8002;
    public static final int STATUS_CONNECTION_REJECTED = 8004;
    public static final int STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005;
}
