/* Stand-in for GCM Network Manager's Task: which service runs it, its tag and the network it needs. */
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    final Class<? extends GcmTaskService> service;
    final String tag;
    final int requiredNetwork;

    Task(Class<? extends GcmTaskService> service, String tag, int requiredNetwork) {
        this.service = service;
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
    }
}
