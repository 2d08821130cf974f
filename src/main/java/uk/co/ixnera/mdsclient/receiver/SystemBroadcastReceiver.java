package uk.co.ixnera.mdsclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.util.Log;

import app.channel2.AppLogger;

import uk.co.ixnera.mdsclient.services.HomePageService;

/**
 * This class is responsible for receiving, filtering and starting the HomePage service
 * to process the request
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {

    public AppLogger logger;
    final static String FREEVIEW_CHSCAN_ACTION = "uk.co.ixnera.action.CHSCAN";

    /**
     * Receives, filters and starts the HomePage service on reception of specific broadcast
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        logger = new AppLogger(context);
        // A null intent carries no action to forward, so nothing is started.
        if (intent == null) {
            logger.log(Log.INFO, "SystemBroadcastReceiver intent is null");
            return;
        }

        String action = intent.getAction();
        String packageName = intent.getStringExtra("PackageName");

        // Action types supported in this receiver
        boolean supportedActions = "uk.co.ixnera.mdsclient.action.SYSTEM_READY".equals(action) ||
                "uk.co.ixnera.action.CHSCAN".equals(action) ||
                "uk.co.ixnera.action.INITIALIZE_WRAPPERS".equals(action) ||
                Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                TvContract.ACTION_INITIALIZE_PROGRAMS.equals(action);

        // Any action outside this list is logged and dropped before a service is started.
        if (!supportedActions) {
            logger.log(Log.ERROR, "Unsupported action: " + action);
            return;
        }

        logger.log(Log.INFO, "Supported action: " + action);
        // The CHSCAN timestamp is logged as a check point so scan arrival can be measured.
        if (FREEVIEW_CHSCAN_ACTION.equals(action)) {
            logger.log(Log.INFO, "FVP_CHECK_POINT: CHSCAN Broadcast has been received at " + System.currentTimeMillis());
        }
        Intent startServiceIntent = new Intent(context, HomePageService.class);
        // The action and package name are forwarded unchanged, so HomePageService decides what
        // each action means.
        startServiceIntent.setAction(action);
        startServiceIntent.putExtra("PackageName", packageName);

        context.startForegroundService(startServiceIntent);
    }

}
