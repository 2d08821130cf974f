/*
 * Started service that puts itself in the foreground, loads EPG content and, when the start intent
 * carries a request extra, runs TestRequestRunnable with that request on a new thread. The
 * foreground notification comes first, and EpgLoader.load runs synchronously on the calling thread
 * before the request is read. START_STICKY asks the system to restart the service after it is
 * killed. deleteRecursive is a standalone helper for removing a file tree.
 */
package uk.co.ixnera.mdsclient.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import app.channel2.AppLogger;

import app.epg.EpgLoader;

import app.recommendation.RecommendationRefresher;
import app.recommendation.RefreshPreferences;

import app.service.TestRequestRunnable;

import java.io.File;

import uk.co.ixnera.mdsclient.R;

public class TestAppService extends Service {

    public static final int DEFAULT_FLAGS = 0;

    public AppLogger logger;
    public RecommendationRefresher eventHelper;
    public RefreshPreferences settings;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Context context = getApplicationContext();

        String appName = context.getString(R.string.app_name);
        // With DEFAULT_FLAGS at 0 this builds the channel id 001; creating a channel whose id
        // already exists keeps the existing channel instead of adding a second one.
        String channelId = "0" + DEFAULT_FLAGS + "1";

        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, appName, importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(  Context.NOTIFICATION_SERVICE );
        notificationManager.createNotificationChannel(notificationChannel);

        Notification build = new Notification.Builder(context, channelId)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();


        // The foreground id 102 is fixed, so repeated start commands keep updating one
        // notification.
        startForeground(102, build);


        logger = new AppLogger(this);
        eventHelper = new RecommendationRefresher(logger);
        settings = new RefreshPreferences(logger);

        EpgLoader epgContentLoader = new EpgLoader(logger);
        epgContentLoader.load();

        // Under START_STICKY the system may restart the service with a null intent, which
        // carries no request.
        String request = intent == null ? null : intent.getStringExtra("request");
        if (request != null) {
            new Thread(new TestRequestRunnable(this, request)).start();
        }


        return START_STICKY;
    }

    /**
     * Deletes depth-first, removing children before their directory, and returns false at the
     * first failure, so a tree can be left partly deleted. For a directory holding file a and
     * empty subdirectory b, a is deleted, then b, then the directory itself.
     */
    public final boolean deleteRecursive(File fileOrDirectory) {
        //if no input |  null - > fail
        if (fileOrDirectory == null) return false;
        //if no dir but file -> check -> yes delete -> happy day
        if (fileOrDirectory.isFile()) { return fileOrDirectory.delete(); }
        //if this is directory then check
        if (fileOrDirectory.isDirectory()) {
            //Can list files / folders? no? too bad.
            String[] children = fileOrDirectory.list();
            // list() returns null when the directory can't be read; that is reported as failure
            // rather than treated as an empty directory.
            if (children == null) { return false; }
            //Try to delete list
            for (int i = 0; i < children.length; i++) { boolean success = deleteRecursive(new File(fileOrDirectory, children[i])); if (!success) { return false; } }
            //Try do delete dir
            return fileOrDirectory.delete();
        }
        //neither a file nor a directory
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.log(Log.INFO,"onDestroy. Service done.");
    }

}
