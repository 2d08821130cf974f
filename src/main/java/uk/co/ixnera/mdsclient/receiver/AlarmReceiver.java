/*
 * Handles alarm broadcasts by logging the current time and reading the MODE extra. Only the value
 * NEXT_EVENT starts HomePageService as a foreground service, with the
 * REFRESH_ON_NOW_CHANNEL_FROM_DB action and the ON_NOW channel type's package name. Any other mode
 * is logged and dropped.
 */
package uk.co.ixnera.mdsclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.channel2.AppLogger;

import app.epg.EpgConverter;

import app.types.ChannelType;

import uk.co.ixnera.mdsclient.services.HomePageService;

public class AlarmReceiver extends BroadcastReceiver {

    public AppLogger logger;

    @Override
    public void onReceive(Context context, Intent intent) {

        logger = new AppLogger(context);

        long currentTime = System.currentTimeMillis();
        EpgConverter eventHelper = new EpgConverter(logger);
        String formattedEvent = eventHelper.formatTime(currentTime);
        logger.log(Log.INFO, "AlarmReceiver currentEvent: " + currentTime + " , " + formattedEvent);

        String mode = "";
        if (intent != null && intent.hasExtra("MODE")) {
            // mode stays empty when the extra is absent; if the key exists but maps to null, the
            // getString default makes it NONE. Both cases fall through to the unsupported branch.
            mode = intent.getExtras().getString("MODE", "NONE");
        } else {
            logger.log(Log.INFO, "Intent is null or does have any extra");
        }

        if ("NEXT_EVENT".equals(mode)) {
            Intent startServiceIntent = new Intent(context, HomePageService.class);
            startServiceIntent.setAction("REFRESH_ON_NOW_CHANNEL_FROM_DB");
            startServiceIntent.putExtra("PackageName", ChannelType.ON_NOW.getPackageName());
            context.startForegroundService(startServiceIntent);
        } else {
            logger.log(Log.INFO, "AlarmReceiver Unsupported event, <" + mode + ">");
        }
    }

}
