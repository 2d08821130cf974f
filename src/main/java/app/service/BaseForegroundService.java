/*
 * Base for services that move themselves to the foreground and then hand off work to a background
 * thread. Each onStartCommand builds a new AppLogger and makes sure the silent notification
 * channel exists. It then posts an ongoing notification under the subclass's getNotificationId and
 * starts a thread running ReceiverTask with this service and the start intent. Subclasses supply
 * doWork and the notification id, and binding is refused.
 */
package app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import app.channel2.AppLogger;
import app.network.receiver.ReceiverTask;
import uk.co.ixnera.mdsclient.R;

public abstract class BaseForegroundService extends Service {
    /**
     * Replaced on every start command, so it stays null until the first onStartCommand runs.
     */
    public AppLogger logger;
    /**
     * Read from the runtime class, so each subclass gets its own simple name.
     */
    public final String tag = getClass().getSimpleName();

    public abstract void doWork(Intent intent);

    public abstract int getNotificationId();

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.logger = new AppLogger(getApplicationContext());
        Context appContext = getApplicationContext();
        String channelId = "001";
        CharSequence channelName = appContext.getString(R.string.app_name);
        // IMPORTANCE_NONE: the channel exists to satisfy startForeground without alerting the user.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        // Uses the same channel id registered just above, so the ongoing notification lands in the
        // silent channel.
        Notification notification = new Notification.Builder(appContext, channelId).setOngoing(true).setSmallIcon(R.mipmap.ic_launcher).setCategory(Notification.CATEGORY_SERVICE).build();
        int notificationId = getNotificationId();
        startForeground(notificationId, notification);
        // The actual work runs off the main thread
        new Thread(new ReceiverTask(this, intent, 1)).start();
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }
}
