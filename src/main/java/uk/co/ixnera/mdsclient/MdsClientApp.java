/*
 * Creates a logger and a NetworkEventReceiver when the process starts, then registers that
 * receiver at runtime for screen-on and connectivity broadcasts. The receiverRegistered flag
 * records the registration, so onTerminate unregisters the receiver only if it was registered.
 */
package uk.co.ixnera.mdsclient;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import app.channel2.AppLogger;

import app.network.receiver.NetworkEventReceiver;

public class MdsClientApp extends Application {

    public AppLogger logger;
    public NetworkEventReceiver screenReceiver;
    public boolean receiverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();

        logger = new AppLogger(getApplicationContext());
        screenReceiver = new NetworkEventReceiver();

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // The flag is set right after registering so that onTerminate pairs exactly one
            // unregister call with this registration.
            registerReceiver(screenReceiver, filter);
            receiverRegistered = true;

        } else {
            logger.log(Log.DEBUG, "Register");
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        if (receiverRegistered) {
            unregisterReceiver(screenReceiver);
            receiverRegistered = false;
        }
    }
}
