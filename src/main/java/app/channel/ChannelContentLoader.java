/*
 * Loads channel lists and programme contents for a TV guide and recommendation app. It combines
 * remote pull responses parsed from XML by TvaParser, a local GuideDatabase and a TIF bridge
 * content provider. createChannelList picks the channel source by crid: category groups from a
 * pull, OnNow channels from the database or the TIF bridge with service information added, or a
 * single placeholder channel. For OnNow, getOnNowContents gives each channel one current content,
 * taken from stored rows, a fresh pull (which is also stored) or an offline placeholder; expired
 * rows are purged afterwards. Many methods catch exceptions, log them through the shared AppLogger
 * and return null, an empty list or a placeholder instead of throwing.
 */
package app.channel;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import app.api.ApiUrlBuilder;
import app.channel2.AppLogger;
import app.channel2.Channel;
import app.channel2.Content;
import app.channel2.TrackSelection;
import app.epg.ChannelFilter;
import app.epg.EpgConverter;
import app.config.AuthConfigContract;
import app.types.ChannelType;
import app.provider.TifBridgeContract;
import epg.tva.ApiResponse;
import epg.tva.TvaParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChannelContentLoader {
    /**
     * Shared logger that also supplies appContext for the content resolver queries. Helper
     * instances created inside the methods are given this same object, so an instance holds no
     * other state.
     */
    public AppLogger env;

    public ChannelContentLoader(AppLogger env) {
        this.env = env;
    }

    /**
     * Maps channel.type to a pull section and a recommendation flag: TYPE_APP uses
     * Application_Recommendations, TYPE_OnNow uses an empty section, and TYPE_REC uses
     * Category_Recommendations, all three as recommendation requests. TYPE_LIVE fetches by
     * identifier instead of crid, from OnNow_Later_List when nowNextEnable is set and from
     * Scheduling_List otherwise. An unknown type, a null response, an empty body or an exception
     * gives an empty list. A body that fails to parse gives null from parseContentList, so callers
     * must handle both.
     */
    public List getAppChannelContents(Channel channel, boolean nowNextEnable) {
        ArrayList<Content> appChannelContentsList = new ArrayList<>();
        String urlSection = "";
        try {
            ChannelContentLoader environment = new ChannelContentLoader(this.env);
            String crid = channel.crid;
            boolean isForRecommendation = false;
            // The literal comes first in each equals call, so a null type falls through to the
            // unknown-type branch instead of throwing.
            if ("TYPE_APP".equals(channel.type)) {
                urlSection = "Application_Recommendations";
                isForRecommendation = true;
            } else if ("TYPE_OnNow".equals(channel.type)) {
                isForRecommendation = true;
            } else if ("TYPE_LIVE".equals(channel.type)) {
                // Example: a TYPE_LIVE channel with identifier 4165 and nowNextEnable true fetches
                // crid 4165 from OnNow_Later_List, with isForRecommendation still false.
                crid = channel.identifier;
                urlSection = nowNextEnable ? "OnNow_Later_List" : "Scheduling_List";
            } else if ("TYPE_REC".equals(channel.type)) {
                urlSection = "Category_Recommendations";
                isForRecommendation = true;
            } else {
                this.env.log(Log.ERROR, "Error, unknown type: " + channel.type);
                return appChannelContentsList;
            }
            ApiResponse response = new ApiUrlBuilder(this.env).fetchPull(crid, urlSection, "", "", isForRecommendation);
            if (response != null) {
                String body = response.body;
                if (!TextUtils.isEmpty(body)) {
                    // Parsing runs on a separate loader that shares the same logger, and its
                    // result is returned as is, even when it is null.
                    return environment.parseContentList(body, channel);
                }
            }
            return appChannelContentsList;
        } catch (Exception ex) {
            this.env.log(Log.ERROR, String.format("Error appChannelContentsList %s", ex.getMessage()));
            return appChannelContentsList;
        }
    }

    /**
     * Reads every stored content by passing a null selection and deletes each one that
     * isContentExpired reports as ended. Contents whose times fail to parse are counted as not
     * expired, so they stay stored. A null list from the database is only logged.
     */
    public void removeExpiredContent() {
        try {
            GuideDatabase db = new GuideDatabase(this.env);
            List<Content> contentList = db.getContents(null);
            if (contentList != null) {
                Iterator<Content> it = contentList.iterator();
                while (it.hasNext()) {
                    Content content = it.next();
                    if (isContentExpired(content)) {
                        // Rows are keyed by crid concatenated with startTime, so this key
                        // must match the one used when contents are inserted.
                        db.deleteContents(String.format("%s=%s", "UNIQUE_VALUE", DatabaseUtils.sqlEscapeString(content.crid + content.startTime)));
                    }
                }
                return;
            }
            this.env.log(Log.INFO, "There in no content for delete!");
        } catch (Exception ex) {
            this.env.log(Log.INFO, "Exception in remove expired content!");
        }
    }

    /**
     * Returns the first content, in list order, whose interval from start up to start plus
     * duration contains the current time. Example: a content starting at 12:00 with a 30 minute
     * duration is current at 12:10 but not at exactly 12:30. Any parse error, or a null list, ends
     * the search with null, even if a later item would match. The clock is read again for each
     * item.
     */
    public Content getCurrentContent(List<Content> contentList) {
        try {
            Iterator<Content> it = contentList.iterator();
            while (it.hasNext()) {
                Content content = it.next();
                String startTime = content.startTime;
                String duration = content.duration;
                long now = System.currentTimeMillis();
                EpgConverter epgConverter = new EpgConverter(this.env);
                // The duration string is parsed to milliseconds held in an int, then added to the
                // parsed start time.
                int durationMilli = epgConverter.parseDuration(duration);
                long startTimeLong = epgConverter.parseTime(startTime);
                if (startTimeLong <= now && startTimeLong + durationMilli > now) {
                    return content;
                }
            }
            return null;
        } catch (Exception ex) {
            this.env.logThrowable(Log.ERROR, "getCurrentContent error", ex);
            return null;
        }
    }

    /**
     * Computes every content's end as start plus duration and writes it into content.endTime as a
     * side effect, which getOnNowProgramsFromDatabase reads. It returns the content with the
     * greatest end; on a tie the earlier one is kept, and an empty list gives null. Example: ends
     * of 13:00 and 14:30 return the second content. On an exception it returns null, but items
     * already visited keep their endTime.
     */
    public Content findLatestContent(List<Content> contentList) {
        try {
            long latestEnd = Long.MIN_VALUE;
            Iterator<Content> it = contentList.iterator();
            Content latestContent = null;

            while (it.hasNext()) {
                Content content = it.next();
                String startTime = content.startTime;
                String duration = content.duration;
                EpgConverter epgConverter = new EpgConverter(this.env);
                long durationLong = epgConverter.parseDuration(duration);
                long startTimeLong = epgConverter.parseTime(startTime);
                long end = startTimeLong + durationLong;
                content.endTime = end;
                if (end > latestEnd) {
                    latestEnd = end;
                    latestContent = content;
                }
            }
            return latestContent;
        } catch (Exception ex) {
            this.env.logThrowable(Log.ERROR, "getCurrentContent error", ex);
            return null;
        }
    }

    /**
     * Chooses the channel source by crid. The on-demand application crid returns getFvxChannels,
     * passing fvxTvApiENLaction as onlyMainChannel. The OnNow application crid returns
     * getOnNowChannels. Any other crid returns one TYPE_APP "Recommended" channel whose identifier
     * and crid are the given crid. An exception gives null.
     */
    public List<Channel> createChannelList(String channelCrid, boolean onnowContentfromDB, boolean fvxTvApiENLaction) {
        Channel tempChannel;
        try {
            List<Channel> appChannelsList = new ArrayList<>();
            // result refers to appChannelsList unless one of the first two branches replaces it,
            // so the placeholder added below is what gets returned.
            List result = appChannelsList;
            ChannelType channelType = ChannelType.FVP_EXPLORE;
            if ("crid://ixnera.co.uk/application/ondemand/app".equals(channelCrid)) {
                result = getFvxChannels(channelCrid, fvxTvApiENLaction);
            } else {
                channelType = ChannelType.ON_NOW;
                if ("crid://ixnera.co.uk/application/onnow/app".equals(channelCrid)) {
                    result = getOnNowChannels(onnowContentfromDB, channelCrid);
                } else {
                    tempChannel = new Channel();
                    tempChannel.type = "TYPE_APP";
                    tempChannel.displayName = "Recommended";
                    tempChannel.numericId = 1;
                    tempChannel.identifier = channelCrid;
                    tempChannel.crid = channelCrid;
                    tempChannel.lcn = "";
                    // An empty tifId makes createOfflineContent return null for this channel.
                    tempChannel.tifId = "";
                    tempChannel.logoName = "channel_logo";
                    appChannelsList.add(tempChannel);
                }
            }
            return result;
        } catch (Exception e) {
            this.env.logThrowable(Log.ERROR, "Error in adding channel to the app", e);
            return null;
        }
    }

    /**
     * Pulls Application_List and parses it into app groups. The parsed list is returned only when
     * it is non-empty. Otherwise the step that failed is logged and null is returned. The offline
     * flag only adds an info log before the fetch.
     */
    public List<Channel> getSortedApplicationList(boolean offline) {
        AppLogger env;
        String str;
        List sortedChannelList = null;
        if (offline) {
            env = this.env;
            str = "REC_ACTION get Application list for sorting apps channel";
            env.log(Log.INFO, str);
        }
        ApiResponse channelListResponse = new ApiUrlBuilder(this.env).fetchPull("", "Application_List", "", "", false);
        if (channelListResponse != null) {
            final String body = channelListResponse.body;
            if (!TextUtils.isEmpty(body)) {
                ChannelContentLoader environment = new ChannelContentLoader(this.env);
                try {
                    EpgConverter epgConvertor = new EpgConverter(environment.env);
                    TvaParser tvaParser = new TvaParser(environment.env);
                    environment.env.log(Log.DEBUG, "Starting the method");
                    sortedChannelList = tvaParser.parseAppGroups(epgConvertor.parseXml(body));
                    environment.env.log(Log.DEBUG, "done!");
                } catch (Exception e) {
                    environment.env.log(Log.DEBUG, String.format("done! , Error, message:%s", e.getMessage()));
                    sortedChannelList = null;
                }

                // A parse failure sets the list to null, so a null list and an empty list both
                // reach the same error log.
                if (sortedChannelList != null && !sortedChannelList.isEmpty()) {
                    return sortedChannelList;
                }
                env = this.env;
                str = "getFreeviewPlayChannelList extract channels category return null!";
            } else {
                env = this.env;
                str = "Error, getFreeviewPlayChannelList channels category API return null body!";
            }
        } else {
            env = this.env;
            str = "getFreeviewPlayChannelList pulling API return null!";
        }
        // Each failing branch sets env and str, so this one call logs whichever failure happened.
        env.log(Log.ERROR, str);
        return null;
    }

    /**
     * Pulls the channel's contents, stores them all in the database, then picks the current one.
     * If none of them is current, getCurrentContentOrFallback can make one more now/next pull.
     * With no contents, including a null result after a parse failure, it returns offline content,
     * which is null for an empty tifId. Any exception is logged and gives null.
     */
    public Content getCurrentContentForChannel(Channel channel, boolean nowNextEnabled) {
        try {
            ChannelContentLoader environment = new ChannelContentLoader(this.env);
            GuideDatabase database = new GuideDatabase(this.env);
            List<Content> contents = environment.getAppChannelContents(channel, nowNextEnabled);
            if ((contents != null) && (contents.size() >= 1)) {
                database.insertContents(contents);
                return getCurrentContentOrFallback(channel, contents, false);
            } else {
                this.env.log(Log.INFO, String.format("(Channel Title) %s does not have any content(scheduling)! ", channel.title));
                return createOfflineContent(channel);
            }
        } catch (Exception ex) {
            this.env.log(Log.INFO, "Error in finding current content either making offline content, This error will be ignore to let row populate, please report the issue to Contoso.");
        }
        return null;
    }

    /**
     * For each non-OnNow channel, reads the stored contents that match both the channel crid and
     * its service id, then picks the current content or a fallback. The channel is pulled again
     * when stored data is missing or ends soon. The list can hold null entries wherever
     * getCurrentContentOrFallback found neither current nor offline content.
     */
    public List<Content> getOnNowProgramsFromDatabase(List<Channel> channelList) {
        AppLogger env;
        this.env.log(Log.INFO, "REC_ACTION get Channel Programs List for OnNow from database");
        GuideDatabase database = new GuideDatabase(this.env);
        AppLogger logger = this.env;
        ArrayList<Content> contentList = new ArrayList<>();
        this.env.log(Log.INFO, "get Channel Programs List From Database");
        for (Channel channel : channelList) {
            Content currentContent = null;
            long latestContentEndTime = Long.MIN_VALUE;
            if (!channel.type.equals("TYPE_OnNow")) {
                // Both values are escaped with sqlEscapeString, and String.valueOf turns a null
                // crid or identifier into the text "null" instead of failing.
                List<Content> dbContentList = database.getContents(String.format("%s=%s AND %s=%s", "CONTENT_CHANNEL_CRID", DatabaseUtils.sqlEscapeString(String.valueOf(channel.crid)), "CONTENT_SID", DatabaseUtils.sqlEscapeString(String.valueOf(channel.identifier))));
                if (dbContentList != null) {
                    // Besides choosing the latest content, this fills endTime on every stored
                    // content; only the latest end is then used for the refetch test.
                    Content latestContent = findLatestContent(dbContentList);
                    if (latestContent != null) {
                        latestContentEndTime = latestContent.endTime;
                    }
                    try {
                        Iterator<Content> it = dbContentList.iterator();
                        while (it.hasNext()) {
                            Content item = it.next();
                            // The channel's banner logo is copied onto each stored content, so
                            // whichever content is chosen as current carries it.
                            item.bannerLogoUrl = channel.bannerLogoUrl;
                        }
                    } catch (Exception e) {
                        logger.logThrowable(Log.ERROR, String.format("channel:%s does not have any content from db, loadChannelData", channel.title), e);
                    }

                    // Passing isFallback false allows one now/next pull when no stored content is
                    // current.
                    currentContent = getCurrentContentOrFallback(channel, dbContentList, false);
                    contentList.add(currentContent);
                }

                // Fetch again when the stored schedule runs out within two hours
                if ((dbContentList == null || dbContentList.isEmpty() || latestContentEndTime < System.currentTimeMillis() + 7200000)) {

                    // This call also inserts the pulled contents into the database, so later
                    // database reads include them.
                    Content fetchedContent = getCurrentContentForChannel(channel, true);
                    // A fetched content is added only when the stored data gave none, keeping one
                    // entry per channel. Example: stored data is current but ends in one hour, so
                    // the channel is pulled again; the pulled rows only refresh the database.
                    if (currentContent == null && fetchedContent != null) {
                        contentList.add(fetchedContent);
                    } else {
                        env = this.env;
                        env.log(Log.INFO, String.format("channel:%s does not have any content from db, loadChannelData", channel.title));
                    }
                }
            }
        }
        return contentList;
    }

    /**
     * Pulls each non-OnNow channel directly, keeps only non-null current contents, then purges
     * expired rows. Because the purge runs after the inserts, rows just pulled that have already
     * ended are removed as well. An exception gives null for the whole list.
     */
    public List<Content> getOnNowProgramsFromMds(List<Channel> channelList, boolean nowNextEnabled) {
        AppLogger env;
        try {
            this.env.log(Log.INFO, "REC_ACTION get Channel Programs List for OnNow from MDS NOW/NEXT " + nowNextEnabled);
            List<Content> contentList = new ArrayList<>();

            for (Channel channel : channelList) {
                if (!channel.type.equals("TYPE_OnNow")) {
                    Content currentContent = getCurrentContentForChannel(channel, nowNextEnabled);
                    if (currentContent != null) {
                        contentList.add(currentContent);
                    }
                }
            }

            removeExpiredContent();
            return contentList;

        } catch (Exception ex) {
            env = this.env;
            env.logThrowable(Log.ERROR, "getChannelProgramsList error", ex);
            return null;
        }
    }

    /**
     * Two-step lookup. If no content in the given list is current and isFallback is false, it
     * pulls now/next contents, stores them and calls itself once with isFallback true, so it
     * recurses at most one level deep. A null pulled list makes getCurrentContent catch the error
     * and return null, which leads to the offline branch. On the fallback pass, with still no
     * current content, it returns offline content.
     */
    public Content getCurrentContentOrFallback(Channel tifChannel, List<Content> contentList, boolean isFallback) {
        AppLogger env;
        Content currentContent = getCurrentContent(contentList);
        if (currentContent == null) {
            if (!isFallback) {
                ChannelContentLoader environment = new ChannelContentLoader(this.env);
                List<Content> nowNextContentsList = environment.getAppChannelContents(tifChannel, true);
                GuideDatabase database = new GuideDatabase(this.env);
                database.insertContents(nowNextContentsList);
                Content nowNextContent = getCurrentContentOrFallback(tifChannel, nowNextContentsList, true);
                if (nowNextContent != null) {
                    this.env.log(Log.INFO, String.format("getCurrentContent get current content from NoW/Next fetch  %-2s-channel: %-20s content %-50ss", tifChannel.lcn, tifChannel.displayName, nowNextContent.title));
                }
                return nowNextContent;
            }
            env = this.env;
            env.log(Log.ERROR, String.format("getCurrentContent current content not find for Channel:%s, SID:%s", tifChannel.displayName, tifChannel.identifier));
            env = this.env;
            env.log(Log.ERROR, String.format("getCurrentContent current content not find for Channel:%s, Logo:%s", tifChannel.title, tifChannel.logoUrl));
            // createOfflineContent returns null for a channel whose tifId is empty, and that null
            // is returned.
            Content channelOfflineContent = createOfflineContent(tifChannel);
            if (channelOfflineContent != null) {
                // Replaces the no-service image set by createOfflineContent with the channel's
                // logo.
                channelOfflineContent.imageUrl = tifChannel.logoUrl;
            }
            return channelOfflineContent;
        }
        this.env.log(Log.INFO, String.format("getCurrentContent find current                             %-2s-channel: %-20s content %-50s ", tifChannel.lcn, tifChannel.displayName, currentContent.title));
        return currentContent;
    }

    /**
     * Parses category groups from the response body; a null or empty body, or a parse failure,
     * counts as no results. With results and mainOnly false, all of them are returned. With
     * mainOnly true, a one-item list holding the first channel whose categoryIndex is "1" is
     * returned, or the full list if none matches. With no results, a single "Featured" TYPE_APP
     * placeholder keyed by crid is returned. Example: indexes "2", "1", "1" with mainOnly set give
     * a list holding only the second channel.
     */
    public List<Channel> getChannelsFromCategory(ApiResponse response, String crid, boolean mainOnly) {
        ArrayList<Channel> newChannels;
        Channel channelDataItem;
        ChannelContentLoader environment = new ChannelContentLoader(this.env);
        List<Channel> resultResponse = new ArrayList<>();
        try {
            if ((response == null) || TextUtils.isEmpty(response.body)) {
                resultResponse = Collections.emptyList();
            } else {
                EpgConverter epgConvertor = new EpgConverter(environment.env);
                TvaParser tvaParser = new TvaParser(environment.env);
                environment.env.log(Log.DEBUG, "Starting the method");
                resultResponse = tvaParser.parseCategoryGroups(epgConvertor.parseXml(response.body));
                environment.env.log(Log.DEBUG, "done!");
            }
        } catch (Exception e) {
            environment.env.log(Log.DEBUG, String.format("done! , Error, message:%s", e.getMessage()));
            resultResponse = Collections.emptyList();
        }
        if (!resultResponse.isEmpty()) {
            if (!mainOnly) {
                return resultResponse;
            }
            // Only the first channel with category index "1" is kept
            channelDataItem = null;
            for (Channel item : resultResponse) {
                this.env.log(Log.INFO, item.categoryIndex);
                if (item.categoryIndex.equals("1")) {
                    channelDataItem = item;
                    break;
                }
            }
            if (channelDataItem == null) {
                return resultResponse;
            }
            newChannels = new ArrayList<>();
        } else {
            newChannels = new ArrayList<>();
            channelDataItem = new Channel();
            channelDataItem.type = "TYPE_APP";
            channelDataItem.displayName = "Featured";
            channelDataItem.numericId = 1;
            channelDataItem.identifier = crid;
            channelDataItem.crid = crid;
            channelDataItem.lcn = "";
            channelDataItem.tifId = "";
            channelDataItem.logoName = "channel_logo";
        }
        newChannels.add(channelDataItem);
        return newChannels;
    }

    /**
     * Builds one offline content per non-OnNow channel without any network or database access.
     * Entries are null for channels whose tifId is empty.
     */
    public List<Content> getOfflineOnNowPrograms(List<Channel> channelList) {
        List<Content> contentList;
        this.env.log(Log.INFO, "REC_ACTION get Channel Programs for OnNow (off-line/No ToU)");
        contentList = new ArrayList<>();
        Iterator<Channel> it = channelList.iterator();
        while (it.hasNext()) {
            Channel channel = it.next();
            if (!channel.type.equals("TYPE_OnNow")) {
                contentList.add(createOfflineContent(channel));
            }
        }

        return contentList;
    }

    /**
     * Returns null when tifId is exactly the empty string. Otherwise returns a content marked
     * isOffline that carries the channel's number, tifId, service id and display name, an empty
     * description and a bundled no-service image URI.
     */
    public Content createOfflineContent(Channel channel) {
        Content content = new Content();
        if ("".equals(channel.tifId)) {
            return null;
        }
        content.lcn = channel.lcn;
        content.tifId = channel.tifId;
        content.serviceId = channel.identifier;
        content.title = channel.displayName;
        content.displayName = channel.displayName;
        content.channelName = channel.displayName;
        content.channelNumber = channel.lcn;
        content.description = "";
        content.imageUrl = "android.resource://uk.co.ixnera.onnow/drawable/no_service_image";
        content.isOffline = true;
        return content;
    }

    /**
     * When fromDatabase is set, reads the stored channels for this crid. If that is skipped or
     * finds nothing, loads channels from the TIF bridge with bounds 1 and 24 and adds service
     * information to each. It then deletes the stored channels with a null selection and inserts
     * the new list. An insert error stops the remaining inserts, but the list is still returned.
     * The OnNow placeholder is always appended last.
     */
    public List<Channel> getOnNowChannels(boolean fromDatabase, String channelCrid) {
        List<Channel> newChannels = new ArrayList<>();
        GuideDatabase guideDatabase = new GuideDatabase(this.env);
        if (fromDatabase) {
            newChannels = guideDatabase.getChannels(String.format("%s=%s", "CHANNEL_CRID", DatabaseUtils.sqlEscapeString(String.valueOf(channelCrid))));
        }
        if (newChannels.isEmpty()) {
            newChannels = new ArrayList<>();
            try {
                this.env.log(Log.INFO, "REC_ACTION get OnNow app's channels from MDS(not include OnNow channel)");
                newChannels = new ChannelContentLoader(this.env).getTifBridgeChannels(1, 24);
                if (newChannels == null || newChannels.size() < 1) {
                    this.env.log(Log.ERROR, "TIF Bridge does not returns any channel");
                    newChannels = new ArrayList<>();
                } else {
                    this.env.log(Log.INFO, String.format("OnNow channel count: %s", newChannels.size()));
                    ChannelContentLoader environment = new ChannelContentLoader(this.env);
                    ApiUrlBuilder urlBuilder = new ApiUrlBuilder(this.env);
                    Iterator<Channel> it = newChannels.iterator();
                    while (it.hasNext()) {
                        Channel channel = it.next();
                        try {
                            Channel serviceInfomationDataItem = null;
                            String sid = channel.identifier;
                            // One Service_Informations pull per channel, keyed by the channel
                            // identifier, so the work grows with the channel count.
                            ApiResponse serviceInfomation = urlBuilder.fetchPull(sid, "Service_Informations", "", "", false);
                            String body;
                            if (serviceInfomation == null || TextUtils.isEmpty(serviceInfomation.body)) {
                                this.env.log(Log.INFO, String.format("Unexpected empty respond form MDS, Title:%s, SID:%s", channel.title, sid));
                            } else {
                                body = serviceInfomation.body;
                                try {
                                    EpgConverter epgConvertor = new EpgConverter(environment.env);
                                    serviceInfomationDataItem = new TvaParser(environment.env).parseServiceInformation(epgConvertor.parseXml(body));
                                } catch (Exception e) {
                                    // a channel whose service information cannot be parsed keeps its TIF data
                                }

                                // Names, logos and the application crid are replaced only when
                                // parsing succeeds. Channels without service information keep
                                // their TIF bridge values, including their crid.
                                if (serviceInfomationDataItem != null) {
                                    channel.displayName = serviceInfomationDataItem.displayName;
                                    channel.title = serviceInfomationDataItem.title;
                                    channel.logoUrl = serviceInfomationDataItem.logoUrl;
                                    channel.bannerLogoUrl = serviceInfomationDataItem.bannerLogoUrl;
                                    channel.crid = channelCrid;
                                }
                            }
                        } catch (Exception ex) {
                            this.env.logThrowable(Log.ERROR, "Error!, get OnNowChannel List - skip from one channel enhanced data ejection exception", ex);

                        }
                    }
                }
            } catch (Exception e) {
                this.env.logThrowable(Log.ERROR, "Error!, get OnNowChannel List - return empty list", e);
            }
            guideDatabase.deleteChannels(null);
            try {
                EpgConverter epgConvertor = new EpgConverter(guideDatabase.logger);
                for (Channel channel2 : newChannels) {
                    guideDatabase.insertChannel(epgConvertor.channelToValues(channel2));
                }
            } catch (Exception e) {
                guideDatabase.logger.logThrowable(Log.ERROR, "done! , Error Database content insert error", e);
            }
        }
        // The placeholder is appended after the database write, so it is never stored. Its
        // TYPE_OnNow type makes every content method skip it.
        Channel tempChannel = new Channel();
        tempChannel.type = "TYPE_OnNow";
        tempChannel.displayName = "On Now";
        tempChannel.title = "On Now";
        tempChannel.numericId = 1;
        tempChannel.identifier = channelCrid;
        tempChannel.crid = channelCrid;
        tempChannel.lcn = "";
        tempChannel.tifId = "";
        tempChannel.logoName = "channel_logo";
        newChannels.add(tempChannel);
        this.env.log(Log.INFO, "REC_ACTION " + newChannels.size() + " channel(s) successfully has been added!");
        return newChannels;

    }

    /**
     * A content is expired when start plus duration is at or before now. At the exact end time,
     * getCurrentContent already excludes the content and this method includes it, so the two
     * checks never overlap. A parse failure returns false, so removeExpiredContent never deletes
     * rows it cannot parse.
     */
    public boolean isContentExpired(Content content) {
        try {
            String startTime = content.startTime;
            String durationTime = content.duration;
            long l = System.currentTimeMillis();
            EpgConverter epgConvertor = new EpgConverter(this.env);

            int duration = epgConvertor.parseDuration(durationTime);
            long startTimeLong = epgConvertor.parseTime(startTime);

            return startTimeLong + duration <= l;
        } catch (Exception e) {
            this.env.logThrowable(Log.ERROR, "getCurrentContent error", e);
            return false;
        }

    }

    /**
     * Queries every row of the TIF bridge provider, converts the cursor to channels and filters
     * them with from and to. It returns null if the query throws, the cursor is null, or
     * conversion fails. The finally block closes the cursor on every path.
     */
    public List<Channel> getTifBridgeChannels(int from, int to) {
        Cursor cursor = null;
        try {
            this.env.log(Log.INFO, "restoreChannelDataFromTIFBridge");
            List<Channel> channelList = new ArrayList<>();
            try {
                // If the query throws, this returns before cursor is assigned, so the finally
                // block sees null and closes nothing.
                cursor = this.env.appContext.getContentResolver().query(TifBridgeContract.CONTENT_URI, TifBridgeContract.PROJECTION, null, null, null);
            } catch (Exception e) {
                this.env.logThrowable(Log.ERROR, "Load TIF Data Cursor(Read From TIF Bridge) ", e);
                return null;
            }
            List<Channel> tifBridgeChannels;
            if (cursor != null) {
                this.env.log(Log.INFO, String.format("TIF Bridge returned cursor count:%s", cursor.getCount()));
                tifBridgeChannels = new EpgConverter(this.env).cursorToTifChannels(cursor);
                channelList = new ChannelFilter(this.env).filter(tifBridgeChannels, from, to);
            } else {
                this.env.log(Log.ERROR, "TIF Data cursor is null");
                return null;
            }
            return channelList;
        } catch (Exception e1) {
            this.env.logThrowable(Log.ERROR, "Load TIF Data Cursor(All exception) Error message, ", e1);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the auth config provider row by row and stores hbbtv_version in label, so the last
     * row's value wins. A null cursor or no rows gives an empty TrackSelection. The cursor is
     * closed even if reading a row throws.
     */
    public TrackSelection getHbbtvSettings() {
        TrackSelection response = new TrackSelection();
        ContentResolver contentResolver = this.env.appContext.getContentResolver();
        Cursor cursor = contentResolver.query(AuthConfigContract.contentUri, AuthConfigContract.projection, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    cursor.getString(cursor.getColumnIndex("auth_url"));
                    cursor.getString(cursor.getColumnIndex("user_agent"));
                    response.label = cursor.getString(cursor.getColumnIndex("hbbtv_version"));
                }
            } finally {
                cursor.close();
            }
        }
        return response;
    }


    /**
     * Converts the XML body and parses it into contents for the channel. A failure gives null
     * rather than an empty list, and getCurrentContentForChannel handles null the same way as no
     * contents.
     */
    public List<Content> parseContentList(String str, Channel channel) {
        List contentList = null;
        try {
            EpgConverter epgConvertor = new EpgConverter(this.env);
            TvaParser tvaParser = new TvaParser(this.env);
            this.env.log(Log.DEBUG, "Starting the method");
            contentList = tvaParser.parseContents(epgConvertor.parseXml(str), channel);
            this.env.log(Log.DEBUG, "done!");
            return contentList;
        } catch (Exception e) {
            this.env.log(Log.DEBUG, String.format("done! , Error, message:%s", e.getMessage()));
            return null;
        }
    }

    /**
     * Pulls FVP_Recommendation_List as a recommendation request with null extra parameters.
     * onlyMainChannel is passed on as mainOnly, so it cuts the result down to the first channel
     * with category index "1".
     */
    public List<Channel> getFvxChannels(String crid, boolean onlyMainChannel) {
        this.env.log(Log.INFO, "REC_ACTION get FVX Channels onlyMainChannel: " + onlyMainChannel);
        List<Channel> channelList = getChannelsFromCategory(new ApiUrlBuilder(this.env).fetchPull("", "FVP_Recommendation_List", null, null, true), crid, onlyMainChannel);
        this.env.log(Log.INFO, "REC_ACTION " + channelList.size() + " channel(s) successfully has been added!");
        return channelList;
    }

    /**
     * When offline, returns placeholder contents only. When online, isOnlineNowNextContent picks
     * the database path, which can pull again per channel, instead of direct pulls.
     * isOnlineNowNextContentsDuration becomes nowNextEnabled only on the direct path.
     */
    public List<Content> getOnNowContents(List<Channel> channelList, boolean isOnline, boolean isOnlineNowNextContent, boolean isOnlineNowNextContentsDuration) {

        List contentList = null;
        if (isOnline) {

            contentList = isOnlineNowNextContent ? getOnNowProgramsFromDatabase(channelList) : getOnNowProgramsFromMds(channelList, isOnlineNowNextContentsDuration);

            AppLogger env = this.env;
            env.log(Log.INFO, String.format(isOnlineNowNextContent ? "Number of contents for OnNow from DB:%s" : "Number of contents for OnNow from MDS:%s", contentList.size()));

        } else {
            contentList = getOfflineOnNowPrograms(channelList);
        }
        return contentList;
    }
}
