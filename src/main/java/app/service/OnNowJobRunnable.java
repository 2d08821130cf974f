/*
 * Body of OnNowSchedulingJobService's job. It logs the start time and starts HomePageService in
 * the foreground with the ONNOW_JOB_SCHEDULER action and the On Now package name. It then records
 * a timestamp and ends the job.
 */
package app.service;

import android.app.job.JobParameters;
import android.content.Intent;
import android.util.Log;

import app.epg.EpgConverter;
import app.types.ChannelType;
import uk.co.ixnera.mdsclient.services.HomePageService;
import uk.co.ixnera.mdsclient.services.OnNowSchedulingJobService;

public class OnNowJobRunnable implements Runnable {
    public final JobParameters params;
    public final OnNowSchedulingJobService service;

    public OnNowJobRunnable(OnNowSchedulingJobService service, JobParameters params) {
        this.service = service;
        this.params = params;
    }

    @Override // java.lang.Runnable
    public void run() {
        EpgConverter converter = new EpgConverter(service.logger);
        long currentTimeMillis = System.currentTimeMillis();
        service.logger.log(Log.INFO, "JobService MdsOnNowSchedulingJobService start at:" + converter.formatTime(currentTimeMillis));
        Intent intent = new Intent(service.getApplicationContext(), HomePageService.class);
        intent.setAction("android.intent.action.ONNOW_JOB_SCHEDULER");
        intent.putExtra("PackageName", ChannelType.ON_NOW.getPackageName());
        service.getApplicationContext().startForegroundService(intent);
        // Clears the service's static running flag before the job is reported finished.
        OnNowSchedulingJobService.jobRunning = false;
        service.settings.addRefreshTimestamp("ONNOW_JOB_SCHEDULER_SET", currentTimeMillis);
        // Passing false tells JobScheduler not to reschedule this run. The job counts as over once
        // the foreground start has been requested, not when HomePageService finishes.
        service.jobFinished(params, false);
    }
}
