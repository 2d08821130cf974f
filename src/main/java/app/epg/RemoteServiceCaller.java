package app.epg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.service.Mode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                throw new RemoteServiceException("cannot bind " + intent, null);
            }
            IBinder binder = binders.poll(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new RemoteServiceException("timed out connecting to " + intent, null);
            }
            return call.call(serviceClass.cast(mode.asInterface(binder)));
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
