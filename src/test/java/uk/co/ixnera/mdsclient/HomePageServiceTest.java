/*
 * Drives HomePageService and the job and state services around it on the example TV from TvTest.
 * It checks the outcome through what the host exposes: JobScheduler's pending jobs, the alarm
 * queue, shared preferences, the intents in tv.started and the service connections found in
 * tv.log(). Each test sends intents in a set order. The checks therefore depend on whether
 * SYSTEM_READY has arrived, which action starts the service, and whether an app was already
 * refreshed within its period.
 */
package uk.co.ixnera.mdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;

import app.recommendation.RefreshPreferences;
import host.RecommendationApp;
import host.Tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import uk.co.ixnera.mdsclient.services.HomePageService;
import uk.co.ixnera.mdsclient.services.InvalidateWrapperCridService;
import uk.co.ixnera.mdsclient.services.OnNowSchedulingJobService;
import uk.co.ixnera.mdsclient.services.TouChangeStateService;
import uk.co.ixnera.mdsclient.services.WrapperRecommendationJobService;

public class HomePageServiceTest extends TvTest {

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    /** Job id to its period. */
    private TreeMap<Integer, Long> scheduledJobs() {
        // A TreeMap keyed by job id lets assertEquals compare id and period pairs, in id order,
        // however the scheduler lists them.
        TreeMap<Integer, Long> periods = new TreeMap<>();
        for (JobInfo job : jobs().getAllPendingJobs()) {
            periods.put(job.getId(), job.getIntervalMillis());
        }
        return periods;
    }

    private List<String> connectedPackages() {
        List<String> packages = new ArrayList<>();
        // Package names come back in the order their connections were logged, so a package
        // connected twice appears twice.
        Matcher matcher = Pattern.compile("Connect to service , packageName:(\\S+)").matcher(tv.log());
        while (matcher.find()) {
            packages.add(matcher.group(1));
        }
        return packages;
    }

    @Test
    public void everythingWaitsForSystemReadyButTheChannelScan() {
        // Neither intent is preceded by SYSTEM_READY. The channel scan still starts
        // InvalidateWrapperCridService once, with a null action, while nothing is refreshed or
        // scheduled.
        tv.start(home(Intent.ACTION_SCREEN_ON, null));
        tv.start(home("uk.co.ixnera.action.CHSCAN", null));

        assertTrue(tv.log().contains("uk.co.ixnera.mdsclient.action.SYSTEM_READY has not received yet!"));
        assertEquals(Collections.singletonList(null), startedActions(InvalidateWrapperCridService.class));
        assertTrue(tv.apps.get(ON_NOW).wrappers.isEmpty());
        assertTrue(scheduledJobs().isEmpty());
    }

    @Test
    public void systemReadyRefreshesEveryAppOnNowFirstThenSchedules() {
        tv.install("uk.co.ixnera.explore", "crid://ixnera.co.uk/application/ondemand/app", Tv.RECOMMENDATIONS);
        tv.install("uk.co.plain.app", null);
        systemReady();

        assertTrue(preferences().getBoolean("isSystemReadyReceived", false));
        // SYSTEM_READY connects ON NOW, uk.co.acme.tv and explore in that order, then ON NOW and
        // explore a second time. The plain app, installed with no crid, never connects.
        assertEquals(Arrays.asList(ON_NOW, ACME, "uk.co.ixnera.explore", ON_NOW, "uk.co.ixnera.explore"), connectedPackages());
        for (RecommendationApp recommendationApp : tv.apps.values()) {
            assertFalse(recommendationApp.started.isEmpty());
        }
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        TreeMap<Integer, Long> expected = new TreeMap<>();
        // Job 1 repeats every hour (3,600,000 ms) and job 2 every nine hours (32,400,000 ms).
        expected.put(1, 60 * 60 * 1000L);
        expected.put(2, 9 * 60 * 60 * 1000L);
        assertEquals(expected, scheduledJobs());
    }

    @Test
    public void onlyTheChannelScanAndUserActionsSchedule() {
        systemReady();
        // Clearing what SYSTEM_READY scheduled lets each check see only what the next intents add:
        // the channel scan adds job 2 alone, the five refresh actions add none, and screen-on adds
        // both.
        jobs().cancelAll();
        tv.start(home("uk.co.ixnera.action.CHSCAN", null));
        assertEquals(Collections.singleton(2), scheduledJobs().keySet());

        jobs().cancelAll();
        for (String action : new String[]{"android.intent.action.ONNOW_JOB_SCHEDULER", "android.intent.action.WRAPPER_JOB_SCHEDULER",
                "REFRESH_ON_NOW_CHANNEL_FROM_DB", ConnectivityManager.CONNECTIVITY_ACTION, "uk.co.ixnera.action.INITIALIZE_WRAPPERS"}) {
            tv.start(home(action, ON_NOW));
        }
        assertTrue(scheduledJobs().isEmpty());
        tv.start(home(Intent.ACTION_SCREEN_ON, null));
        assertEquals(2, scheduledJobs().size());
    }

    @Test
    public void jobServicesHandTheirRefreshToTheHomePage() {
        // Each job service runs once and must start HomePageService in this order, so tv.started
        // index 0 holds the ON NOW job and index 1 the wrapper job.
        JobService onNow = tv.runJob(OnNowSchedulingJobService.class);
        JobService wrappers = tv.runJob(WrapperRecommendationJobService.class);

        assertEquals(Arrays.asList("android.intent.action.ONNOW_JOB_SCHEDULER", "android.intent.action.WRAPPER_JOB_SCHEDULER"),
                startedActions(HomePageService.class));
        assertEquals(ON_NOW, tv.started.get(0).getStringExtra("PackageName"));
        assertEquals("WRAPPERS", tv.started.get(1).getStringExtra("PackageName"));
        // Each run adds one entry to its own string set in the preferences, and both static
        // jobRunning flags are false once the jobs finish.
        assertEquals(1, preferences().getStringSet("ONNOW_JOB_SCHEDULER_SET", null).size());
        assertEquals(1, preferences().getStringSet("WRAPPER_JOB_SCHEDULER_SET", null).size());
        assertTrue(shadowOf(onNow).getIsJobFinished());
        assertTrue(shadowOf(wrappers).getIsJobFinished());
        assertFalse(OnNowSchedulingJobService.jobRunning);
        assertFalse(WrapperRecommendationJobService.jobRunning);
    }

    @Test
    public void termsOfUseChangeRefreshesTheRows() {
        // Resetting the refresh times makes uk.co.acme.tv due, so the TOU_CHANGE passed on by
        // TouChangeStateService fills its Recommended row.
        new RefreshPreferences(logger).resetPreferences();
        tv.start(new Intent(app, TouChangeStateService.class));

        assertEquals(Collections.singletonList("uk.co.ixnera.action.TOU_CHANGE"), startedActions(HomePageService.class));
        assertEquals(Arrays.asList("Space Drama", "Cookery Club"), titles(ACME, "Recommended"));
    }

    @Test
    public void initializeActionsClearTheRefreshTimes() {
        systemReady();
        RecommendationApp acme = tv.apps.get(ACME);
        // Clearing the started rows first means a later non-null row proves a new refresh.
        // TOU_CHANGE right after SYSTEM_READY starts nothing, while INITIALIZE_WRAPPERS for the
        // package and the TIF initialize-programs broadcast both refresh despite the period.
        acme.started.clear();
        tv.start(home("uk.co.ixnera.action.TOU_CHANGE", ACME));
        assertTrue("refreshed within its period", acme.started.isEmpty());

        tv.broadcast(new Intent("uk.co.ixnera.action.INITIALIZE_WRAPPERS").putExtra("PackageName", ACME));
        assertNotNull(titles(ACME, "Recommended"));

        acme.started.clear();
        tv.broadcast(new Intent(TvContract.ACTION_INITIALIZE_PROGRAMS));
        assertNotNull(titles(ACME, "Recommended"));
    }
}
