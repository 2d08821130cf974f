/*
 * Checks which rows each app gets on the example TV when HomePageService refreshes, which
 * programmes start on them, and how many calls reach the mock server's /api paths. Tests start
 * either from SYSTEM_READY or from TOU_CHANGE after resetting refresh times. Results are read
 * through each RecommendationApp's wrappers and started rows, the guide database, preferences and
 * the log.
 */
package uk.co.ixnera.mdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.channel.ChannelContentLoader;
import app.channel.GuideDatabase;
import app.channel2.Channel;
import app.channel2.Content;
import app.recommendation.RefreshPreferences;
import host.RecommendationApp;
import host.Tv;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecommendationRefreshTest extends TvTest {
    private static final String TOU_CHANGE = "uk.co.ixnera.action.TOU_CHANGE";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private int requests(String path) {
        int count = 0;
        // The server records requests on its own thread, so the list is read under its lock. A
        // request counts when its path starts with /api/ plus the given prefix.
        synchronized (tv.server.requests) {
            for (RecordedRequest request : tv.server.requests) {
                count += request.getPath().startsWith("/api/" + path) ? 1 : 0;
            }
        }
        return count;
    }

    private List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel channel : channels) {
            names.add(channel.displayName + " " + channel.type);
        }
        return names;
    }

    @Test
    public void oneAppGetsItsRecommendedRowWithSuitableProgrammes() {
        new RefreshPreferences(logger).resetPreferences();
        // Only uk.co.acme.tv is named, so only it gets a TYPE_APP Recommended row and a stored
        // refresh time; ON NOW gets no rows.
        tv.start(home(TOU_CHANGE, ACME));

        RecommendationApp acme = tv.apps.get(ACME);
        assertEquals(Collections.singletonList("Recommended TYPE_APP"), names(acme.wrappers));
        assertEquals("the 1.6 template exceeds HbbTV 1.5.1", Arrays.asList("Space Drama", "Cookery Club"), titles(ACME, "Recommended"));
        assertEquals(1, requests("ait/template-1.6"));
        assertTrue(preferences().getLong("lastTimeRefreshedChannel_" + ACME, 0) > 0);
        assertTrue(tv.apps.get(ON_NOW).wrappers.isEmpty());
    }

    @Test
    public void refreshTimesDecideWhoIsRefreshed() {
        RecommendationApp empty = tv.install("uk.co.empty.tv", "crid://empty.example/app", Tv.RECOMMENDATIONS);
        new RefreshPreferences(logger).resetPreferences();
        // A stored refresh time of 1 ms makes the app due. Its row then starts with no programmes,
        // and the stored time becomes 0 rather than a new time.
        preferences().edit().putLong("lastTimeRefreshedChannel_uk.co.empty.tv", 1L).apply();
        tv.start(home(TOU_CHANGE, "uk.co.empty.tv"));
        assertEquals(Collections.emptyList(), empty.started.get("Recommended"));
        assertEquals("a refresh without programmes is not recorded", 0L, preferences().getLong("lastTimeRefreshedChannel_uk.co.empty.tv", -1));

        tv.start(home(TOU_CHANGE, ACME));
        tv.apps.get(ACME).started.clear();
        // A second TOU_CHANGE within the period starts nothing for uk.co.acme.tv. ON NOW, in
        // contrast, starts its On Now row again each time.
        tv.start(home(TOU_CHANGE, ACME));
        assertTrue(tv.apps.get(ACME).started.isEmpty());

        tv.start(home(TOU_CHANGE, ON_NOW));
        tv.apps.get(ON_NOW).started.clear();
        tv.start(home(TOU_CHANGE, ON_NOW));
        assertEquals(Arrays.asList("Morning News", "Quiz Hour"), titles(ON_NOW, "On Now"));
    }

    @Test
    public void anAppWhoseServiceNeverConnectsIsUnbound() {
        tv.install("uk.co.silent.tv", null, Tv.RECOMMENDATIONS);
        new RefreshPreferences(logger).resetPreferences();
        // With the wrapper action unbindable the connection never arrives, so the service logs a
        // timeout and leaves no bound connection behind.
        shadowOf(app).declareActionUnbindable(Tv.WRAPPER_ACTION);
        tv.start(home(TOU_CHANGE, "uk.co.silent.tv"));

        assertTrue(tv.log().contains("Service connection timeout, package:\"uk.co.silent.tv\""));
        assertEquals(Collections.emptyList(), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void withoutTermsOfUseNoProgrammeIsFetched() {
        tv.setTermsOfUseAccepted(false);
        // Without accepted terms, On Now lists the channel names as offline entries and
        // Recommended starts empty. No schedules or programs request is made.
        systemReady();

        List<Content> onNow = tv.apps.get(ON_NOW).started.get("On Now");
        assertEquals(Arrays.asList("Channel One", "Channel Two"), titles(ON_NOW, "On Now"));
        assertTrue(onNow.get(0).isOffline && onNow.get(1).isOffline);
        assertEquals(Collections.emptyList(), titles(ACME, "Recommended"));
        assertEquals(0, requests("schedules") + requests("programs"));
    }

    @Test
    public void onNowShowsTheLiveChannelsInRangeWithTheProgrammeOnNow() {
        systemReady();

        RecommendationApp onNow = tv.apps.get(ON_NOW);
        // Two TYPE_LIVE channels come before the TYPE_OnNow row, and the database ends up holding
        // four programmes.
        assertEquals(Arrays.asList("Channel One TYPE_LIVE", "Channel Two TYPE_LIVE", "On Now TYPE_OnNow"), names(onNow.wrappers));
        assertTrue(onNow.wrappers.get(0).logoUrl.endsWith("/images/4164.png"));
        assertEquals(Arrays.asList("Morning News", "Quiz Hour"), titles(ON_NOW, "On Now"));
        assertEquals(4, new GuideDatabase(logger).getContents(null).size());
    }

    @Test
    public void onNowFromTheDatabaseFetchesAgainOnlyWhenTheScheduleEndsSoon() throws Exception {
        File data = folder.newFolder("data");
        // Files.walk lists a folder before its contents, so each folder exists before its files
        // are written. The copy stretches each PT1H30M duration to PT9H.
        for (Path path : (Iterable<Path>) Files.walk(Tv.EXAMPLE_DATA.toPath())::iterator) {
            Path target = data.toPath().resolve(Tv.EXAMPLE_DATA.toPath().relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(target);
            } else {
                Files.write(target, new String(Files.readAllBytes(path), "UTF-8").replace("PT1H30M", "PT9H").getBytes("UTF-8"));
            }
        }
        systemReady();
        int fetched = requests("schedules");
        // With the example's 1h30 durations the stored schedule ends within two hours, so the
        // database refresh fetches schedules twice more. With the 9h copy served it fetches none.
        tv.start(home("REFRESH_ON_NOW_CHANNEL_FROM_DB", ON_NOW));
        assertTrue(tv.log().contains("get Channel Programs List for OnNow from database"));
        assertEquals(Arrays.asList("Morning News", "Quiz Hour"), titles(ON_NOW, "On Now"));
        assertEquals("the stored schedule ends within two hours", fetched + 2, requests("schedules"));

        tv.server.data = data;
        systemReady();
        fetched = requests("schedules");
        tv.start(home("REFRESH_ON_NOW_CHANNEL_FROM_DB", ON_NOW));
        assertEquals(Arrays.asList("Morning News", "Quiz Hour"), titles(ON_NOW, "On Now"));
        assertEquals(fetched, requests("schedules"));
    }

    @Test
    public void onNowFromTheDatabaseGoesPastAChannelWithoutTifIdOrProgramme() throws Exception {
        systemReady();
        Channel unknown = new Channel();
        unknown.type = "TYPE_LIVE";
        unknown.crid = "crid://ixnera.co.uk/application/onnow/app";
        unknown.identifier = "9999";
        unknown.tifId = "";
        ChannelContentLoader loader = new ChannelContentLoader(logger);
        List<Channel> channels = new ArrayList<>(Collections.singletonList(unknown));
        // The unknown channel, with an empty TIF id, comes first. The result keeps one slot per
        // channel, in order, with null where no programme was found.
        channels.addAll(loader.getOnNowChannels(true, unknown.crid));

        List<Content> contents = tv.onWorker(() -> loader.getOnNowProgramsFromDatabase(channels));
        assertEquals(3, contents.size());
        assertNull(contents.get(0));
        assertEquals("Morning News Quiz Hour", contents.get(1).title + " " + contents.get(2).title);
    }

    @Test
    public void exploreGetsItsCategoryRows() {
        tv.install("uk.co.ixnera.explore", "crid://ixnera.co.uk/application/ondemand/app", Tv.RECOMMENDATIONS);
        systemReady();

        // Explore's category rows come in Drama then Comedy order, each with its own programmes.
        assertEquals(Arrays.asList("Drama TYPE_REC", "Comedy TYPE_REC"), names(tv.apps.get("uk.co.ixnera.explore").wrappers));
        assertEquals(Arrays.asList("Space Drama", "Period Piece"), titles("uk.co.ixnera.explore", "Drama"));
        assertEquals(Collections.singletonList("Sitcom"), titles("uk.co.ixnera.explore", "Comedy"));
    }
}
