/*
 * Chooses which AIDL stub turns a bound IBinder into a typed interface. OFF and ON are the two
 * shared instances.
 */
package app.service;

import android.os.IBinder;
import android.os.IInterface;

import app.epg.BinderMapper;
import app.remote.WrappersService;
import app.signing.CsrSigner;

public final class Mode implements BinderMapper {
    public static final Mode OFF = new Mode(0);
    public static final Mode ON = new Mode(1);
    public final int value;

    public Mode(int value) {
        this.value = value;
    }

    /**
     * OFF binds a recommendation app's WrappersService, ON the signing app's CsrSigner.
     */
    @Override
    public IInterface asInterface(IBinder binder) {
        // Any value other than 0, not just 1, maps to CsrSigner.
        return value == 0 ? WrappersService.Stub.asInterface(binder) : CsrSigner.Stub.asInterface(binder);
    }
}
