// The host TV for runs and tests (the platform itself is Robolectric): boots the stand-ins, then
// does what Android would do with what the app asks for: starts the services it starts, delivers
// bindings and broadcasts on the main looper, fires its alarms and runs its jobs.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import app.auth.AuthClientFactory;
import app.auth.CredentialsStore;
import app.channel2.Channel;
import app.channel2.Content;
import app.config.AppConfigContract;
import app.config.AuthConfigContract;
import app.network.receiver.NetworkEventReceiver;
import app.provider.TifBridgeContract;
import epg.tva.HttpClientFactory;

import java.io.File;
import java.util.concurrent.Callable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class Tv {
    public static final String LOG_TAG = "FVPAPP_V2.1.6-854504a";
    public static final String SIGNING_PACKAGE = "uk.co.ixnera.signing";
    public static final String SIGNING_ACTION = "uk.co.ixnera.action.SIGN_CSR";
    public static final String WRAPPER_ACTION = "uk.co.ixnera.action.MDS_CLIENT_SIGNAL";
    public static final String RECOMMENDATIONS = "freeview.features.recommendations";
    public static final File EXAMPLE_DATA = new File("stubs/host/data");

    public final Application app = RuntimeEnvironment.getApplication();
    public final AndroidKeyStoreProvider keyStore = AndroidKeyStoreProvider.install();
    public final SigningApp signer = new SigningApp();
    public final MetadataServer server;
    public final Map<String, RecommendationApp> apps = new LinkedHashMap<>();
    /** Every service intent the app had started, in order. */
    public final List<Intent> started = new ArrayList<>();

    /** Boots the TV: platform providers, signing app and metadata server, Terms of Use accepted. */
    public Tv(File data) throws Exception {
        // a fresh process: the app's static state starts empty
        CredentialsStore.instance = null;
        AuthClientFactory.client = null;
        HttpClientFactory.sharedClient = null;
        NetworkEventReceiver.networkAvailable = false;
        server = new MetadataServer(data);
        for (String authority : new String[]{"uk.co.ixnera.config", "uk.co.ixnera.nids", "uk.co.ixnera.tifbridge"}) {
            Robolectric.setupContentProvider(PlatformProviders.class, authority);
        }
        insert(AuthConfigContract.contentUri, "auth_url", server.authUrl(), "user_agent", "HostTV/1.0 HbbTV/1.5.1", "hbbtv_version", "1.5.1");
        insert(AppConfigContract.contentUri, "application", SIGNING_PACKAGE, "clazz", SIGNING_ACTION);
        bindable(new Intent(SIGNING_ACTION).setPackage(SIGNING_PACKAGE), signer);
        setTermsOfUseAccepted(true);
    }

    /** The TV that data/tv.txt describes: its TIF channels and its recommendation apps. */
    public static Tv fromData(File data) throws Exception {
        Tv tv = new Tv(data);
        for (String line : Files.readAllLines(new File(data, "tv.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+", 5);
            if (words[0].equals("channel")) {
                tv.insert(TifBridgeContract.CONTENT_URI, "_id", words[1], "display_number", words[2], "service_id", words[3], "display_name", words[4]);
            } else if (words[0].equals("app")) {
                tv.install(words[1], words[2], RECOMMENDATIONS);
            }
        }
        return tv;
    }

    public void insert(Uri uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        app.getContentResolver().insert(uri, values);
    }

    public void setTermsOfUseAccepted(boolean accepted) {
        Settings.Global.putInt(app.getContentResolver(), "tou_accepted", accepted ? 1 : 0);
    }

    /** Installs a package declaring these features; with a CRID it has a WrappersService. */
    public RecommendationApp install(String packageName, String appCrid, String... features) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.reqFeatures = new FeatureInfo[features.length];
        for (int i = 0; i < features.length; i++) {
            info.reqFeatures[i] = new FeatureInfo();
            info.reqFeatures[i].name = features[i];
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        if (appCrid == null) {
            return null;
        }
        RecommendationApp recommendationApp = new RecommendationApp(packageName, appCrid);
        apps.put(packageName, recommendationApp);
        bindable(new Intent(WRAPPER_ACTION).setPackage(packageName), recommendationApp);
        return recommendationApp;
    }

    public void bindable(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(intent.getPackage(), binder.getClass().getName()), binder);
    }

    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        runUntilQuiet();
    }

    /** Starts the service as Android does for startService, and lets it work. */
    public Service start(Intent intent) {
        Service service = launch(intent);
        runUntilQuiet();
        return service;
    }

    Service launch(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            started.add(intent);
            // Every start builds and creates a fresh instance with start id 1. Android reuses a
            // running service, calls onCreate once and raises the start id.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the work off the main thread, as a binder or worker thread would, and waits for it. */
    public <T> T onWorker(Callable<T> work) throws Exception {
        Object[] outcome = new Object[2];
        new Thread(() -> {
            try {
                outcome[0] = work.call();
            } catch (Throwable e) {
                outcome[1] = e;
            }
        }).start();
        runUntilQuiet();
        if (outcome[1] != null) {
            throw outcome[1] instanceof Exception ? (Exception) outcome[1] : new RuntimeException((Throwable) outcome[1]);
        }
        return (T) outcome[0];
    }

    /** Runs the scheduled job of this service as JobScheduler does when it is due. */
    public JobService runJob(Class<? extends JobService> type) {
        JobService service = Robolectric.buildService(type).create().get();
        // JobScheduler passes JobParameters, never null. The return value and any jobFinished call
        // are ignored here.
        service.onStartJob(null);
        runUntilQuiet();
        return service;
    }

    /** Fires the next alarm the app set, as AlarmManager does when it is due. */
    public void fireNextAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // Fires at once, whatever trigger time the alarm holds, where Android waits until it is
        // due.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        runUntilQuiet();
    }

    /**
     * Runs the main looper and starts the services asked for until no worker thread of the app
     * is left and nothing is pending.
     */
    public void runUntilQuiet() {
        long deadline = System.currentTimeMillis() + 120_000;
        int quiet = 0;
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                quiet = 0;
                // bindService is queued here too; the binding itself is delivered on the looper
                if (next.getComponent() != null) {
                    launch(next);
                }
                continue;
            }
            quiet = workerRunning() ? 0 : quiet + 1;
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app's work did not end");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The app starts its work on plain new Threads, named Thread-N. */
    static boolean workerRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().matches("Thread-\\d+")) {
                return true;
            }
        }
        return false;
    }

    public String log() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LOG_TAG)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /** What each recommendation app received. */
    public String report() {
        StringBuilder sb = new StringBuilder();
        for (RecommendationApp recommendationApp : apps.values()) {
            sb.append("== ").append(recommendationApp.packageName).append(" (").append(recommendationApp.appCrid).append(")\n");
            sb.append("  wrappers sent:");
            for (Channel channel : recommendationApp.wrappers) {
                sb.append(" [").append(channel.displayName).append(" ").append(channel.type).append("]");
            }
            sb.append('\n');
            for (Map.Entry<String, List<Content>> row : recommendationApp.started.entrySet()) {
                sb.append("  row ").append(row.getKey()).append(":\n");
                for (Content content : row.getValue()) {
                    sb.append(content == null ? "    (none)\n" : String.format("    %-28s %s %s %s%n",
                            content.title, content.startTime == null ? "on demand" : content.startTime, content.duration, content.isOffline ? "offline" : ""));
                }
            }
        }
        return sb.toString();
    }
}
