/*
 * Base class for the Robolectric tests on the example TV. It builds a new host before each test
 * and shuts its mock server down after. It also offers helpers to send SYSTEM_READY, build
 * HomePageService intents, read the app's preferences and list what was started.
 */
package uk.co.ixnera.mdsclient;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import app.channel2.AppLogger;
import app.channel2.Content;
import host.Tv;
import uk.co.ixnera.mdsclient.services.HomePageService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A booted example TV (stubs/host/data): ON NOW and uk.co.acme.tv installed, three TIF channels. */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTest {
    protected static final String SYSTEM_READY = "uk.co.ixnera.mdsclient.action.SYSTEM_READY";
    protected static final String ON_NOW = "uk.co.ixnera.onnow";
    protected static final String ACME = "uk.co.acme.tv";

    protected Tv tv;
    protected Application app;
    protected AppLogger logger;

    @Before
    public void boot() throws Exception {
        // The Tv is rebuilt from the example data before every test, and app and logger are taken
        // from that instance.
        tv = Tv.fromData(Tv.EXAMPLE_DATA);
        app = tv.app;
        logger = new AppLogger(app);
    }

    @After
    public void shutdown() throws Exception {
        tv.server.server.shutdown();
    }

    protected void systemReady() {
        tv.broadcast(new Intent(SYSTEM_READY));
    }

    protected Intent home(String action, String packageName) {
        // The PackageName extra is put even when packageName is null.
        return new Intent(app, HomePageService.class).setAction(action).putExtra("PackageName", packageName);
    }

    protected SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE, and the file name must match the one the app writes to.
        return app.getSharedPreferences("sharedPreferencesFileName", 0);
    }

    /** Titles of the programmes last started on that row of that app; null when none were. */
    protected List<String> titles(String packageName, String row) {
        List<Content> contents = tv.apps.get(packageName).started.get(row);
        if (contents == null) {
            return null;
        }
        List<String> titles = new ArrayList<>();
        for (Content content : contents) {
            // A null programme stays a null title, so the list keeps one slot per started entry.
            titles.add(content == null ? null : content.title);
        }
        return titles;
    }

    /** Actions of the started services of that class, in order. */
    protected List<String> startedActions(Class<?> service) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : tv.started) {
            // Intents are matched on their component's class name and kept in start order; the
            // action may be null.
            if (intent.getComponent().getClassName().equals(service.getName())) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }
}
