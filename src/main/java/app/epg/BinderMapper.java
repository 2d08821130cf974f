package app.epg;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Turns a bound binder into the interface of the service behind it.
 */
public interface BinderMapper {
    /**
     * RemoteServiceCaller casts the result to the service class it was asked for.
     */
    IInterface asInterface(IBinder binder);
}
