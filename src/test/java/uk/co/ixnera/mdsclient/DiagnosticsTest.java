/*
 * Sends PULL_DATA broadcasts and TestAppService requests on the TvTest harness, then checks the
 * log output and the stored programme counts. pull remembers the log length before one broadcast
 * and returns only the text added after it. request starts the service with a request extra.
 * storedProgrammes counts every row GuideDatabase returns for a null selection.
 */
package uk.co.ixnera.mdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import app.channel.GuideDatabase;
import app.channel2.Content;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.ixnera.mdsclient.services.TestAppService;

/** The pull-data commands and TestAppService's requests. */
public class DiagnosticsTest extends TvTest {

    private String pull(String mode) {
        int logged = tv.log().length();
        tv.broadcast(new Intent("uk.co.ixnera.action.PULL_DATA").putExtra("MODE", mode));
        return tv.log().substring(logged);
    }

    private Service request(String request) {
        return tv.start(new Intent(app, TestAppService.class).putExtra("request", request));
    }

    private int storedProgrammes() {
        return new GuideDatabase(logger).getContents(null).size();
    }

    @Test
    public void pullDataCommandsReportTheGuideAndTheSchedules() {
        // Sets up the guide and alarm state that the pull commands below report on.
        systemReady();

        // The guide dump is expected to tag the programme airing now as Current, and the following
        // one as both Next and the last content.
        String epg = pull("ALL_EPG");
        assertTrue(epg.contains("TestInformationProviderReceiver LCN 1 - Channel One"));
        assertTrue(epg.matches("(?s).*TEST Morning News .* PT1H +\\(=> Current <=\\).*"));
        assertTrue(epg.matches("(?s).*TEST Costume Drama .* PT1H30M +\\(==> Next <== \\*\\* LAST CONTENT \\*\\*\\).*"));
        assertTrue(pull("REC_LAST_UPDATE").matches("(?s).*uk.co.acme.tv +\\d+ .*\\(period: 24 hour\\(s\\).*"));
        // Both alarm dumps are expected to quote the NEXT_EVENT preference value, and must match
        // the logged wording exactly.
        String nextEvent = String.valueOf(preferences().getLong("NEXT_EVENT", 0));
        assertTrue(pull("NEXT_ALARM").contains("Next Alarm event from shred preference time is : " + nextEvent));
        assertTrue(pull("PAST_ALARM").contains("Past Alarm events from shred preference time is : " + nextEvent));
        assertTrue(pull("ERROR_ALARM").contains("No error in setting alarm"));
        assertTrue(pull("WRAPPER_SCHEDULER").contains("No job scheduler for wrappers (include onnow) has been started yet!"));
        assertTrue(pull("ON_NOW_SCHEDULER").contains("No job scheduler for fetching metadata from MDS has been started yet!"));
        assertTrue(pull("ALARM_PENDING_INTENT").contains("Alarm is already active"));
        assertTrue(pull("SET_ALARM").contains("nextEvent: "));
        // An empty mode is expected to log only a line ending with the receiver's name.
        assertTrue(pull("").endsWith(": TestInformationProviderReceiver\n"));

        // DELETE_EPG is expected to leave no stored programmes.
        pull("DELETE_EPG");
        assertEquals(0, storedProgrammes());
    }

    @Test
    public void testAppServiceRunsEachRequestAndStops() throws Exception {
        // FETCH_REFRESH_CHANNEL is expected to publish two On Now titles, store four programmes
        // and stop itself.
        assertTrue(shadowOf(request("FETCH_REFRESH_CHANNEL")).isStoppedBySelf());
        assertEquals(Arrays.asList("Morning News", "Quiz Hour"), titles(ON_NOW, "On Now"));
        assertEquals(4, storedProgrammes());

        // Clearing what the On Now app received shows that the refresh from the database publishes
        // the same titles again by itself.
        tv.apps.get(ON_NOW).started.clear();
        assertTrue(shadowOf(request("REFRESH_ON_NOW_CHANNEL_FROM_DB")).isStoppedBySelf());
        assertEquals(Arrays.asList("Morning News", "Quiz Hour"), titles(ON_NOW, "On Now"));

        // This programme's start and one-hour duration both lie in the past.
        // DELETE_EXPIRE_CONTENTS is expected to remove it, bringing the count back to four.
        Content ended = new Content();
        ended.crid = "crid://a/ended";
        ended.startTime = "2020-01-01T10:00:00Z";
        ended.duration = "PT1H";
        new GuideDatabase(logger).insertContents(Arrays.asList(ended));
        assertTrue(shadowOf(request("DELETE_EXPIRE_CONTENTS")).isStoppedBySelf());
        assertEquals(4, storedProgrammes());

        assertTrue(shadowOf(request("DELETE_DB")).isStoppedBySelf());
        assertEquals(0, storedProgrammes());

        // A file placed in the cache directory must be gone after DELETE_CACHE.
        File cached = new File(app.getCacheDir(), "junk");
        assertTrue(cached.createNewFile());
        assertTrue(shadowOf(request("DELETE_CACHE")).isStoppedBySelf());
        assertFalse(cached.exists());

        // An unknown request is logged as undefined, and the service does not stop itself.
        assertFalse(shadowOf(request("SOMETHING_ELSE")).isStoppedBySelf());
        assertTrue(tv.log().contains("undefined test request!"));

        // onStartCommand is called directly on a newly created service with a null intent and
        // start id 2.
        TestAppService restarted = Robolectric.buildService(TestAppService.class).create().get();
        assertEquals("a sticky restart brings no intent", Service.START_STICKY, restarted.onStartCommand(null, 0, 2));
    }
}
