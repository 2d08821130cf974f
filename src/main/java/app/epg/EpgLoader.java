package app.epg;

import android.util.Log;

import app.channel.GuideDatabase;
import app.channel2.AppLogger;

/**
 * Opens the guide database, creating its tables when they are missing.
 */
public class EpgLoader {
    public final AppLogger logger;

    public EpgLoader(AppLogger logger) {
        this.logger = logger;
    }

    public void load() {
        new GuideDatabase(logger);
        // Opening the database writable makes the helper create any missing tables, and it is
        // closed straight away.
        GuideDatabase.helper.getWritableDatabase().close();
        logger.log(Log.INFO, "Guide database loaded");
    }
}
