/*
 * Defines a binder interface for exchanging Channel and Content lists with another process, along
 * with a version query and init and release calls. Stub.asInterface returns the local
 * implementation when the binder lives in the same process and otherwise wraps the binder in
 * Proxy. Each Proxy method writes the interface token and its arguments to a fresh Parcel, makes a
 * blocking transact with its code, rethrows any remote exception and then reads the result. Both
 * parcels are recycled in a finally block. Argument order and encodings must match what the
 * receiving side reads for the same code.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.channel2.Channel;
import app.channel2.Content;

import java.util.List;

public interface WrappersService extends IInterface {

    void sendWrappers(List<Channel> wrappers, boolean changeTabs) throws RemoteException;

    String getVersion() throws RemoteException;

    boolean startWrapper(Channel channel, List<Content> players, boolean playback) throws RemoteException;

    void init() throws RemoteException;

    void release() throws RemoteException;

    List<Channel> getWrappers(boolean getPlayback) throws RemoteException;

    /**
     * Abstract base for the implementing side; its DESCRIPTOR and transaction codes form the
     * contract the Proxy writes against.
     */
    public static abstract class Stub extends Binder implements WrappersService {

        private static final String DESCRIPTOR = "uk.co.ixnera.freeviewandroidtools.services.WrappersService";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, so reordering or inserting one shifts the
         * meaning of every later code for peers built with the other numbering.
         */
        static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_init = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendWrappers = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getWrappers = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_startWrapper = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 5);

        public static class Proxy implements WrappersService {
            /**
             * The remote object's binder; asBinder returns it unchanged, and every transact goes
             * through it.
             */
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes a synchronous two-way call, so the reply is filled by the time
                    // transact returns.
                    this.remote.transact(TRANSACTION_getVersion, data, reply, 0);
                    // readException must run before the result is read: it consumes the reply
                    // header and rethrows an exception written by the remote side.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void sendWrappers(List<Channel> wrappers, boolean changeTabs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList writes a length, -1 for a null list, followed by each Channel
                    // through its own writeToParcel; the boolean that follows travels as 1 or 0.
                    data.writeTypedList(wrappers);
                    data.writeInt(changeTabs ? 1 : 0);
                    this.remote.transact(TRANSACTION_sendWrappers, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Channel> getWrappers(boolean getPlayback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(getPlayback ? 1 : 0);
                    this.remote.transact(TRANSACTION_getWrappers, data, reply, 0);
                    reply.readException();
                    // createTypedArrayList rebuilds each Channel with Channel.CREATOR and returns
                    // null when the remote side wrote a null list.
                    List<Channel> result = reply.createTypedArrayList(Channel.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startWrapper(Channel channel, List<Content> players, boolean playback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A leading int flag marks whether a Channel follows, so a null channel can be
                    // sent and told apart on the other side.
                    if ((channel != null)) {
                        data.writeInt(1);
                        channel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(players);
                    data.writeInt(playback ? 1 : 0);
                    this.remote.transact(TRANSACTION_startWrapper, data, reply, 0);
                    reply.readException();
                    // Any nonzero int from the remote side counts as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void init() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_init, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. A same-process binder registered under DESCRIPTOR yields
         * the object itself with no parcelling, and any other binder gets a Proxy.
         */
        public static WrappersService asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            IInterface intf = binder.queryLocalInterface(DESCRIPTOR);
            if (((intf != null) && (intf instanceof WrappersService))) {
                return ((WrappersService) intf);
            }
            return new Proxy(binder);
        }
    }
}
