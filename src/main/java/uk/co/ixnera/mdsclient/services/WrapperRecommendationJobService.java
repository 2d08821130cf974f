/*
 * Job service for the periodic wrapper recommendation job. onStartJob hands this service and the
 * job parameters to WrapperJobRunnable on a new thread and returns true, keeping the job active
 * until jobFinished is called.
 */
package uk.co.ixnera.mdsclient.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import app.channel2.AppLogger;

import app.recommendation.RefreshPreferences;

import app.service.WrapperJobRunnable;

public class WrapperRecommendationJobService extends JobService {

    public AppLogger logger;
    public static boolean jobRunning = false;
    public RefreshPreferences settings;

    @Override
    public boolean onStartJob(final JobParameters params) {

        logger = new AppLogger(this);
        logger.log(Log.INFO,"JobService WrapperRecommendationJobService Job started!");
        jobRunning = true;

        settings = new RefreshPreferences(logger);

        new Thread(new WrapperJobRunnable(this, params)).start();

        return jobRunning;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logger.log(Log.INFO,"Job cancelled before being completed.");

        // The static jobRunning flag serves as the reschedule request; onStopJob relies on
        // onStartJob having already set logger.
        boolean needsReschedule = jobRunning;
        jobFinished(params, needsReschedule);

        return needsReschedule;
    }

}
