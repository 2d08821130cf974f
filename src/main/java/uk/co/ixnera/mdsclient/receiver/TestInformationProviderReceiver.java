/*
 * Accepts pull-data broadcasts, building a fresh logger and set of helpers on every receive. It
 * then hands the receiver itself, the requested mode and DEFAULT_MODE to a ReceiverTask on a new
 * thread, so the task runs off the broadcast thread. Only the PULL_DATA action with a non-empty
 * MODE extra starts a task; every other intent returns after the helpers are built.
 */
package uk.co.ixnera.mdsclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.channel.ChannelContentLoader;

import app.channel.GuideDatabase;

import app.channel2.AppLogger;

import app.epg.EpgConverter;

import app.network.receiver.ReceiverTask;

import app.recommendation.InstalledPackageScanner;
import app.recommendation.RefreshPreferences;

/**
 * This class is responsible for receiving pull data requests and handling them
 * on a background thread
 */
public class TestInformationProviderReceiver extends BroadcastReceiver {

    /**
     * Passed unchanged as the third argument of every ReceiverTask started here.
     */
    public static final int DEFAULT_MODE = 0;

    public Context context;
    public AppLogger logger;
    public GuideDatabase pullDataFetcher;
    public ChannelContentLoader dataHandler;
    public InstalledPackageScanner featureStore;
    public RefreshPreferences settings;
    public EpgConverter eventHelper;



    /**
     * Reads the requested mode from a pull data broadcast and handles it on a background thread
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        logger = new AppLogger(context);
        logger.log(Log.INFO, "TestInformationProviderReceiver");

        pullDataFetcher = new GuideDatabase(logger);
        dataHandler = new ChannelContentLoader(logger);
        settings = new RefreshPreferences(logger);
        eventHelper = new EpgConverter(logger);
        this.context = context;
        featureStore = new InstalledPackageScanner(logger);

        if (intent == null) {
            return;
        }

        String mode = null;
        String action = intent.getAction();
        if (action != null && action.equals("uk.co.ixnera.action.PULL_DATA")) {
            mode = intent.getStringExtra("MODE");
            // An empty MODE is treated like a missing one, so PULL_DATA with MODE set to an empty
            // string starts no thread.
            if (mode == null || mode.equals("")) {
                mode = null;
            }
        }

        if (mode == null) {
            return;
        }

        // All fields are assigned before this point, so a task that reads them from the receiver
        // it is given finds them set.
        new Thread(new ReceiverTask(this, mode, DEFAULT_MODE)).start();
    }

}
