/*
 * Callback handed to RemoteServiceCaller: call casts the bound interface to WrappersService, runs
 * its init and logs the package name.
 */
package app.service;

import android.os.RemoteException;
import android.util.Log;

import app.epg.RemoteCall;
import app.remote.WrappersService;
import uk.co.ixnera.mdsclient.services.InvalidateWrapperCridService;

public final class InvalidateCallback implements RemoteCall {
    public final InvalidateWrapperCridService service;
    public final String packageName;

    @Override // app.epg.RemoteCall
    public final Object call(Object wrappersService) throws RemoteException {
        ((WrappersService) wrappersService).init();
        service.logger.log(Log.INFO, "Invalidated CRID for " + packageName);
        return null;
    }

    public InvalidateCallback(InvalidateWrapperCridService service, String packageName) {
        this.service = service;
        this.packageName = packageName;
    }
}
