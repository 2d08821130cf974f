/*
 * Queries the auth config provider and keeps user_agent from the last row. A null cursor, no rows
 * or an exception leaves it null, which is returned as "".
 */
package app.epg;

import android.database.Cursor;
import android.util.Log;

import app.channel2.AppLogger;
import app.config.AuthConfigContract;

/**
 * The User-Agent of the auth config provider; empty, never null, when it has none.
 */
public class UserAgentBuilder {
    public final AppLogger logger;

    public UserAgentBuilder(AppLogger logger) {
        this.logger = logger;
    }

    public String build() {
        String userAgent = null;
        try (Cursor cursor = logger.appContext.getContentResolver().query(AuthConfigContract.contentUri, AuthConfigContract.projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // A missing column gives index -1; the exception getString then throws is caught
                // and logged below, keeping any value read from an earlier row.
                userAgent = cursor.getString(cursor.getColumnIndex("user_agent"));
            }
        } catch (Exception e) {
            logger.logThrowable(Log.ERROR, "user agent not loaded", e);
        }
        return userAgent == null ? "" : userAgent;
    }
}
