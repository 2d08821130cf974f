/*
 * Pushes recommendation channels and their contents to the wrappers service of each installed app
 * that declares the recommendations feature. refreshRecommendations fills one
 * RecommendationRequest and stops if no certificate can be ensured. It then picks the target
 * packages with InstalledPackageScanner, orders them on first installation, and calls
 * refreshChannelsForPackage once per package, changing only the request's packageName between
 * calls. refreshChannelsForPackage uses the request's RefreshPreferences to decide whether the
 * package is due, then binds its service through MdsConnector. It sends the channel list and each
 * visible channel's contents, records or zeroes the package's last refresh time, and unbinds. The
 * calling thread is held while polling for the bind.
 */
package app.recommendation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.keystore.CertificateManager;
import app.channel.ChannelContentLoader;
import app.channel2.AppLogger;
import app.channel2.Channel;
import app.channel2.Content;
import app.epg.EpgFeatureHelper;
import app.request.RecommendationRequest;
import app.types.ChannelType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for refreshing the recommendation rows of each app
 * by sending the content list to the wrapper service of the app.
 */
public class RecommendationRefresher {

    public final AppLogger appContext;
    public final InstalledPackageScanner packageScanner;

    public RecommendationRefresher(AppLogger logger) {
        appContext = logger;
        SharedPreferences prefs = appContext.appContext.getSharedPreferences("sharedPreferencesFileName", Context.MODE_PRIVATE);
        packageScanner = new InstalledPackageScanner(appContext);
    }

    /**
     * Notifies the given application that it should update its channel(s).
     * This means that the 'recommendation row' in the apps' launcher-row gets updated
     * by sending content list to the wrapper service of the app.
     */
    public void refreshRecommendations(boolean firstTimeInstall, boolean includeHiddenChannels, String packageName) {
        EpgFeatureHelper epgFeatureHelper = new EpgFeatureHelper(appContext);

        appContext.log(Log.DEBUG, "MDS-Client Load-Applications-Recommendation-Rows has been triggered!");

        // One request object serves every package below; initialRefresh starts equal to
        // firstTimeInstall and is cleared only for the repeat pass at the end.
        RecommendationRequest request = new RecommendationRequest(appContext);
        request.firstTimeInstall = firstTimeInstall;
        request.includeHidden = includeHiddenChannels;
        // featureAvailable also serves as the license flag passed to
        // MdsConnector.loadChannelPrograms, which loads no programs when it is false.
        request.featureAvailable = epgFeatureHelper.isFeatureAvailable();
        request.initialRefresh = firstTimeInstall;

        // get authentication state
        boolean hasX509Certificate = false;
        // ensureCertificate signals failure by throwing, so only reaching the next line sets
        // hasX509Certificate.
        try {
            (new CertificateManager(appContext)).ensureCertificate();
            hasX509Certificate = true;
        } catch (Exception exc) {
            appContext.logThrowable(Log.ERROR, "isAuthenticationParametersReady error", exc);

        }

        if (!hasX509Certificate) {
            // no request will be sent due to environment specific data (X509 certificate) is not valid
            appContext.log(Log.ERROR, "MDS-Client request has been rejected due to lack of a valid certificate!");
            return;
        }

        // determine what packages provide recommendations
        List<String> appsProvidingRecommendFeature = packageScanner.findPackagesWithFeature("freeview.features.recommendations");
        appContext.log(Log.VERBOSE, String.format("Channel_Process Packages:%s ", appsProvidingRecommendFeature));

        // if the package is given it needs to provide the recommendation feature,
        // "WRAPPERS" refreshes all packages except ON NOW
        if(packageName != null && !packageName.equals("")){
            if ("WRAPPERS".equals(packageName)) {
                if(appsProvidingRecommendFeature.contains(ChannelType.ON_NOW.getPackageName())) {
                    appsProvidingRecommendFeature.remove(ChannelType.ON_NOW.getPackageName());
                }
            } else if (!appsProvidingRecommendFeature.contains(packageName)) {
                // A named package that lacks the feature ends the run without refreshing anything.
                appContext.log(Log.INFO, String.format("Channel_Process Package:%s does not have any recommendation_feature in Manifest", packageName));
                return;
            } else {
                // Otherwise only the named package is refreshed.
                appsProvidingRecommendFeature = new ArrayList<>();
                appsProvidingRecommendFeature.add(packageName);
            }
        }

        if (firstTimeInstall) {
            // sort app providers by priority
            appContext.log(Log.INFO, "Channel_Process FIRST TIME INSTALLATION");
            try {
                ChannelContentLoader channelHelper = new ChannelContentLoader(appContext);
                List<String> sortedProviders = new ArrayList<>();
                // A null or empty result leaves the feature list in scan order.
                List<Channel> sortedChannels = channelHelper.getSortedApplicationList(true);
                if (sortedChannels != null && !sortedChannels.isEmpty()) {
                    // assign high priority to fvp explore channels
                    Channel fvpExploreChannel = sortedChannels.stream().filter(FvpExplorePredicate.INSTANCE
                            ).findAny().orElse(null);
                    // Setting 200 pushes FVP Explore late in the ascending pendingCount sort.
                    if (fvpExploreChannel != null) {
                        fvpExploreChannel.pendingCount = 200;
                    }
                    // Ascending pendingCount: channels with counts 3, 200 (FVP Explore) and 50
                    // come out as 3, 50, 200.
                    sortedChannels.sort(PriorityComparator.INSTANCE);

                    // ON NOW goes first
                    if (appsProvidingRecommendFeature.contains(ChannelType.ON_NOW.getPackageName())) {
                        // ON NOW leads whenever it provides the feature, whatever its
                        // pendingCount.
                        sortedProviders.add(ChannelType.ON_NOW.getPackageName());
                        appsProvidingRecommendFeature.remove(ChannelType.ON_NOW.getPackageName());
                    }
                    for (Channel c : sortedChannels) {
                        // Each package is taken once, at its first channel in sorted order, and
                        // removed so that later channels of the same package and the trailing loop
                        // skip it. E.g. providers [A, B, C] with sorted channels of B then A give
                        // [B, A, C].
                        if (c.packageName != null && appsProvidingRecommendFeature.contains(c.packageName)) {
                            sortedProviders.add(c.packageName);
                            appsProvidingRecommendFeature.remove(c.packageName);
                        }

                    }
                    // add all remaining packages to the end
                    for (String p : appsProvidingRecommendFeature) {
                        sortedProviders.add(p);
                    }
                    appsProvidingRecommendFeature = sortedProviders;
                }
            } catch (Exception exc) {
            }
            appsProvidingRecommendFeature = new ArrayList<String>(appsProvidingRecommendFeature);
        }

        appContext.log(Log.INFO, "Channel_Process Packages that provide recommendations " +
                appsProvidingRecommendFeature.size() + " " + appsProvidingRecommendFeature.toString());

        // Every call gets the same request; only packageName changes, so the flags set above hold
        // for all packages.
        for (String pkgName : appsProvidingRecommendFeature) {

            // update the channel for this package
            request.packageName = pkgName;
            refreshChannelsForPackage(request);
        }

        // on first time installation refresh ON NOW and FVP Explore again
        if (firstTimeInstall) {
            // Clearing initialRefresh makes this pass build the channel list with false, and lets
            // a successful FVP Explore refresh record its time, which the first pass skips.
            request.initialRefresh = false;
            // Only packages in the final list are refreshed again, after all the others.
            if (appsProvidingRecommendFeature.contains(ChannelType.ON_NOW.getPackageName())) {
                request.packageName = ChannelType.ON_NOW.getPackageName();
                refreshChannelsForPackage(request);
            }

            if (appsProvidingRecommendFeature.contains(ChannelType.FVP_EXPLORE.getPackageName())) {
                request.packageName = ChannelType.FVP_EXPLORE.getPackageName();
                refreshChannelsForPackage(request);
            }
        }

        appContext.log(Log.INFO, "REC_ACTION Done updating recommendations\n \n \n ");
    }

    /*
    Connect to the wrappers service of the request's package and send it
    the channels with their contents.
     */
    public final void refreshChannelsForPackage(RecommendationRequest request) {
        // ON NOW, a first installation or an unavailable feature refresh at once, with no time
        // check.
        boolean readyForRefresh = request.firstTimeInstall
                || !request.featureAvailable
                || ChannelType.ON_NOW.getPackageName().equals(request.packageName);

        // Check if the last refresh was long ago - if so readyForRefresh is set to true (then refresh shall be triggered)
        if (!readyForRefresh) {
            RefreshPreferences refreshPreferences = request.refreshPreferences;
            long currentTimeMillis = System.currentTimeMillis();
            // Without a stored period the wait is 86400000 ms, one day.
            long refreshPeriod = refreshPreferences.preferences.getLong("defaultRefreshPeriod_" + request.packageName, 86400000L);
            // A zeroed or missing last time always passes; e.g. a refresh 10 h ago with the
            // one-day default is not due yet.
            readyForRefresh = currentTimeMillis - refreshPreferences.preferences.getLong("lastTimeRefreshedChannel_" + request.packageName, 0L) >= refreshPeriod;
        }

        if (!readyForRefresh) {
            String log = "Channel_Process packageName "
                    + request.packageName
                    + " does not need to be updated becuase it is too early!";
            appContext.log(Log.WARN, log);
            return;
        }

        // bind the wrappers service of the package
        MdsConnector connector = new MdsConnector(appContext);
        String packageName = request.packageName;
        boolean connectionReady = false;
        try {
            if (packageName != null) {
                appContext.log(Log.INFO, String.format("Connect to service , packageName:%s", packageName));
                // setPackage limits the bind to the service of that package that answers this
                // action.
                Intent intent = new Intent("uk.co.ixnera.action.MDS_CLIENT_SIGNAL");
                intent.setPackage(packageName);
                connector.serviceConnection = connector.new MdsServiceConnection();
                connector.context.bindService(intent, connector.serviceConnection, Context.BIND_AUTO_CREATE);
                int count = 0;

                // connected is set by MdsServiceConnection.onServiceConnected. The loop waits in
                // 200 ms steps and gives up once count passes 15, which is after 16 sleeps or
                // about 3.2 s. An interrupted sleep does not advance count.
                while (!connector.connected) {
                    try {
                        Thread.sleep(200);
                        count++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (count > 15) {
                        break;
                    }
                }

                if (!connector.connected) {
                    appContext.log(Log.ERROR, String.format("Service connection timeout, package:\"%s\"", packageName));
                }
                connectionReady = connector.connected;
            } else {
                appContext.log(Log.ERROR, "Connect to service , Package Name is null");
            }
        } catch (Exception exc) {
            appContext.log(Log.ERROR, String.format("Connect to service , Error:%s", exc.getMessage()));
        }

        if (!connectionReady) {
            appContext.log(Log.ERROR, String.format("Channel_Process " + "Recommendations for package:%s goes wrong: MDS-Client cannot connect to the application's service", request.packageName));
            // serviceConnection is null when packageName was null, since no bind was attempted.
            if (connector.serviceConnection != null) {
                connector.context.unbindService(connector.serviceConnection);
            }
            return;
        }

        boolean result = false;
        try {
            // get channels and the contents belonging to them
            final List<Channel> channelsForMdsService;
            final ChannelContentLoader channelHelper = new ChannelContentLoader(appContext);
            final ChannelContentLoader sequenceHelper = new ChannelContentLoader(appContext);

            // The service's version string is its app CRID: the channel-list key and, below, the
            // ON NOW identifier.
            String appCrid = connector.mdsService.getVersion();
            // A null list means no relevant channels; nothing is sent, result stays false, and the
            // last refresh time is zeroed below.
            channelsForMdsService = channelHelper.createChannelList(appCrid, request.includeHidden, request.initialRefresh);

            if (channelsForMdsService == null) {
                appContext.log(Log.ERROR, String.format("Channel_Process could not find any relevant channels for package name %s", request.packageName));
            } else {

                appContext.log(Log.INFO, String.format("Channel_Process has found relevant channel(s) for %s(quantity:%s)",appCrid,channelsForMdsService.size()));

                appContext.log(Log.INFO, String.format("Start to sync channel through wrapper service and enable default channel",appCrid,channelsForMdsService.size()));
                // Order on the service: send all channels, release, then read back the visible
                // ones with getWrappers.
                connector.mdsService.sendWrappers(channelsForMdsService, request.featureAvailable);

                connector.mdsService.release();
                appContext.log(Log.INFO, String.format("PackageName(%s)'s channel(quantity:%s) has registered and request for enabling default channel has been submitted!",request.packageName,channelsForMdsService.size()));

                final List<Channel> mdsChannels = connector.mdsService.getWrappers(request.firstTimeInstall);

                if (mdsChannels == null || mdsChannels.isEmpty()) {
                    if (!request.firstTimeInstall) {
                        appContext.log(Log.WARN, "No visible channel for " + request.packageName + " so no action is needed.");
                    } else {
                        appContext.log(Log.ERROR, "First_Time_Installation, No visible channel for " + request.packageName + " therefore return.");
                    }

                } else {
                    appContext.log(Log.INFO, mdsChannels.size() + " visible channel(s) for " + request.packageName);

                    for (Channel mdsChannel : mdsChannels) {
                        // ON NOW channels are handled differently
                        List<Content> recommendationContent;
                        // For ON NOW the content is built from the whole channelsForMdsService
                        // list, with the same arguments for every visible channel.
                        if ("crid://ixnera.co.uk/application/onnow/app".equals(appCrid)) {
                            recommendationContent = sequenceHelper.getOnNowContents(channelsForMdsService, request.featureAvailable, request.includeHidden, request.firstTimeInstall);
                        } else {
                            // Returns an empty list when featureAvailable is false.
                            recommendationContent = connector.loadChannelPrograms(mdsChannel, request.featureAvailable);
                        }

                        // A null list is skipped only when the feature is available; otherwise
                        // startWrapper still receives it.
                        if (recommendationContent == null && request.featureAvailable) {
                            continue;
                        }

                        if (mdsChannel == null) {
                            appContext.log(Log.ERROR, String.format("loadRecommendations, channel is null!!!"));
                        }

                        // result is overwritten on each pass, so it reports only the last channel,
                        // and empty or null content forces false. E.g. two channels, the first
                        // filled and the second empty, leave false.
                        result = connector.mdsService.startWrapper(mdsChannel, recommendationContent, request.featureAvailable);
                        if (recommendationContent == null || recommendationContent.size() < 1) {
                            result = false;
                        }
                    }
                }
            }
        } catch (Exception exc) {
            appContext.logThrowable(Log.ERROR, "Error in loadRecommendations method",exc);
            result = false;
        }

        // On success with the feature available the time is stored, except for FVP Explore's
        // initial pass. Any other outcome writes 0, which makes the next call due at once.
        if (result && request.featureAvailable && !(ChannelType.FVP_EXPLORE.getPackageName().equals(request.packageName) && request.initialRefresh)) {
            RefreshPreferences refreshPreferences = request.refreshPreferences;
            SharedPreferences.Editor editor = refreshPreferences.preferences.edit();
            editor.putLong("lastTimeRefreshedChannel_" + request.packageName, System.currentTimeMillis());
            editor.apply();
            refreshPreferences.appContext.log(Log.INFO, String.format("Recommendation channel of Package %s has been refreshed and time has been set", request.packageName));
        } else {
            request.refreshPreferences.resetLastRefreshTime(request.packageName);
        }

        // Reached only after a successful bind; the early return above unbinds too.
        connector.context.unbindService(connector.serviceConnection);
    }

}
