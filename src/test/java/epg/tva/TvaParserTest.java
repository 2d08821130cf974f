/*
 * Tests TvaParser against small TV-Anytime documents built as strings: schedules, on-demand
 * locations, player and category groups, and service information. The tva helper wraps a fragment
 * in TVAMain and ProgramDescription and parses it with EpgConverter.parseXml. The related and
 * programme helpers build RelatedMaterial elements and minimal ProgramInformation elements. Each
 * test then joins the parsed Channel or Content fields into one string and compares it with the
 * expected text.
 */
package epg.tva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.channel2.AppLogger;
import app.channel2.Channel;
import app.channel2.Content;
import app.epg.EpgConverter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class TvaParserTest {
    private final AppLogger logger = new AppLogger(RuntimeEnvironment.getApplication());
    private final TvaParser parser = new TvaParser(logger);
    private final EpgConverter converter = new EpgConverter(logger);

    /**
     * Declares the xsi and mpeg7 prefixes that some fragments use (xsi:type,
     * mpeg7:ParentalRating), so those fragments parse as namespaced XML.
     */
    private Document tva(String programDescription) throws Exception {
        return converter.parseXml("<TVAMain xmlns:xsi=\"x\" xmlns:mpeg7=\"m\"><ProgramDescription>" + programDescription + "</ProgramDescription></TVAMain>");
    }

    private static String related(String href, String uri) {
        return "<RelatedMaterial><HowRelated href=\"" + href + "\"/><MediaLocator><MediaUri>" + uri + "</MediaUri></MediaLocator></RelatedMaterial>";
    }

    /**
     * Gives a programme only a main title and a medium synopsis of "About " followed by the title.
     */
    private static String programme(String crid, String title) {
        return "<ProgramInformation programId=\"" + crid + "\"><BasicDescription><Title type=\"main\">" + title + "</Title>"
                + "<Synopsis length=\"medium\">About " + title + "</Synopsis></BasicDescription></ProgramInformation>";
    }

    /**
     * The live channel whose service id, group crid, title and logo each parsed Content is
     * expected to copy.
     */
    private static Channel live() {
        Channel channel = new Channel();
        channel.type = "TYPE_LIVE";
        channel.identifier = "4164";
        channel.crid = "crid://onnow";
        channel.title = "Channel One";
        channel.bannerLogoUrl = "logo.png";
        return channel;
    }

    @Test
    public void scheduleFillsProgrammesAndCopiesOneThatAirsTwice() throws Exception {
        // The schedule holds four events: one for an unknown crid, two for p/1 and one for p/2.
        // Only events whose crid matches a ProgramInformation are expected to produce content.
        List<Content> contents = parser.parseContents(tva("<ProgramInformationTable>"
                + "<ProgramInformation programId=\"crid://p/1\"><BasicDescription>"
                + "<Title type=\"main\">News</Title><Title type=\"secondary\">Late</Title>"
                + "<Synopsis length=\"SHORT\">s</Synopsis><Synopsis length=\"medium\">Medium</Synopsis><Synopsis length=\"LONG\">l</Synopsis>"
                + "<Genre type=\"main\" href=\"urn:tva:metadata:cs:ContentCS:2011:3.4\"/>"
                + "<ParentalGuidance><mpeg7:ParentalRating href=\"urn:fvc:metadata:cs:ContentRatingCS:2014-07:15\"/></ParentalGuidance>"
                + related("urn:fvc:metadata:cs:ImageVariantCS:2017-02:square_colour", "news.jpg")
                + "</BasicDescription></ProgramInformation>" + programme("crid://p/2", "Film") + "</ProgramInformationTable>"
                + "<ProgramLocationTable><Schedule>"
                + "<ScheduleEvent><Program crid=\"crid://p/unknown\"/><PublishedStartTime>2024-05-01T09:00:00Z</PublishedStartTime></ScheduleEvent>"
                + "<ScheduleEvent><Program crid=\"crid://p/1\"/><PublishedStartTime>2024-05-01T10:00:00Z</PublishedStartTime><PublishedDuration>PT1H</PublishedDuration></ScheduleEvent>"
                + "<ScheduleEvent><Program crid=\"crid://p/2\"/><PublishedStartTime>2024-05-01T11:00:00Z</PublishedStartTime><PublishedDuration>PT2H</PublishedDuration></ScheduleEvent>"
                + "<ScheduleEvent><Program crid=\"crid://p/1\"/><InstanceDescription><CaptionLanguage>eng</CaptionLanguage>"
                + "<AVAttributes><AudioAttributes><AudioLanguage purpose=\"urn:tva:metadata:cs:AudioPurposeCS:2007:1\">eng</AudioLanguage></AudioAttributes></AVAttributes>"
                + "</InstanceDescription><PublishedStartTime>2024-05-01T23:00:00Z</PublishedStartTime><PublishedDuration>PT1H</PublishedDuration></ScheduleEvent>"
                + "</Schedule></ProgramLocationTable>"), live());

        // The 09:00 event for the unknown crid is dropped. That leaves p/1 at 10:00, p/2 at 11:00
        // and the p/1 repeat at 23:00, in schedule order.
        assertEquals(3, contents.size());
        Content news = contents.get(0);
        // The medium synopsis is chosen over the short and long ones. Genre 3.4 is expected as
        // Fiction/Drama and the :15 rating href as 15, the same pairs GenreMap and RatingMap hold.
        // The square image becomes imageUrl, and the service id, logo, group crid and name come
        // from the channel.
        assertEquals("News|Late|Medium|Fiction/Drama|15|news.jpg|4164|logo.png|crid://onnow|Channel One",
                String.join("|", news.title, news.secondaryTitle, news.synopsis, news.genre, news.rating, news.imageUrl,
                        news.serviceId, news.channelIconUrl, news.channelGroupId, news.channelName));
        // The first airing has no InstanceDescription, so subtitle and audio types stay empty.
        // That is why the expected text ends in two spaces.
        assertEquals("2024-05-01T10:00:00Z PT1H  ", news.startTime + " " + news.duration + " " + news.subtitleType + " " + news.audioType);
        assertTrue(news.broadcast && news.scheduled);
        assertEquals("Film 2024-05-01T11:00:00Z", contents.get(1).title + " " + contents.get(1).startTime);
        // The second airing of p/1 is a separate Content that keeps the programme's title and
        // genre. It takes SUB from its own caption language and AD from its AudioLanguage with
        // that purpose href.
        Content repeat = contents.get(2);
        assertEquals("News 2024-05-01T23:00:00Z SUB AD Fiction/Drama", repeat.title + " " + repeat.startTime + " "
                + repeat.subtitleType + " " + repeat.audioType + " " + repeat.genre);
    }

    @Test
    public void onDemandLocationsKeepOnlyAitUrls() throws Exception {
        // Builds three programmes, the middle one with an empty BasicDescription, and three
        // on-demand locations, one for an unknown crid. findElement is applied twice to reach
        // ProgramDescription under TVAMain.
        Element pd = converter.findElement(converter.findElement(tva("<ProgramInformationTable>" + programme("crid://o/1", "One")
                + "<ProgramInformation programId=\"crid://o/bare\"><BasicDescription/></ProgramInformation>"
                + programme("crid://o/2", "Two") + "</ProgramInformationTable><ProgramLocationTable>"
                + "<OnDemandProgram><Program crid=\"crid://o/1\"/>"
                + "<ProgramURL contentType=\"application/vnd.dvb.ait+xml\">http://ait/1</ProgramURL>"
                + "<AuxiliaryURL contentType=\"application/vnd.dvb.ait+xml\">http://template</AuxiliaryURL>"
                + "<InstanceDescription><SignLanguage>bfi</SignLanguage></InstanceDescription>"
                + "<PublishedDuration>PT30M</PublishedDuration><EndOfAvailability>2030-01-01T00:00:00Z</EndOfAvailability></OnDemandProgram>"
                + "<OnDemandProgram><Program crid=\"crid://o/unknown\"/></OnDemandProgram>"
                + "<OnDemandProgram><Program crid=\"crid://o/2\"/><ProgramURL contentType=\"text/html\">http://web/2</ProgramURL></OnDemandProgram>"
                + "</ProgramLocationTable>"), "TVAMain"), "ProgramDescription");
        List<Content> contents = new ArrayList<>();
        // Information parsing must run first, because location parsing updates the entries already
        // in the list it fills.
        parser.parseProgramInformation(pd, live(), contents);
        parser.parseProgramLocation(pd, contents);

        Content one = contents.get(0);
        // o/1 has AIT content types on both URLs, so both are kept. Its sign language is expected
        // as SL, and its duration and end of availability are copied.
        assertTrue(one.onDemand);
        assertEquals("http://ait/1 http://template SL PT30M 2030-01-01T00:00:00Z",
                String.join(" ", one.programUrl, one.auxiliaryUrl, one.signType, one.duration, one.availabilityEnd));
        // The bare programme still yields a Content with its crid, but with an empty title and
        // synopsis, hence the two trailing spaces.
        assertEquals("crid://o/bare  ", contents.get(1).crid + " " + contents.get(1).title + " " + contents.get(1).synopsis);
        // o/2 is marked on demand, but its only ProgramURL is text/html, so programUrl stays
        // empty.
        assertTrue(contents.get(2).onDemand);
        assertEquals("", contents.get(2).programUrl);
    }

    @Test
    public void playerAndCategoryGroupsBecomeChannels() throws Exception {
        // Four groups: A and B are members of player crids and carry an index. x has neither an
        // index nor a title, and c belongs to an unrelated parent crid. Only two groups are
        // expected back.
        Document players = tva("<GroupInformationTable>"
                + "<GroupInformation groupId=\"crid://a/app\"><MemberOf xsi:type=\"MemberOfType\" crid=\"crid://ixnera.co.uk/promoted_players\" index=\"2\"/>"
                + "<BasicDescription><Title>A</Title>" + related("urn:fvc:metadata:cs:ApplicationCS:2019-06:android_tv_package", "package:uk.co.a")
                + related("urn:tva:metadata:cs:HowRelatedCS:2012:19", "a.png")
                + "</BasicDescription>" + related("urn:tva:metadata:cs:HowRelatedCS:2012:10.5", "http://ait/a") + "</GroupInformation>"
                + "<GroupInformation groupId=\"crid://x/app\"><MemberOf crid=\"crid://ixnera.co.uk/other_players\"/></GroupInformation>"
                + "<GroupInformation groupId=\"crid://b/app\"><MemberOf crid=\"crid://ixnera.co.uk/other_players\" index=\"3\"/><BasicDescription><Title>B</Title></BasicDescription></GroupInformation>"
                + "<GroupInformation groupId=\"crid://c/app\"><MemberOf crid=\"crid://elsewhere\" index=\"1\"/></GroupInformation>"
                + "</GroupInformationTable>");
        List<Channel> apps = parser.parseAppGroups(players);
        assertEquals(2, apps.size());
        Channel a = apps.get(0);
        // A's package name is the MediaUri with its "package:" prefix removed. Its logo comes from
        // the HowRelated 19 entry, and its AIT URL from the RelatedMaterial outside
        // BasicDescription. Index 2 under the promoted list is expected as pendingCount 102, and
        // index 3 under the other list as 303.
        assertEquals("A crid://a/app 102 uk.co.a a.png http://ait/a TYPE_APP",
                String.join(" ", a.displayName, a.crid, String.valueOf(a.pendingCount), a.packageName, a.logoUrl, a.aitUrl, a.type));
        assertEquals(303, apps.get(1).pendingCount);
        // getAiTUrlForGroup looks the group up by groupId in the same document and gives null for
        // an id no group has.
        assertEquals("http://ait/a", parser.getAiTUrlForGroup(players, "crid://a/app"));
        assertNull(parser.getAiTUrlForGroup(players, "crid://z/app"));

        // Two categories are expected. cat/3, which has a different xsi:type and no title, is left
        // out. cat/2's non-numeric index "x" is expected to give numericId 100.
        List<Channel> categories = parser.parseCategoryGroups(tva("<GroupInformationTable>"
                + "<GroupInformation groupId=\"crid://cat/1\"><MemberOf xsi:type=\"MemberOfType\" crid=\"crid://digitaluk.co.uk/recommendations/categories\" index=\"4\"/><BasicDescription><Title>Drama</Title></BasicDescription></GroupInformation>"
                + "<GroupInformation groupId=\"crid://cat/2\"><MemberOf xsi:type=\"MemberOfType\" crid=\"crid://digitaluk.co.uk/recommendations/categories\" index=\"x\"/><BasicDescription><Title>Comedy</Title></BasicDescription></GroupInformation>"
                + "<GroupInformation groupId=\"crid://cat/3\"><MemberOf xsi:type=\"Other\" crid=\"crid://digitaluk.co.uk/recommendations/categories\" index=\"5\"/></GroupInformation>"
                + "</GroupInformationTable>"));
        assertEquals(2, categories.size());
        assertEquals("Drama crid://cat/1 4 TYPE_REC", categories.get(0).displayName + " " + categories.get(0).identifier + " "
                + categories.get(0).numericId + " " + categories.get(0).type);
        assertEquals(100, categories.get(1).numericId);
    }

    @Test
    public void serviceInformationAndMissingLevels() throws Exception {
        // The one square image is expected as both logoUrl and bannerLogoUrl, and the Name as both
        // displayName and title.
        Channel service = parser.parseServiceInformation(tva("<ServiceInformationTable><ServiceInformation><Name>One</Name>"
                + related("urn:fvc:metadata:cs:ImageVariantCS:2017-02:square_colour", "one.png") + "</ServiceInformation></ServiceInformationTable>"));
        assertEquals("One One one.png one.png", String.join(" ", service.displayName, service.title, service.logoUrl, service.bannerLogoUrl));

        // An empty ProgramDescription, or a TVAMain with none, is expected to give null rather
        // than an empty result.
        Document empty = tva("");
        assertNull(parser.parseAppGroups(empty));
        assertNull(parser.parseCategoryGroups(empty));
        assertNull(parser.parseServiceInformation(empty));
        assertNull(parser.parseContents(converter.parseXml("<TVAMain/>"), live()));
    }
}
