package app.epg;

import android.os.RemoteException;

/**
 * What to do with a bound remote service.
 */
public interface RemoteCall {
    /**
     * service is the bound interface, already cast to the requested class.
     */
    Object call(Object service) throws RemoteException;
}
