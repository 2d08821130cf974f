// Stand-in for a recommendation app (another program): its WrappersService reports the app's
// CRID, keeps the wrappers (channels) it is sent, reports the visible ones (every row but the
// live channels) and records the programmes each startWrapper call brings.
package host;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import app.channel2.Channel;
import app.channel2.Content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecommendationApp extends Binder {
    static final String DESCRIPTOR = "uk.co.ixnera.freeviewandroidtools.services.WrappersService";

    public final String packageName;
    public final String appCrid;
    public int inits;
    public final List<Channel> wrappers = new ArrayList<>();
    /** Channel display name to the programmes started on it, last call wins. */
    public final Map<String, List<Content>> started = new LinkedHashMap<>();

    public RecommendationApp(String packageName, String appCrid) {
        this.packageName = packageName;
        this.appCrid = appCrid;
    }

    public synchronized List<Channel> visible() {
        List<Channel> visible = new ArrayList<>();
        for (Channel channel : wrappers) {
            if (!"TYPE_LIVE".equals(channel.type)) {
                visible.add(channel);
            }
        }
        return visible;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int call = code - FIRST_CALL_TRANSACTION;
        if (call < 0 || call > 5) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        switch (call) {
            case 0: // getVersion
                reply.writeString(appCrid);
                break;
            case 1: // init
                inits++;
                break;
            case 2: // sendWrappers
                wrappers.clear();
                wrappers.addAll(data.createTypedArrayList(Channel.CREATOR));
                break;
            case 3: // getWrappers
                reply.writeTypedList(visible());
                break;
            case 4: // startWrapper
                Channel channel = data.readInt() != 0 ? Channel.CREATOR.createFromParcel(data) : null;
                started.put(channel == null ? null : channel.displayName, data.createTypedArrayList(Content.CREATOR));
                reply.writeInt(1);
                break;
            default: // release
                break;
        }
        return true;
    }
}
