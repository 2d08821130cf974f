package app.epg;

import android.provider.Settings;
import android.util.Log;

import app.channel2.AppLogger;

/**
 * Programme data may be fetched only once the Terms of Use are accepted.
 */
public class EpgFeatureHelper {
    public final AppLogger logger;

    public EpgFeatureHelper(AppLogger logger) {
        this.logger = logger;
    }

    public boolean isFeatureAvailable() {
        // Only the value 1 counts as accepted. A missing setting defaults to 0, which keeps
        // fetching off.
        boolean accepted = Settings.Global.getInt(logger.appContext.getContentResolver(), "tou_accepted", 0) == 1;
        logger.log(Log.INFO, "Terms of Use accepted: " + accepted);
        return accepted;
    }
}
