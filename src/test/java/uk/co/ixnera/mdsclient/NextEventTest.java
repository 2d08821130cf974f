/*
 * Checks that NextEventScheduler sets an AlarmManager alarm at the next programme end found in
 * GuideDatabase and records that time in preferences. It also checks that the scheduler falls back
 * to a short retry when the database is empty, and that the fired alarm makes HomePageService
 * refresh ON NOW from the database.
 */
package uk.co.ixnera.mdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import app.channel.GuideDatabase;
import app.channel2.Content;
import app.service.NextEventScheduler;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import uk.co.ixnera.mdsclient.receiver.AlarmReceiver;
import uk.co.ixnera.mdsclient.services.HomePageService;

public class NextEventTest extends TvTest {

    private Content programme(String crid, long start, String duration) {
        Content content = new Content();
        content.crid = crid;
        content.startTime = Instant.ofEpochMilli(start).toString();
        content.duration = duration;
        return content;
    }

    private long nextAlarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs();
    }

    @Test
    public void alarmIsSetAtTheEarliestEndStillToCome() {
        // Rounding down to whole seconds keeps the start times free of a fraction of a second.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The programmes end at now−1h (ended, skipped), now+3h and now−10min+40min = now+30min.
        // The earliest end still to come is therefore now + 1,800,000 ms.
        new GuideDatabase(logger).insertContents(Arrays.asList(
                programme("crid://a/ended", now - 2 * 3600_000, "PT1H"),
                programme("crid://a/future", now + 3600_000, "PT2H"),
                programme("crid://a/now", now - 600_000, "PT40M")));
        new NextEventScheduler(logger).scheduleNextEvent();

        assertEquals(now + 1800_000, nextAlarm());
        assertEquals(now + 1800_000, preferences().getLong("NEXT_EVENT", 0));
        assertEquals(Collections.singleton(String.valueOf(now + 1800_000)), preferences().getStringSet("NEXT_EVENT_SET", null));

        new GuideDatabase(logger).deleteContents(null);
        long before = System.currentTimeMillis();
        new NextEventScheduler(logger).scheduleNextEvent();
        // With no programmes the retry alarm lands about 120,000 ms after the call, bounded here
        // by the clock read before and after it. The error set gets one entry.
        assertTrue(nextAlarm() >= before + 120_000 && nextAlarm() <= System.currentTimeMillis() + 120_000);
        assertEquals(1, preferences().getStringSet("NEXT_EVENT_SET_ERROR", null).size());
    }

    @Test
    public void theAlarmRefreshesOnNowFromTheDatabase() throws Exception {
        new NextEventScheduler(logger).scheduleNextEvent();
        // The database is empty here, so the retry alarm fires. The extra MODE "LATER" broadcast
        // is only logged as unsupported and starts nothing.
        tv.fireNextAlarm();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("MODE", "LATER"));
        tv.runUntilQuiet();

        assertEquals(Collections.singletonList("REFRESH_ON_NOW_CHANNEL_FROM_DB"), startedActions(HomePageService.class));
        assertEquals(ON_NOW, tv.started.get(0).getStringExtra("PackageName"));
        assertTrue(tv.log().contains("AlarmReceiver Unsupported event, <LATER>"));
    }
}
