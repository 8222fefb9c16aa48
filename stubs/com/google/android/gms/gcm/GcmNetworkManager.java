/*
 * Stand-in for GCM Network Manager, a Play services scheduler. This one starts a task's service at
 * once when the network that the task needs is there, and drops the task otherwise.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        // Each call makes a new instance, whereas the real method hands back one shared instance.
        return new GcmNetworkManager(context);
    }

    public void schedule(Task task) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network != null && network.isConnected()
                && (task.requiredNetwork != Task.NETWORK_STATE_UNMETERED || !connectivity.isActiveNetworkMetered())) {
            context.startService(new Intent(context, task.service).putExtra(GcmTaskService.EXTRA_TAG, task.tag));
        }
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
        context.stopService(new Intent(context, service));
    }
}
