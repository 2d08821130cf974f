/*
 * Tests EpgConverter's ISO-8601 time and duration parsing, and a round trip of channels and
 * programmes through GuideDatabase. The channel and content helpers build minimal records. They
 * share a fixed group crid and service id, and each programme lasts one hour, so the database
 * queries in the round-trip test can select them by those values.
 */
package app.epg;

import static org.junit.Assert.assertEquals;

import app.channel.GuideDatabase;
import app.channel2.AppLogger;
import app.channel2.Channel;
import app.channel2.Content;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpgConverterTest {
    private final AppLogger logger = new AppLogger(RuntimeEnvironment.getApplication());
    private final EpgConverter converter = new EpgConverter(logger);

    private Channel channel(String lcn, String sid) {
        Channel channel = new Channel();
        channel.type = "TYPE_LIVE";
        channel.crid = "crid://onnow";
        channel.identifier = sid;
        channel.lcn = lcn;
        channel.displayName = "Channel " + lcn;
        return channel;
    }

    private Content content(String crid, String start, String title) {
        Content content = new Content();
        content.crid = crid;
        content.startTime = start;
        content.duration = "PT1H";
        content.title = title;
        content.serviceId = "4164";
        content.channelGroupId = "crid://onnow";
        content.broadcast = true;
        return content;
    }

    @Test
    public void timesAndDurations() {
        // 10:00 UTC and 11:00 at +01:00 are the same instant, so both must give the same epoch
        // milliseconds.
        assertEquals(1714557600000L, converter.parseTime("2024-05-01T10:00:00Z"));
        assertEquals(1714557600000L, converter.parseTime("2024-05-01T11:00:00+01:00"));
        // PT1H30M is 90 minutes, 90 × 60 000 = 5 400 000 ms. P1DT2H is 26 hours, 26 × 3 600 000 =
        // 93 600 000 ms.
        assertEquals(5_400_000, converter.parseDuration("PT1H30M"));
        assertEquals(93_600_000, converter.parseDuration("P1DT2H"));
    }

    @Test
    public void guideDatabaseRoundTrips() {
        GuideDatabase database = new GuideDatabase(logger);
        // Channels are inserted with LCNs 10, 9 and 2. The expected read-back order 2 9 10 differs
        // from text order, which would put 10 first.
        for (Channel channel : Arrays.asList(channel("10", "1"), channel("9", "2"), channel("2", "3"))) {
            database.insertChannel(converter.channelToValues(channel));
        }
        List<Channel> channels = database.getChannels("CHANNEL_CRID='crid://onnow'");
        assertEquals("2 9 10", channels.get(0).lcn + " " + channels.get(1).lcn + " " + channels.get(2).lcn);
        assertEquals("Channel 2 3 TYPE_LIVE", channels.get(0).displayName + " " + channels.get(0).identifier + " " + channels.get(0).type);

        // Two rows share crid p/1 but have different start times, so both are kept.
        database.insertContents(Arrays.asList(content("crid://p/1", "2024-05-01T10:00:00Z", "News"),
                content("crid://p/1", "2024-05-01T22:00:00Z", "News again")));
        // Re-inserting the 10:00 row with a new title is expected to replace it rather than add a
        // third row, so the count stays at two.
        database.insertContents(Arrays.asList(content("crid://p/1", "2024-05-01T10:00:00Z", "News updated")));
        List<Content> contents = database.getContents("CONTENT_SID='4164' AND CONTENT_CHANNEL_CRID='crid://onnow'");
        assertEquals(2, contents.size());
        // The replaced row is expected last in the query result, with its new title and its other
        // fields unchanged.
        Content stored = contents.get(contents.size() - 1);
        assertEquals("News updated 2024-05-01T10:00:00Z PT1H crid://p/1 true",
                stored.title + " " + stored.startTime + " " + stored.duration + " " + stored.crid + " " + stored.broadcast);
    }
}
