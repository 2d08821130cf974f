/*
 * Works out when the next guide item ends and sets an exact alarm for that moment that fires
 * AlarmReceiver in NEXT_EVENT mode. scheduleNextEvent reads every row of Contents_Table and turns
 * start plus duration into an end time with EpgConverter. It keeps the earliest end still in the
 * future, and a missing or too-close result falls back to a two-minute retry. The chosen time is
 * logged, stored under NEXT_EVENT in the RefreshPreferences preferences and recorded as a refresh
 * timestamp.
 */
package app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.channel.GuideDatabase;
import app.channel2.AppLogger;
import app.epg.EpgConverter;
import app.recommendation.RefreshPreferences;
import uk.co.ixnera.mdsclient.receiver.AlarmReceiver;

public class NextEventScheduler {
    public final RefreshPreferences eventRecorder;
    public final AppLogger logger;
    public final EpgConverter timeFormatter;

    public NextEventScheduler(AppLogger logger) {
        this.logger = logger;
        this.timeFormatter = new EpgConverter(logger);
        this.eventRecorder = new RefreshPreferences(logger);
    }

    public void scheduleNextEvent() {
        Context appContext = this.logger.appContext;
        GuideDatabase dbHelper = new GuideDatabase(this.logger);
        // This handle is closed in the finally block below, so each call opens and closes its own
        // database.
        SQLiteDatabase db = GuideDatabase.helper.getReadableDatabase();
        Cursor cursor = null;
        Long nextEvent = null;
        try {
            cursor = db.query("Contents_Table", new String[]{"CONTENT_START_TIME", "CONTENT_DURATION"}, null, null, null, null, null);
            EpgConverter converter = new EpgConverter(dbHelper.logger);
            long epochMs = System.currentTimeMillis();
            Long minContentEnd = null;
            while (cursor.moveToNext()) {
                String start = cursor.getString(0);
                String duration = cursor.getString(1);
                long epochStart = converter.parseTime(start);
                long contentEnd = epochStart + converter.parseDuration(duration);
                // Keep the earliest content end that is not already over
                if (contentEnd < epochMs || minContentEnd != null && minContentEnd <= contentEnd) {
                    continue;
                }
                // With now at 1,000 and ends of 900, 1,500 and 1,200, the 900 end is skipped as
                // past, 1,500 is kept, and then 1,200 replaces it. An equal end never replaces the
                // current minimum.
                minContentEnd = contentEnd;
            }
            nextEvent = minContentEnd;
        } catch (Exception e) {
            dbHelper.logger.logThrowable(Log.ERROR, "getMinContentEndTimeFromDB error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        long epochNow = System.currentTimeMillis();
        // No usable end time found: retry in two minutes
        if (nextEvent == null || nextEvent <= epochNow + 5000) {
            this.eventRecorder.addRefreshTimestamp("NEXT_EVENT_SET_ERROR", epochNow);
            // An end 5 seconds away or less also counts: with now = 1,000,000, an end at 1,004,000
            // is replaced by 1,120,000, and NEXT_EVENT_SET_ERROR is recorded.
            nextEvent = epochNow + 120000;
        }
        this.logger.log(Log.INFO, "nextEvent: " + nextEvent + " , " + this.timeFormatter.formatTime(nextEvent));
        // Request code 1 reuses the same PendingIntent, so each call replaces the previous alarm.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(appContext, 1, new Intent(appContext, AlarmReceiver.class).putExtra("MODE", "NEXT_EVENT"), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC, nextEvent, alarmPendingIntent);
        long nextEventTime = nextEvent;
        SharedPreferences.Editor editor = this.eventRecorder.preferences.edit();
        editor.putLong("NEXT_EVENT", nextEventTime);
        editor.apply();
        this.eventRecorder.addRefreshTimestamp("NEXT_EVENT_SET", nextEventTime);
    }
}
