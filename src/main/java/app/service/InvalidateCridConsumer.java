/*
 * Consumer that, for each package name it receives, binds that package's WrappersService through
 * the MDS_CLIENT_SIGNAL action and runs InvalidateCallback on it.
 */
package app.service;

import android.content.Intent;
import android.util.Log;

import java.util.function.Consumer;

import app.epg.RemoteServiceCaller;
import app.remote.WrappersService;
import uk.co.ixnera.mdsclient.services.InvalidateWrapperCridService;

public final class InvalidateCridConsumer implements Consumer<String> {
    public final InvalidateWrapperCridService service;

    @Override // java.util.function.Consumer
    public final void accept(String packageName) {
        try {
            // setPackage limits the intent to the given app, and Mode.OFF converts the binder to
            // WrappersService.
            new RemoteServiceCaller(service).callService(WrappersService.class, new Intent("uk.co.ixnera.action.MDS_CLIENT_SIGNAL").setPackage(packageName), Mode.OFF, new InvalidateCallback(service, packageName));
        } catch (RemoteServiceCaller.RemoteServiceException e) {
            // The failure is logged rather than thrown, so it never reaches the caller of accept.
            service.logger.logThrowable(Log.ERROR, "Couldn't invalidate CRID for " + packageName, e);
        }
    }

    public InvalidateCridConsumer(InvalidateWrapperCridService service) {
        this.service = service;
    }
}
