/*
 * Calls MdsRemoteServiceImpl's binder as another app would. It also checks that the channel scan
 * broadcast invalidates the crid of each app declaring the multiple-crid feature.
 */
package uk.co.ixnera.mdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import channel.PlayerInfo;
import host.RecommendationApp;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.ixnera.mdsclient.services.MdsRemoteServiceImpl;

public class RemoteServicesTest extends TvTest {
    private static final String DESCRIPTOR = "uk.co.ixnera.freeviewandroidtools.services.MdsRemoteService";

    /** A call from another app, arriving on a binder thread. */
    private Parcel transact(IBinder binder, int code, List<String> crids) throws Exception {
        // Runs on a worker thread like a binder thread. Code 1 sends the whole crid list and any
        // other code only the first crid. readException rethrows any exception the service wrote
        // into the reply.
        return tv.onWorker(() -> {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            if (code == 1) {
                data.writeStringList(crids);
            } else {
                data.writeString(crids.get(0));
            }
            Parcel reply = Parcel.obtain();
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        });
    }

    @Test
    public void otherAppsGetAValidCridAndPlayerUrls() throws Exception {
        IBinder binder = Robolectric.buildService(MdsRemoteServiceImpl.class).create().get().onBind(new Intent());

        // Code 1 returns the one listed crid that belongs to an installed app, or null when none
        // matches.
        assertEquals("crid://acme.example/app", transact(binder, 1,
                Arrays.asList("crid://nobody.example/app", "crid://acme.example/app", "crid://ixnera.co.uk/application/ondemand/app")).readString());
        assertNull(transact(binder, 1, Arrays.asList("crid://nobody.example/app")).readString());

        Parcel reply = transact(binder, 2, Arrays.asList("crid://acme.example/app"));
        // Code 2 replies 1 followed by a PlayerInfo whose url is under the mock server, or 0 for
        // an unknown crid.
        assertEquals(1, reply.readInt());
        assertEquals(tv.server.baseUrl() + "/ait/player", PlayerInfo.CREATOR.createFromParcel(reply).url);
        assertEquals(0, transact(binder, 2, Arrays.asList("crid://nobody.example/app")).readInt());
    }

    @Test
    public void channelScanInvalidatesEveryMultipleCridApp() {
        String feature = "freeview.features.multiplecridvalues";
        RecommendationApp first = tv.install("uk.co.first.tv", "crid://first.example/app", feature);
        tv.install("uk.co.broken.tv", null, feature);
        RecommendationApp last = tv.install("uk.co.last.tv", "crid://last.example/app", feature);
        tv.broadcast(new Intent("uk.co.ixnera.action.CHSCAN"));

        // The app without a crid is logged and skipped, yet the app after it is still invalidated
        // once. uk.co.acme.tv, which lacks the feature, is not invalidated at all.
        assertEquals(1, first.inits);
        assertEquals(1, last.inits);
        assertEquals(0, tv.apps.get(ACME).inits);
        assertTrue(tv.log().contains("Couldn't invalidate CRID for uk.co.broken.tv"));
    }
}
