/*
 * Converts the metadata server's text into numbers and DOM nodes, and maps guide database rows to
 * and from the Channel and Content models. The XML helpers chain together: parseXml gives a
 * Document, findElements and findElement search it by tag name, and getAttribute and
 * getElementText read the results with null in place of missing parts. The cursor readers and the
 * value writers use the same column names, so a model written with channelToValues or
 * contentToValues reads back through cursorToChannels or cursorToContents. The private text() and
 * put() helpers carry the null rules for both directions.
 */
package app.epg;

import android.content.ContentValues;
import android.database.Cursor;

import app.channel2.AppLogger;
import app.channel2.Channel;
import app.channel2.Content;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Times, durations and XML of the metadata server, and the mapping between the guide database's
 * rows and the model.
 */
public class EpgConverter {
    public final AppLogger logger;

    public EpgConverter(AppLogger logger) {
        this.logger = logger;
    }

    /** An ISO-8601 date-time such as 2024-05-01T10:00:00Z to epoch milliseconds. */
    public long parseTime(String time) {
        // The text must carry an offset or Z; for example "2024-05-01T10:00:00Z" gives
        // 1714557600000, and "2024-05-01T10:00:00+01:00" gives one hour less. Text without an
        // offset throws DateTimeParseException, and null fails at trim.
        return OffsetDateTime.parse(time.trim()).toInstant().toEpochMilli();
    }

    /** An xs:duration such as PT1H30M to milliseconds. */
    public int parseDuration(String duration) {
        // Duration.parse takes day, hour, minute and second parts, so PT1H30M gives 5400000. Year
        // or month parts are rejected with DateTimeParseException, and the int result covers up to
        // Integer.MAX_VALUE milliseconds, about 24.8 days.
        return (int) Duration.parse(duration.trim()).toMillis();
    }

    public String formatTime(long millis) {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe. The date is written in the device's default time zone; for example 0 gives
        // "1970-01-01 00:00:00" on a device set to UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(millis));
    }

    /** Parses without namespaces, so prefixed names such as "xsi:type" match literally. */
    public Document parseXml(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // The string is read as characters through a StringReader, so no byte encoding is
        // involved; malformed XML throws SAXException.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The first descendant element with this tag in document order, or null. */
    public Element findElement(Node parent, String tag) {
        NodeList children = findElements(parent, tag);
        // The cast holds because getElementsByTagName only returns elements; no match gives null.
        return children == null || children.getLength() == 0 ? null : (Element) children.item(0);
    }

    /** The descendant elements with this tag in document order, as getElementsByTagName gives them; null for a null parent. */
    public NodeList findElements(Node parent, String tag) {
        if (parent == null) {
            return null;
        }
        // Only a Document or an Element can be searched; any other node type fails the cast with
        // ClassCastException.
        return parent instanceof Document ? ((Document) parent).getElementsByTagName(tag) : ((Element) parent).getElementsByTagName(tag);
    }

    public String getAttribute(Element element, String name) {
        // DOM's getAttribute returns an empty string for an absent attribute, so hasAttribute is
        // checked first to give null instead.
        return element == null || !element.hasAttribute(name) ? null : element.getAttribute(name);
    }

    public String getElementText(Element element) {
        // getTextContent joins the text of all descendants, so nested elements' text is included
        // before trimming.
        return element == null ? null : element.getTextContent().trim();
    }

    public List<Channel> cursorToChannels(Cursor cursor) {
        List<Channel> channels = new ArrayList<>();
        // Reads from the cursor's current position to its end and leaves closing to the caller; a
        // fresh cursor, which starts before the first row, yields every row.
        while (cursor.moveToNext()) {
            Channel channel = new Channel();
            channel.type = text(cursor, "CHANNEL_Type");
            channel.displayName = text(cursor, "CHANNEL_Name");
            // The table has no separate title column, so the title is the display name.
            channel.title = channel.displayName;
            channel.identifier = text(cursor, "CHANNEL_Identifier");
            channel.crid = text(cursor, "CHANNEL_CRID");
            channel.lcn = text(cursor, "CHANNEL_LCN");
            channel.tifId = text(cursor, "CHANNEL_TIF_Id");
            channel.logoName = text(cursor, "CHANNEL_LogoName");
            channel.onid = text(cursor, "ChannelONID");
            channel.logoUrl = text(cursor, "ChannelLogoURL");
            channel.bannerLogoUrl = text(cursor, "ChannelBannerLogoURL");
            channels.add(channel);
        }
        return channels;
    }

    public List<Content> cursorToContents(Cursor cursor) {
        List<Content> contents = new ArrayList<>();
        while (cursor.moveToNext()) {
            Content content = new Content();
            content.title = text(cursor, "CONTENT_MAIN_TITLE");
            // parseBoolean is true only for "true", ignoring case; a missing column gives null and
            // so false.
            content.onDemand = Boolean.parseBoolean(text(cursor, "CONTENT_TYPE"));
            content.lcn = text(cursor, "CONTENT_LCN");
            content.broadcast = Boolean.parseBoolean(text(cursor, "CONTENT_LIVE"));
            content.rating = text(cursor, "CONTENT_PARENTAL_CONTROL");
            content.subtitleType = text(cursor, "CONTENT_SUB");
            content.audioType = text(cursor, "CONTENT_AD");
            content.signType = text(cursor, "CONTENT_SL");
            content.genre = text(cursor, "CONTENT_GENRE");
            content.startTime = text(cursor, "CONTENT_START_TIME");
            content.duration = text(cursor, "CONTENT_DURATION");
            content.channelName = text(cursor, "CONTENT_SERVICE_TITLE");
            content.secondaryTitle = text(cursor, "CONTENT_SECONDARY_TITLE");
            content.synopsis = text(cursor, "CONTENT_MEDIUM_SYNOPSIS");
            content.imageUrl = text(cursor, "CONTENT_IMAGE_URL");
            content.channelIconUrl = text(cursor, "CONTENT_CHANNEL_BANNER");
            content.tifId = text(cursor, "CONTENT_TIF_ID");
            content.serviceId = text(cursor, "CONTENT_SID");
            content.crid = text(cursor, "CONTENT_CRID");
            content.channelGroupId = text(cursor, "CONTENT_CHANNEL_CRID");
            content.programUrl = text(cursor, "CONTENT_CONTENT_URL");
            content.auxiliaryUrl = text(cursor, "CONTENT_Template_URL");
            contents.add(content);
        }
        return contents;
    }

    public ContentValues channelToValues(Channel channel) {
        ContentValues values = new ContentValues();
        // The key joins crid and identifier with no separator, and a null part appears as the text
        // "null"; for example "c1" and "42" give "c142".
        values.put("UNIQUE_VALUE", channel.crid + channel.identifier);
        put(values, "CHANNEL_Type", channel.type);
        put(values, "CHANNEL_Name", channel.displayName);
        put(values, "CHANNEL_Identifier", channel.identifier);
        put(values, "CHANNEL_CRID", channel.crid);
        put(values, "CHANNEL_LCN", channel.lcn);
        put(values, "CHANNEL_TIF_Id", channel.tifId);
        put(values, "CHANNEL_LogoName", channel.logoName);
        put(values, "ChannelONID", channel.onid);
        put(values, "ChannelLogoURL", channel.logoUrl);
        put(values, "ChannelBannerLogoURL", channel.bannerLogoUrl);
        return values;
    }

    public ContentValues contentToValues(Content content) {
        ContentValues values = new ContentValues();
        values.put("UNIQUE_VALUE", content.crid + content.startTime);
        put(values, "CONTENT_MAIN_TITLE", content.title);
        // Booleans are stored as "true" or "false", the form that Boolean.parseBoolean reads back.
        put(values, "CONTENT_TYPE", String.valueOf(content.onDemand));
        put(values, "CONTENT_LCN", content.lcn);
        put(values, "CONTENT_LIVE", String.valueOf(content.broadcast));
        put(values, "CONTENT_PARENTAL_CONTROL", content.rating);
        put(values, "CONTENT_SUB", content.subtitleType);
        put(values, "CONTENT_AD", content.audioType);
        put(values, "CONTENT_SL", content.signType);
        put(values, "CONTENT_GENRE", content.genre);
        put(values, "CONTENT_START_TIME", content.startTime);
        put(values, "CONTENT_DURATION", content.duration);
        put(values, "CONTENT_SERVICE_TITLE", content.channelName);
        put(values, "CONTENT_SECONDARY_TITLE", content.secondaryTitle);
        put(values, "CONTENT_MEDIUM_SYNOPSIS", content.synopsis);
        put(values, "CONTENT_IMAGE_URL", content.imageUrl);
        put(values, "CONTENT_CHANNEL_BANNER", content.channelIconUrl);
        put(values, "CONTENT_TIF_ID", content.tifId);
        put(values, "CONTENT_SID", content.serviceId);
        put(values, "CONTENT_CRID", content.crid);
        put(values, "CONTENT_CHANNEL_CRID", content.channelGroupId);
        put(values, "CONTENT_CONTENT_URL", content.programUrl);
        put(values, "CONTENT_Template_URL", content.auxiliaryUrl);
        return values;
    }

    /** Live channels from the TIF bridge's rows (TifBridgeContract.PROJECTION). */
    public List<Channel> cursorToTifChannels(Cursor cursor) {
        List<Channel> channels = new ArrayList<>();
        while (cursor.moveToNext()) {
            Channel channel = new Channel();
            // Every row from the TIF bridge becomes a live channel with the same fixed logo name,
            // because that source has neither a type nor a logo column.
            channel.type = "TYPE_LIVE";
            channel.live = true;
            // The TIF row id becomes tifId and display_number becomes the LCN, which ChannelFilter
            // later parses as a number.
            channel.tifId = text(cursor, "_id");
            channel.lcn = text(cursor, "display_number");
            channel.displayName = text(cursor, "display_name");
            channel.title = channel.displayName;
            channel.identifier = text(cursor, "service_id");
            channel.onid = text(cursor, "original_network_id");
            channel.logoName = "channel_logo";
            channels.add(channel);
        }
        return channels;
    }

    /** Columns are NOT NULL with a default, so a null value is left out rather than stored. */
    private static void put(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a column the cursor lacks, so a narrower projection leaves
        // that field null instead of throwing.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
