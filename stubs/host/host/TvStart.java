// The start: runs the app as a TV runs it, with the stand-ins in place. The data folder
// (-Ddata=..., default stubs/host/data) describes the TV and the metadata server's answers.
package host;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvStart {
    @Test
    public void start() throws Exception {
        Tv tv = Tv.fromData(new File(System.getProperty("data", Tv.EXAMPLE_DATA.getPath())));
        tv.broadcast(new Intent("uk.co.ixnera.mdsclient.action.SYSTEM_READY"));
        System.out.println("===== app log =====\n" + tv.log());
        System.out.println("===== received by the recommendation apps =====\n" + tv.report());
        tv.server.server.shutdown();
    }
}
