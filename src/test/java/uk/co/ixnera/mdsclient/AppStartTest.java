/*
 * Tests app start-up and how broadcasts start HomePageService. It runs on the inherited TvTest
 * harness, using its app and tv fields and the startedActions helper. Screen-on and connectivity
 * broadcasts are expected to start the service once each. Listed system actions are forwarded with
 * their PackageName extra, and an unknown action only produces a log line.
 */
package uk.co.ixnera.mdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import uk.co.ixnera.mdsclient.receiver.SystemBroadcastReceiver;
import uk.co.ixnera.mdsclient.services.HomePageService;

public class AppStartTest extends TvTest {

    @Test
    public void appStartsFromTheManifestWithItsResources() {
        assertTrue(app instanceof MdsClientApp);
        assertEquals("MDS Client", app.getString(R.string.app_name));
        // receiverRegistered is expected to be true right after launch, with no action from the
        // test.
        assertTrue(((MdsClientApp) app).receiverRegistered);
    }

    @Test
    public void screenOnAndNetworkArrivalStartTheHomePageOnce() {
        tv.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        tv.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        tv.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The expected starts hold a single connectivity action, although three connectivity
        // broadcasts are sent before and after the active network gets capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        tv.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(Arrays.asList(Intent.ACTION_SCREEN_ON, ConnectivityManager.CONNECTIVITY_ACTION),
                startedActions(HomePageService.class));
    }

    @Test
    public void systemBroadcastsAreForwardedWithTheirPackage() {
        // Each of these five actions, sent with a PackageName extra, is expected to start
        // HomePageService, in the same order they were sent.
        String[] actions = {SYSTEM_READY, "uk.co.ixnera.action.CHSCAN", "uk.co.ixnera.action.INITIALIZE_WRAPPERS",
                Intent.ACTION_BOOT_COMPLETED, TvContract.ACTION_INITIALIZE_PROGRAMS};
        for (String action : actions) {
            tv.broadcast(new Intent(action).putExtra("PackageName", ACME));
        }
        // The unknown action goes straight to a fresh receiver instead of being broadcast. It is
        // expected to start nothing and only log "Unsupported action".
        new SystemBroadcastReceiver().onReceive(app, new Intent("uk.co.ixnera.action.UNKNOWN").putExtra("PackageName", ACME));
        // Lets queued work finish before the started intents and the log are read.
        tv.runUntilQuiet();

        assertEquals(Arrays.asList(actions), startedActions(HomePageService.class));
        for (Intent intent : tv.started) {
            if (intent.getComponent().getClassName().equals(HomePageService.class.getName())) {
                assertEquals(ACME, intent.getStringExtra("PackageName"));
            }
        }
        assertTrue(tv.log().contains("Unsupported action: uk.co.ixnera.action.UNKNOWN"));
    }
}
