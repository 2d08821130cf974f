/*
 * Body of WrapperRecommendationJobService's job. It logs the time and asks HomePageService to
 * start in the foreground with the WRAPPER_JOB_SCHEDULER action and the literal package name
 * WRAPPERS. It then records a timestamp and finishes the job.
 */
package app.service;

import android.app.job.JobParameters;
import android.content.Intent;
import android.util.Log;

import app.epg.EpgConverter;
import uk.co.ixnera.mdsclient.services.HomePageService;
import uk.co.ixnera.mdsclient.services.WrapperRecommendationJobService;

public class WrapperJobRunnable implements Runnable {
    public final JobParameters params;
    public final WrapperRecommendationJobService service;

    public WrapperJobRunnable(WrapperRecommendationJobService service, JobParameters params) {
        this.service = service;
        this.params = params;
    }

    @Override // java.lang.Runnable
    public void run() {
        EpgConverter converter = new EpgConverter(service.logger);
        long currentTimeMillis = System.currentTimeMillis();
        service.logger.log(Log.INFO, "WrapperRecommendationJobService JobScheduling Time:" + converter.formatTime(currentTimeMillis));
        Intent intent = new Intent(service.getApplicationContext(), HomePageService.class);
        intent.setAction("android.intent.action.WRAPPER_JOB_SCHEDULER");
        intent.putExtra("PackageName", "WRAPPERS");
        // startForegroundService only requests the start, and this runnable does not wait for
        // HomePageService to do its work.
        service.getApplicationContext().startForegroundService(intent);
        WrapperRecommendationJobService.jobRunning = false;
        service.settings.addRefreshTimestamp("WRAPPER_JOB_SCHEDULER_SET", currentTimeMillis);
        // Passing false means JobScheduler does not reschedule this run.
        service.jobFinished(params, false);
    }
}
