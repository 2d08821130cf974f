/*
 * Runs off the main thread to turn a broadcast caught by NetworkEventReceiver into a start of
 * HomePageService as a foreground service. It reads the receiver's action and logger fields, so
 * both must be assigned before the worker starts. A screen-on broadcast always starts the service.
 * A connectivity broadcast starts it only when the network goes from unavailable to available,
 * tracked through the receiver's static networkAvailable flag. Any other action does nothing.
 */
package app.network.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import app.channel2.AppLogger;
import uk.co.ixnera.mdsclient.services.HomePageService;

public final class BroadcastWorker implements Runnable {

    public final NetworkEventReceiver receiver;

    public BroadcastWorker(NetworkEventReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {

        Context context = receiver.logger.appContext;
        Intent backgroundIntent = new Intent(context, HomePageService.class);
        // Screen-on needs no checks: the intent is tagged with the screen-on action and falls
        // through to the service start at the end.
        if (Intent.ACTION_SCREEN_ON.equals(receiver.action)) {
            receiver.logger.log(Log.INFO, "Display On!");
            backgroundIntent.setAction(Intent.ACTION_SCREEN_ON);

        } else {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(receiver.action)) {

                AppLogger logger = receiver.logger;
                Context mContext = receiver.logger.appContext;

                // available when the active network uses cellular, wifi or ethernet
                boolean isNetworkAvailable = false;
                if (mContext != null) {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        // From Android Q the active network's capabilities decide availability;
                        // null capabilities, as when there is no active network, count as
                        // unavailable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            NetworkCapabilities capabilities = connectivityManager
                                    .getNetworkCapabilities(connectivityManager.getActiveNetwork());
                            isNetworkAvailable = capabilities != null
                                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                        } else {
                            // Older releases use the active connection state instead; any
                            // exception is logged and leaves availability false.
                            try {
                                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                                isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                            } catch (Exception e) {
                                logger.log(Log.WARN, "get activeNetworkInfo: " + e.getMessage());
                            }
                        }
                    }
                } else {
                    logger.log(Log.WARN, "Context is null");
                }
                if (!isNetworkAvailable) {
                    logger.log(Log.INFO, "FvpNetworkAvailability Network is available : FALSE ");
                }

                // XOR is true only when the stored and new states differ. E.g. stored false and
                // now true is a change and starts the service; stored true and now false updates
                // the flag but returns; equal states return without starting anything.
                boolean networkStatusChange = NetworkEventReceiver.networkAvailable ^ isNetworkAvailable;
                NetworkEventReceiver.networkAvailable = isNetworkAvailable;

                if (networkStatusChange && isNetworkAvailable) {
                    logger.log(Log.INFO, "Network Status Change "
                            + "Not Available -> Available, Fetch new metadata for "
                            + "all recommendations!");
                    backgroundIntent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        receiver.logger.appContext.startForegroundService(backgroundIntent);
    }
}
