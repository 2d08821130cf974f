package app.recommendation;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.channel.ChannelContentLoader;
import app.channel2.AppLogger;
import app.channel2.Channel;
import app.channel2.Content;
import app.remote.WrappersService;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class takes care of the connection with the wrappers service of other apps.
 */
public class MdsConnector {

    public final AppLogger appContext;
    public final Context context;
    public MdsServiceConnection serviceConnection;
    public WrappersService mdsService;
    public volatile boolean connected = false;

    public MdsConnector(AppLogger appContext) {
        this.appContext = appContext;
        this.context = appContext.appContext;
    }

    /**
     * Load the content which belongs to the channel. Does nothing if the feature is not available.
     * @return the list of Content belonging to the channel
     */
    public final List<Content> loadChannelPrograms(final Channel channel, boolean hasValidLicense) {
        // A fresh loader is built per call, so nothing is cached across channels.
        ChannelContentLoader channelHelper = new ChannelContentLoader(appContext);

        List<Content> recommendationContent = new ArrayList<>();

        // Without a valid license an empty list is returned, never null.
        if (hasValidLicense) {
            appContext.log(Log.INFO, "REC_ACTION get Channel Programs List for " + channel.displayName + " From MDS");

            // load channel content - to send content to wrapper service
            recommendationContent = channelHelper.getAppChannelContents(channel, false);

            try {
                // Every returned content inherits the channel's banner logo. A failure here is
                // only logged, and the list is still returned.
                for (Content c : recommendationContent) {
                    c.bannerLogoUrl = channel.bannerLogoUrl;
                }
            } catch (Exception e) {
                appContext.logThrowable(Log.ERROR, String.format("channel:%s does not have any content from db, loadChannelData",channel.title), e);
            }

        } else {
            appContext.log(Log.INFO, "REC_ACTION no Channel Programs List for " + channel.displayName + " (ToU not accepted)");
        }

        return recommendationContent;
    }

    /**
     * A custom service connection to get the remote wrapper service.
     */
    public class MdsServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName name, IBinder service) {
            appContext.log(Log.INFO, "Remote-Service-Connection-MDS is connected");
            mdsService = WrappersService.Stub.asInterface(service);
            // connected is set after mdsService, so a poller that sees true also finds the
            // interface assigned.
            connected = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            appContext.log(Log.INFO, "Service disconnected");
            mdsService = null;
            connected = false;
        }
    }
}
