/*
 * Binds the target with BIND_AUTO_CREATE and blocks the calling thread until onServiceConnected
 * hands over the binder or ten seconds pass. It then turns the binder into an interface with
 * mode.asInterface, casts it to serviceClass and returns whatever the RemoteCall produces. Every
 * failure leaves as a RemoteServiceException, and the finally block unbinds only when binding
 * succeeded.
 */
package app.epg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.service.Mode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Binds a service of another app, runs one call on it and unbinds again. Must not run on the main
 * thread, which delivers the connection.
 */
public class RemoteServiceCaller {
    public static final long CONNECT_TIMEOUT_SECONDS = 10;
    public final Context context;

    public RemoteServiceCaller(Context context) {
        this.context = context;
    }

    public Object callService(Class<?> serviceClass, Intent intent, Mode mode, RemoteCall call) throws RemoteServiceException {
        // The binder is set on the main thread and read by the waiting thread; the latch's
        // countDown and await make the stored value visible to the waiting thread.
        final AtomicReference<IBinder> binder = new AtomicReference<>();
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Tracks whether unbinding is needed, since unbindService throws IllegalArgumentException
        // for a connection that was never bound.
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                throw new RemoteServiceException("cannot bind " + intent, null);
            }
            if (!connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new RemoteServiceException("timed out connecting to " + intent, null);
            }
            return call.call(serviceClass.cast(mode.asInterface(binder.get())));
        } catch (RemoteServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteServiceException("remote call failed for " + intent, e);
        } finally {
            if (bound) {
                context.unbindService(connection);
            }
        }
    }

    public static class RemoteServiceException extends Exception {
        public RemoteServiceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
