/*
 * Runs the refresh work for the action it is started with: action-specific resets, a
 * recommendation refresh, scheduling of the next event and, for most actions, scheduling of two
 * periodic jobs. Preferences gate the work: unless isReadyToWork returns true, processing stops
 * after the SYSTEM_READY reset and the CHSCAN invalidation. Job 1 runs
 * WrapperRecommendationJobService and job 2 runs OnNowSchedulingJobService, each of which starts
 * this chain again on its own schedule.
 */
package uk.co.ixnera.mdsclient.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;
import android.util.Log;

import app.channel2.AppLogger;

import app.epg.EpgConverter;

import app.recommendation.RecommendationRefresher;
import app.recommendation.RefreshPreferences;

import app.service.BaseForegroundService;
import app.service.NextEventScheduler;

public class HomePageService extends BaseForegroundService {

    public AppLogger logger2;
    public Context context;
    public RefreshPreferences settings;

    @Override
    public void doWork(Intent intent) {

        logger2 = new AppLogger(getApplicationContext());
        settings = new RefreshPreferences(logger2);
        context = getApplicationContext();
        NextEventScheduler nextEventScheduler = new NextEventScheduler(logger2);

        logger2.log(Log.DEBUG,"MDS-Client HomePage Service has been triggered!");

        if (intent == null) {
            logger2.log(Log.INFO, "Receiver intent is null");
            return;
        }

        String action = intent.getAction();
        String packageName = intent.getStringExtra("PackageName");

        // Runs before the readiness check, so it takes effect even when the check then rejects the
        // request.
        if ("uk.co.ixnera.mdsclient.action.SYSTEM_READY".equals(action)) settings.resetPreferences();

        // CHSCAN starts InvalidateWrapperCridService before the readiness check, so CRID
        // invalidation is requested even when the rest of the work is rejected.
        if ("uk.co.ixnera.action.CHSCAN".equals(action)) {
            logger2.log(Log.INFO,"Application CRID invalidated!");
            Intent invalidateIntent = new Intent(context, InvalidateWrapperCridService.class);
            context.startForegroundService(invalidateIntent);
        }

        logger2.log(Log.INFO, "action: " + action);

        // Called on every intent that reaches here and before readiness is read, so isReadyToWork
        // sees the preferences after this adjustment.
        settings.fixVersionUpgradeIssue();
        boolean isSystemReadyReceived = settings.isReadyToWork();
        if (!isSystemReadyReceived) {
            logger2.log(Log.ERROR, String.format("%s has not received yet! All MDS-Client request will be rejected!", "uk.co.ixnera.mdsclient.action.SYSTEM_READY"));
            return;
        }

        if ("uk.co.ixnera.action.INITIALIZE_WRAPPERS".equals(action)) settings.resetAllWrapperPreferences(packageName);
        if (TvContract.ACTION_INITIALIZE_PROGRAMS.equals(action)) settings.resetAllRecommendationPreferences();

        RecommendationRefresher recommendationRefresher = new RecommendationRefresher(logger2);

        boolean isReady = "uk.co.ixnera.mdsclient.action.SYSTEM_READY".equals(action);
        boolean isOnNow = "REFRESH_ON_NOW_CHANNEL_FROM_DB".equals(action);
        // isReady and isOnNow tell the refresher whether this run came from SYSTEM_READY or from
        // the On Now alarm; every other action passes false for both.
        recommendationRefresher.refreshRecommendations(isReady, isOnNow, packageName);

        nextEventScheduler.scheduleNextEvent();

        boolean isConnectivity_action = ConnectivityManager.CONNECTIVITY_ACTION.equals(action);
        boolean isOnNow_alarm = "REFRESH_ON_NOW_CHANNEL_FROM_DB".equals(action);
        boolean isWrapper_Initializer = "uk.co.ixnera.action.INITIALIZE_WRAPPERS".equals(action);
        boolean isOnNow_job = "android.intent.action.ONNOW_JOB_SCHEDULER".equals(action);
        boolean isWrapper_job = "android.intent.action.WRAPPER_JOB_SCHEDULER".equals(action);

        // Connectivity changes, the On Now alarm, wrapper initialisation and the two job-scheduler
        // actions skip rescheduling. Everything else (for example SYSTEM_READY, BOOT_COMPLETED or
        // TOU_CHANGE) schedules job 2, and all of those except CHSCAN also schedule job 1.
        if (!isConnectivity_action && !isOnNow_alarm && !isWrapper_Initializer && !isOnNow_job && !isWrapper_job ) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

            EpgConverter eventHelper = new EpgConverter(logger2);
            //On Now Channels metadata fixed value plus jitter
            long OnNow_UPDATES_INTERVAL =  9 * 60 * 60 * 1000; //9 Hours of interval
            long OnNow_FLEX_TIME =  30 * 60 * 1000; //Update job will refresh Onnow Channel metadata between 8.5 and 9 hours
            ComponentName name = new ComponentName(context, OnNowSchedulingJobService.class);
            // Scheduling with id 2 replaces any job already held under that id, so repeated runs
            // keep a single On Now job instead of stacking copies. The 9 h period is 32,400,000 ms
            // and the 30 min flex is 1,800,000 ms, so each run falls in the last half hour of a
            // period.
            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(2, name);
                            jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                            jobInfoBuilder.setPersisted(Boolean.TRUE);
                            jobInfoBuilder.setPeriodic(OnNow_UPDATES_INTERVAL, OnNow_FLEX_TIME);
            JobInfo jobInfo = jobInfoBuilder.build();
            // A failed schedule is only logged; the wrapper job below is still considered.
            int resultCode = jobScheduler.schedule(jobInfo);
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                logger2.log(Log.INFO,"Updating OnNow(JobService) metadata job every 9 hours flexTime 30 minutes is scheduled at " + eventHelper.formatTime(System.currentTimeMillis()));
            } else {
                logger2.log(Log.ERROR, "Updating OnNow(JobService) not scheduled");
            }

            if (!"uk.co.ixnera.action.CHSCAN".equals(action)) {
                JobScheduler wrapperJobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

                EpgConverter wrapperEventHelper = new EpgConverter(logger2);
                //Wrapper recommendation fixed value plus jitter
                long WRAPPER_UPDATES_INTERVAL =  60 * 60 * 1000; //60 Minute of interval
                long WRAPPER_FLEX_TIME =  5 * 60 * 1000; //Update job will refresh recommendation channel metadata between 55 and 60 minutes

                ComponentName componentName = new ComponentName(context, WrapperRecommendationJobService.class);
                // Id 1 likewise replaces the previous wrapper job: a 3,600,000 ms period with a
                // 300,000 ms flex window at its end.
                JobInfo.Builder wrapperJob = new JobInfo.Builder(1, componentName);
                wrapperJob.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                wrapperJob.setPersisted(Boolean.TRUE);
                wrapperJob.setPeriodic(WRAPPER_UPDATES_INTERVAL, WRAPPER_FLEX_TIME);
                JobInfo wrapperJobInfo = wrapperJob.build();
                int result = wrapperJobScheduler.schedule(wrapperJobInfo);
                if (result == JobScheduler.RESULT_SUCCESS) {
                    logger2.log(Log.INFO,"Recommendation(JobService) refresh job every 1 hour flexTime 5 minutes is scheduled at " + wrapperEventHelper.formatTime(System.currentTimeMillis()));
                } else {
                    logger2.log(Log.INFO,"Recommendation refresh Job not scheduled");
                }
                logger2.log(Log.INFO,"wrapper scheduling");
            }


        }
    }

    /**
     * Returns 101, the same value InvalidateWrapperCridService returns.
     */
    @Override
    public int getNotificationId() {
        return 101;
    }

}
