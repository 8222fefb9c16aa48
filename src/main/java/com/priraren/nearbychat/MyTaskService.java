/*
 * GcmNetworkManager calls onRunTask for each task scheduled to this service. Every run reports
 * RESULT_SUCCESS whatever its tag, so no run is retried.
 */
package com.priraren.nearbychat;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

/**
 * Runs the Wi-Fi task that MainActivity schedules. It only tells MainActivity, through the local
 * broadcast its connectionReceiver listens for, that an unmetered network is there.
 */
public class MyTaskService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams taskParams) {
        if (MainActivity.TASK_TAG_WIFI.equals(taskParams.getTag())) {
            // The action must match connectionReceiver's filter exactly, or the broadcast reaches
            // no one.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GcmTaskService#ACTION_DONE"));
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
