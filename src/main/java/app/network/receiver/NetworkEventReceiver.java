/*
 * Receives broadcasts, stores a fresh logger and the action in instance fields, and hands itself
 * to a BroadcastWorker on a new thread.
 */
package app.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.channel2.AppLogger;

public class NetworkEventReceiver extends BroadcastReceiver {

    /*
    * This flag, indicates sign of Network is currently available OR NOT.
     * */
    public static boolean networkAvailable = false;

    public AppLogger logger;


    public String action;

    @Override
    public void onReceive(Context context, Intent intent) {
        logger = new AppLogger(context);
        logger.log(Log.DEBUG, "InAppRegisteredReceiver!");

        action = intent.getAction();
        // Sticky broadcasts replayed at registration, and intents without an action, start no
        // worker.
        if (!isInitialStickyBroadcast()) {
            if (action != null) {
                new Thread(new BroadcastWorker(this)).start();
            }
        }

    }

}
