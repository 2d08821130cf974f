/*
 * A hand-written binder interface for the signing service. Stub.asInterface returns the service
 * object itself when it lives in this process, and otherwise returns a Proxy. The Proxy marshals
 * signCsr into a transaction: interface token, then the CSR bytes, and on return any remote
 * exception, then the result bytes. The service side must read the data in the same order.
 */
package app.signing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The signing app's service: signs the DER certificate signing request and returns the signed
 * certificate chain (X.509, leaf first).
 */
public interface CsrSigner extends IInterface {

    byte[] signCsr(byte[] csr) throws RemoteException;

    public static abstract class Stub extends Binder implements CsrSigner {

        /**
         * The token that is written first, which the receiving side compares against its own
         * descriptor, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "uk.co.ixnera.signing.CsrSigner";
        /**
         * signCsr is the first and only transaction code of this interface.
         */
        static final int TRANSACTION_signCsr = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public static class Proxy implements CsrSigner {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public byte[] signCsr(byte[] csr) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(csr);
                    // Flag 0 makes the call synchronous, so it blocks until the service has filled
                    // the reply.
                    this.remote.transact(TRANSACTION_signCsr, data, reply, 0);
                    // Rethrows any exception the service wrote to the reply before the result
                    // bytes are read.
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    // The parcels return to the pool in finally, even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static CsrSigner asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // This is non-null only for a Binder in this process that registered itself under this
            // descriptor; for a remote binder a Proxy is built instead.
            IInterface intf = binder.queryLocalInterface(DESCRIPTOR);
            if (intf instanceof CsrSigner) {
                return (CsrSigner) intf;
            }
            return new Proxy(binder);
        }
    }
}
