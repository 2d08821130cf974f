/*
 * Runs one maintenance request for TestAppService, chosen by the request string. The requests wipe
 * the guide tables, clear the cache folder, reschedule the next-event alarm and refresh the On Now
 * row, or remove expired content. Each known request stops the service when done; an unknown one
 * only logs.
 */
package app.service;

import android.util.Log;

import app.channel.ChannelContentLoader;
import app.channel.GuideDatabase;
import uk.co.ixnera.mdsclient.services.TestAppService;

public class TestRequestRunnable implements Runnable {
    public final String request;
    public final TestAppService service;

    public TestRequestRunnable(TestAppService service, String request) {
        this.service = service;
        this.request = request;
    }

    @Override // java.lang.Runnable
    public void run() {
        // A null request would throw NullPointerException in this switch.
        switch (request) {
            case "DELETE_DB": {
                GuideDatabase database = new GuideDatabase(service.logger);
                database.deleteChannels(null);
                database.deleteContents(null);
                service.stopSelf();
                break;
            }
            case "DELETE_CACHE": {
                // A false result and an exception are both logged, and the service is stopped
                // either way.
                try {
                    if (!service.deleteRecursive(service.logger.appContext.getCacheDir())) {
                        service.logger.log(Log.ERROR, "MDS-Client cache folder had not been deleted!");
                    }
                } catch (Exception e) {
                    service.logger.logThrowable(Log.ERROR, "MDS-Client cache folder deleting went wrong!", e);
                }
                service.stopSelf();
                break;
            }
            case "REFRESH_ON_NOW_CHANNEL_FROM_DB": {
                // This case reschedules the alarm before the refresh, while FETCH_REFRESH_CHANNEL
                // refreshes first. The two cases also differ in the second argument passed to
                // refreshRecommendations.
                new NextEventScheduler(service.logger).scheduleNextEvent();
                service.settings.resetLastRefreshTime("uk.co.ixnera.onnow");
                service.eventHelper.refreshRecommendations(false, true, "uk.co.ixnera.onnow");
                service.stopSelf();
                break;
            }
            case "FETCH_REFRESH_CHANNEL": {
                service.logger.log(Log.INFO, "fetchOnNowChannelRow");
                service.settings.resetLastRefreshTime("uk.co.ixnera.onnow");
                service.eventHelper.refreshRecommendations(false, false, "uk.co.ixnera.onnow");
                new NextEventScheduler(service.logger).scheduleNextEvent();
                service.stopSelf();
                break;
            }
            case "DELETE_EXPIRE_CONTENTS": {
                new ChannelContentLoader(service.logger).removeExpiredContent();
                service.stopSelf();
                break;
            }
            // stopSelf is not called here, so the service stays running after an unknown request.
            default:
                service.logger.log(Log.ERROR, "undefined test request!");
                break;
        }
    }
}
