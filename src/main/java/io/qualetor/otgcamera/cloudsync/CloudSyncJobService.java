package io.qualetor.otgcamera.cloudsync;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The cloud sync job CloudSync.enable schedules: each run uploads the recordings not yet sent,
 * off the main thread.
 */
public class CloudSyncJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(() -> {
            CloudSync.syncRecordings(getApplicationContext());
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // What was sent is kept per file, so the next run goes on from there.
        return true;
    }
}
