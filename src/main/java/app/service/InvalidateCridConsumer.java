package app.service;

import android.content.Intent;
import android.util.Log;

import java.util.function.Consumer;

import app.epg.RemoteServiceCaller;
import app.remote.WrappersService;
import uk.co.ixnera.mdsclient.services.InvalidateWrapperCridService;

/**
 * For each package name, calls its MDS_CLIENT_SIGNAL service in Mode.OFF; a failed call is logged,
 * not rethrown, so the remaining packages still run.
 */
public final class InvalidateCridConsumer implements Consumer {
    public final InvalidateWrapperCridService service;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        InvalidateWrapperCridService invalidateWrapperCridService = this.service;
        String str = (String) obj;
        try {
            // setPackage pins the intent to that one package.
            new RemoteServiceCaller(invalidateWrapperCridService).callService(WrappersService.class, new Intent("uk.co.ixnera.action.MDS_CLIENT_SIGNAL").setPackage(str), Mode.OFF, new InvalidateCallback(invalidateWrapperCridService, str));
        } catch (RemoteServiceCaller.RemoteServiceException e) {
            invalidateWrapperCridService.logger.logThrowable(Log.ERROR, "Couldn't invalidate CRID for ".concat(String.valueOf(str)), e);
        }
    }

    public InvalidateCridConsumer(InvalidateWrapperCridService service) {
        this.service = service;
    }
}
