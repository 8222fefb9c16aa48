/* Stand-in for GCM Network Manager's GcmTaskService: each start runs onRunTask with the started task's tag. */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    static final String EXTRA_TAG = "tag";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The task runs on the main thread and its result is ignored, unlike the real service,
        // which runs it on a background thread and can reschedule it.
        onRunTask(new TaskParams(intent.getStringExtra(EXTRA_TAG)));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
