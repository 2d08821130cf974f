package app.recommendation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.ArraySet;
import android.util.Log;

import app.channel2.AppLogger;
import app.config.RefreshDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

/**
 * Class to manage shared preferences (used mostly for refreshing recommendation cards).
 */
public class RefreshPreferences {
    public final AppLogger appContext;
    public final SharedPreferences preferences;

    public RefreshPreferences(AppLogger context) {
        appContext = context;
        preferences = appContext.appContext.getSharedPreferences("sharedPreferencesFileName", Context.MODE_PRIVATE);
    }

    /**
     * Stored as a string set, so a duplicate timestamp collapses into one entry. Only one entry is
     * dropped per call, so a set can hold up to 101 entries after an add.
     */
    public final void addRefreshTimestamp(String timestampKey, long timestamp) {
        // keep the refresh time-stamps of the key, dropping the oldest one above 100
        ArrayList<String> timestampArray = new ArrayList<>(preferences.getStringSet(timestampKey, new ArraySet<>()));
        // Entries that are not numeric make parseLong throw.
        if (timestampArray.size() > 100) {
            // remove the oldest of the saved timestamp data
            timestampArray.remove(String.valueOf(
                    Collections.min(
                            timestampArray.stream().map(Long::parseLong).collect(Collectors.toList())
                    )));
        }

        timestampArray.add(String.valueOf(timestamp));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(timestampKey, new HashSet<>(timestampArray));
        editor.apply();
    }

    /**
     * Clears all preferences, marks the system ready event as received
     * and restores the default refresh periods.
     */
    public void resetPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        // The clear is applied before the flags are written. Each later editor starts from the
        // cleared state.
        editor.clear();
        editor.apply();

        // after clear save the system ready first_time_information status
        editor = preferences.edit();
        editor.putBoolean("isSystemReadyReceived", true);
        editor.putLong("SYSTEM_READY_RECEIVE_TIME", System.currentTimeMillis());
        editor.apply();

        // Restores one default period per crid from RefreshDefaults, using the same key prefix
        // that refreshChannelsForPackage reads.
        for (String crid : RefreshDefaults.EPG_DEFAULT_REFRESH_DURATION.keySet()) {
            long duration = RefreshDefaults.EPG_DEFAULT_REFRESH_DURATION.get(crid);
            editor = preferences.edit();
            editor.putLong("defaultRefreshPeriod_" + crid, duration);
            editor.apply();
        }
    }

    /**
     * Zero makes the next elapsed-time check pass, so the next call refreshes.
     */
    public void resetLastRefreshTime(String crid) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastTimeRefreshedChannel_" + crid, 0L);
        editor.apply();
    }

    public boolean isReadyToWork() {
        return preferences.getBoolean("isSystemReadyReceived", false);
    }

    /**
     * Stores the installed version; when it changed, the default refresh periods are written
     * again, since otherwise only SYSTEM_READY writes them.
     */
    public void fixVersionUpgradeIssue() {
        long versionCode;
        try {
            versionCode = appContext.appContext.getPackageManager()
                    .getPackageInfo(appContext.appContext.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            appContext.logThrowable(Log.ERROR, "own package not found", e);
            return;
        }
        if (preferences.getLong("APP_VERSION_CODE", -1L) == versionCode) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("APP_VERSION_CODE", versionCode);
        for (String packageName : RefreshDefaults.EPG_DEFAULT_REFRESH_DURATION.keySet()) {
            editor.putLong("defaultRefreshPeriod_" + packageName, RefreshDefaults.EPG_DEFAULT_REFRESH_DURATION.get(packageName));
        }
        editor.apply();
    }

    /**
     * Zeroes the last refresh time of the package, or of every package when none is named.
     */
    public void resetAllWrapperPreferences(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            resetAllRecommendationPreferences();
        } else {
            resetLastRefreshTime(packageName);
        }
    }

    public void resetAllRecommendationPreferences() {
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("lastTimeRefreshedChannel_")) {
                resetLastRefreshTime(key.substring("lastTimeRefreshedChannel_".length()));
            }
        }
    }
}
