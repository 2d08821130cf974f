/*
 * Runs one piece of background work chosen by type, and the meaning of first and second depends on
 * that type. Type 0 treats them as a TestInformationProviderReceiver and a command string, and
 * performs a debug command: logging EPG channel contents, deleting stored metadata, reporting
 * refresh times and alarm or job timestamps kept in the receiver's preferences, or scheduling and
 * checking alarms. Any other type treats them as a BaseForegroundService and the Intent it
 * received, runs its doWork and then stops the service.
 */
package app.network.receiver;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.channel.ChannelContentLoader;
import app.channel2.Channel;
import app.channel2.Content;
import app.epg.EpgConverter;
import app.service.BaseForegroundService;
import app.service.NextEventScheduler;

import uk.co.ixnera.mdsclient.receiver.AlarmReceiver;
import uk.co.ixnera.mdsclient.receiver.TestInformationProviderReceiver;

public final class ReceiverTask implements Runnable {
    public final int type;
    /**
     * Untyped payloads are cast in run according to type; a mismatched pairing fails with
     * ClassCastException.
     */
    public final Object first;
    public final Object second;

    public ReceiverTask(Object first, Object second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                TestInformationProviderReceiver receiver = (TestInformationProviderReceiver) first;
                // Commands are compared exactly and case-sensitively; an unknown command does
                // nothing, and a null one throws on the first equals.
                String cmd = (String) second;
                // print current, next and last content of each live on-now channel
                if (cmd.equals("ALL_EPG")) {

                    // Builds a selection of the form CHANNEL_CRID="value" with a fixed CRID, so
                    // only channels under that CRID are listed.
                    String where = String.format("%s=\"%s\"", "CHANNEL_CRID",
                            "crid://ixnera.co.uk/application/onnow/app");
                    receiver.logger.log(Log.INFO, where);

                    for (Channel channel : receiver.pullDataFetcher.getChannels(where)) {
                        // Only live channels are reported; on-now channels reach the empty branch
                        // and other types are skipped.
                        if ("TYPE_LIVE".equals(channel.type)) {

                            // Contents must match both the channel's CRID and its identifier as
                            // service id.
                            String selection = String.format("%s=\"%s\" AND %s=\"%s\"",
                                    "CONTENT_CHANNEL_CRID", channel.crid, "CONTENT_SID", channel.identifier);
                            List<Content> contents = receiver.pullDataFetcher.getContents(selection);
                            receiver.logger.log(Log.INFO, String.format("TestInformationProviderReceiver LCN %s - %s",
                                    channel.lcn, channel.displayName));

                            // When no current content is found the error is logged and nextContent
                            // stays null, so no row is marked Next.
                            Content current = receiver.dataHandler.getCurrentContent(contents);
                            Content nextContent = null;
                            if (current != null) {
                                // the next content starts where the current one ends
                                ChannelContentLoader dataHandler = receiver.dataHandler;
                                try {
                                    for (Content candidate : contents) {
                                        // The next content is the first candidate whose start
                                        // equals the current end exactly. E.g. a current content
                                        // starting 10:00 with a 30-minute duration ends 10:30, so
                                        // a candidate starting at 10:30 is Next while one at 10:31
                                        // is not. The end is recomputed for each candidate with a
                                        // new converter; a parse failure stops the search and
                                        // leaves nextContent null.
                                        EpgConverter converter = new EpgConverter(dataHandler.env);
                                        long currentEnd = converter.parseTime(current.startTime)
                                                + converter.parseDuration(current.duration);
                                        if (converter.parseTime(candidate.startTime) == currentEnd) {
                                            nextContent = candidate;
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    dataHandler.env.logThrowable(Log.ERROR, "findNextContent error", e);
                                }
                            } else {
                                receiver.logger.log(Log.ERROR, "Current content has not found!");
                            }

                            Content lastContent = receiver.dataHandler.findLatestContent(contents);

                            for (Content content : contents) {
                                String description;
                                // Expired outranks Current and Next; unexpired rows are labelled
                                // by equality with current or nextContent, and the rest as Future.
                                // The LAST tag is appended afterwards, whatever the label.
                                if (receiver.dataHandler.isContentExpired(content)) {
                                    description = "Expired";
                                } else {
                                    if (content.equals(current)) {
                                        description = "=> Current <=";
                                    } else if (content.equals(nextContent)) {
                                        description = "==> Next <==";
                                    } else {
                                        description = ". Future .";
                                    }
                                }

                                if (content.equals(lastContent)) {
                                    description += " ** LAST CONTENT **";
                                }

                                String title = content.title;
                                // Titles over 37 characters are cut to 34 plus an ellipsis, e.g. a
                                // 50-character title becomes 37, keeping it inside the 40-wide
                                // column.
                                if (title.length() > 37) {
                                    title = title.substring(0, 34) + "...";
                                }

                                receiver.logger.log(Log.INFO, String.format("TEST %-40s - %s - %-10s (%s)",
                                        title, content.startTime, content.duration, description));
                            }
                            receiver.logger.log(Log.INFO, "TestInformationProviderReceiver ");
                        } else if ("TYPE_OnNow".equals(channel.type)) {

                        }
                    }
                } else if (cmd.equals("DELETE_EPG")) {

                    // delete all metadata from MDS database
                    receiver.pullDataFetcher.deleteChannels(null);
                    receiver.pullDataFetcher.deleteContents(null);
                    receiver.logger.log(Log.INFO, "All data has been deleted");

                } else if (cmd.equals("REC_LAST_UPDATE")) {

                    // print out the time when EACH recommendation app last refreshed its metadata
                    long now = System.currentTimeMillis();
                    List<String> recApps = receiver.featureStore.findPackagesWithFeature("freeview.features.recommendations");
                    // An empty list logs a notice and the loop below does nothing.
                    if(recApps.isEmpty()){
                        receiver.logger.log(Log.INFO, "No app with recommendation");
                    }
                    for (String app : recApps) {
                        // The stored period in milliseconds is cast to int before dividing by
                        // 3,600,000; the default 86,400,000 gives 24 hours.
                        int periodHours = (int) receiver.settings.preferences.getLong("defaultRefreshPeriod_" + app, 86400000L) / 3600_000;
                        // A missing entry reads as 0, so the elapsed time then counts from the
                        // epoch.
                        long lastRefreshDate = receiver.settings.preferences.getLong("lastTimeRefreshedChannel_" + app, 0L);
                        String dateStr = receiver.eventHelper.formatTime(lastRefreshDate);

                        // elapsed time since the last refresh as h:mm:ss
                        long seconds = (now - lastRefreshDate) / 1000L;
                        // E.g. 3,725 seconds gives 62 minutes and 1 hour, then remainders of 5 s
                        // and 2 min, padded to "1:02:05"; hours are never padded.
                        long minutes = seconds / 60L;
                        long hours = minutes / 60L;
                        String secondsStr = String.valueOf(seconds - minutes * 60L);
                        String minutesStr = String.valueOf(minutes - 60L * hours);
                        String hoursStr = String.valueOf(hours);
                        if (secondsStr.length() == 1) {
                            secondsStr = "0" + secondsStr;
                        }
                        if (minutesStr.length() == 1) {
                            minutesStr = "0" + minutesStr;
                        }
                        String elapsedTime = String.format("%s:%s:%s", hoursStr, minutesStr, secondsStr);

                        receiver.logger.log(Log.INFO, String.format("%-30s %s %s (%s) (period: %s hour(s) ",
                                app, lastRefreshDate, dateStr, elapsedTime, periodHours));
                    }

                } else if (cmd.equals("NEXT_ALARM")) {

                    // print out the next 'alarm' time, to keep track runtime events
                    long nextEvent = receiver.settings.preferences.getLong("NEXT_EVENT", 0L);
                    // 0 is logged when no next event is stored.
                    receiver.logger.log(Log.INFO,
                            "Next Alarm event from shred preference time is : "
                                    + nextEvent + " , " + receiver.eventHelper.formatTime(nextEvent));

                } else if (cmd.equals("PAST_ALARM")) {

                    // Entries are millisecond timestamps stored as strings, so Long.parseLong
                    // throws on any non-numeric entry; they print in the set's iteration order,
                    // not by time.
                    Set<String> pastTime = receiver.settings.preferences.getStringSet("NEXT_EVENT_SET", new HashSet<>());
                    if(pastTime.isEmpty()){
                        receiver.logger.log(Log.INFO,"No past alarm");
                    }

                    for (String time : pastTime) {
                        long nextEventFromSharedPref = Long.parseLong(time);
                        receiver.logger.log(Log.INFO,
                                "Past Alarm events from shred preference time is : "
                                        + nextEventFromSharedPref + " , "
                                        + receiver.eventHelper.formatTime(nextEventFromSharedPref));
                    }

                } else if(cmd.equals("ERROR_ALARM")) {

                    // Read and printed like the past-alarm set, from its own key and with the same
                    // message wording.
                    Set<String> errorTime = receiver.settings.preferences.getStringSet("NEXT_EVENT_SET_ERROR", new HashSet<>());
                    if(errorTime.isEmpty()){
                        receiver.logger.log(Log.INFO,"No error in setting alarm");
                    }

                    for (String time : errorTime) {
                        long nextEventFromSharedPref = Long.parseLong(time);
                        receiver.logger.log(Log.INFO,
                                "Past Alarm event from shred preference time is : "
                                        + nextEventFromSharedPref + " , "
                                        + receiver.eventHelper.formatTime(nextEventFromSharedPref));
                    }



                } else if (cmd.equals("SET_ALARM")) {

                    // Builds a scheduler from the receiver's logger and schedules the next event
                    // right away.
                    new NextEventScheduler(receiver.logger)
                            .scheduleNextEvent();

                } else if (cmd.equals("WRAPPER_SCHEDULER")) {

                    // The wrapper and on-now job sets follow the same read, empty-notice and print
                    // pattern as the alarm sets.
                    Set<String> wrapperJobTime = receiver.settings.preferences.getStringSet("WRAPPER_JOB_SCHEDULER_SET", new HashSet<>());
                    if(wrapperJobTime.isEmpty()){
                        receiver.logger.log(Log.INFO,"No job scheduler for wrappers (include onnow) has been started yet!");
                    }
                    for (String time : wrapperJobTime) {
                        long tmpEvent = Long.parseLong(time);
                        receiver.logger.log(Log.INFO,
                                "Wrapper events from shred preference time is : "
                                        + tmpEvent + " , " + receiver.eventHelper.formatTime(tmpEvent));
                    }

                } else if (cmd.equals("ON_NOW_SCHEDULER")) {

                    Set<String> onNowJobTime = receiver.settings.preferences.getStringSet("ONNOW_JOB_SCHEDULER_SET", new HashSet<>());
                    if(onNowJobTime.isEmpty()){
                        receiver.logger.log(Log.INFO,"No job scheduler for fetching metadata from MDS has been started yet!");
                    }
                    for (String time : onNowJobTime) {
                        long tmpEvent = Long.parseLong(time);
                        receiver.logger.log(Log.INFO,
                                "OnNow events from shred preference time is : "
                                        + tmpEvent + " , " + receiver.eventHelper.formatTime(tmpEvent));
                    }

                } else if (cmd.equals("DELETE_EXPIRED_CONTENTS")) {

                    // A new loader built on the receiver's logger performs the expired-content
                    // removal.
                    new ChannelContentLoader(receiver.logger).removeExpiredContent();

                } else if (cmd.equals("ALARM_PENDING_INTENT")) {

                    // check if schedule alarm is active or not
                    Intent alarmIntent = new Intent(receiver.context, AlarmReceiver.class);
                    // FLAG_NO_CREATE makes getBroadcast return null instead of creating a
                    // PendingIntent when none matches request code 1 and an equal AlarmReceiver
                    // intent. The check therefore reports only whether such a PendingIntent
                    // exists, not the time it is set for.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            receiver.context, 1, alarmIntent, PendingIntent.FLAG_NO_CREATE);
                    boolean isActive = pendingIntent != null;
                    String status = isActive ? "Alarm is already active" : "Alarm is not active";
                    receiver.logger.log(Log.INFO, status);


                }
                // Every command, handled or not, ends the task here.
                return;
            }

            default: {
                BaseForegroundService service = (BaseForegroundService) first;
                Intent intent = (Intent) second;
                try {
                    // doWork runs on this thread; catching Throwable logs any failure with the
                    // service's tag so that stopSelf still runs, stopping the service after each
                    // piece of work, whether it failed or not.
                    service.doWork(intent);
                } catch (Throwable e) {
                    service.logger.logThrowable(Log.ERROR, service.tag + " error when doing work", e);
                }
                service.stopSelf();
                return;
            }
        }
    }
}
