/*
 * Bound service that hands the same MdsRemoteServiceStub subclass, created with the service, to
 * every client that binds. The inner Impl keeps a reference back to its enclosing service, and
 * each bind creates a new logger before returning that binder.
 */
package uk.co.ixnera.mdsclient.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.channel2.AppLogger;

import app.remote.MdsRemoteServiceStub;

public class MdsRemoteServiceImpl extends Service {


    final public MdsRemoteServiceStub binder = new Impl();

    public class Impl extends MdsRemoteServiceStub {
        public final MdsRemoteServiceImpl service = MdsRemoteServiceImpl.this;
    }

    public AppLogger logger;

    @Override
    public IBinder onBind(Intent intent) {

        logger = new AppLogger(getApplicationContext());
        logger.log(Log.INFO, "MdsRemoteService onBind ");
        return binder;

    }

}
