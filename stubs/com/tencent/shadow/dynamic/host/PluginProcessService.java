// Stand-in for Tencent Shadow's PluginProcessService and the transport process it runs in, written
// from this project's callers. onBind gives the binder that wrapBinder(...).getPluginLoader() asks for
// this process's plugin-loader binder, which answers the calls as PluginLoaderProxy writes them:
// 5 start, 6 stop, 7 bind, 8 unbind. Destroying the service stands for the process's death: each
// connection still bound is told code 2, and the process's binders are dead from then on.
package com.tencent.shadow.dynamic.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.tencent.shadow.dynamic.loader.PluginLoader;
import com.tencent.shadow.dynamic.loader.PluginServiceConnection;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PluginProcessService extends Service {
    public static final String DESCRIPTOR = PluginProcessService.class.getName();
    static final int TRANSACTION_getPluginLoader = 1;

    private final Set<ComponentName> started = ConcurrentHashMap.newKeySet();
    private final Map<IBinder, ComponentName> connections = new ConcurrentHashMap<>();
    private volatile boolean dead;

    /** The binder a bound NIM service hands its connection. */
    private final IBinder serviceBinder = new ProcessBinder();

    private final IBinder pluginLoader = new ProcessBinder() {
        @Override
        boolean answer(int code, Parcel data, Parcel reply) throws RemoteException {
            data.enforceInterface(PluginLoader.DESCRIPTOR);
            switch (code) {
                // The component is only recorded and echoed back; this stub runs no plugin
                // service, unlike Shadow, which starts the plugin's service.
                case 5: {
                    ComponentName component = readComponent(data);
                    started.add(component);
                    reply.writeNoException();
                    reply.writeInt(1);
                    component.writeToParcel(reply, 0);
                    return true;
                }
                case 6: {
                    boolean wasStarted = started.remove(readComponent(data));
                    reply.writeNoException();
                    reply.writeInt(wasStarted ? 1 : 0);
                    return true;
                }
                // The connection is told at once, inside this transaction, and always receives
                // this process's single serviceBinder, unlike Shadow, which binds the plugin's own
                // service and hands over its binder.
                case 7: {
                    ComponentName component = readComponent(data);
                    IBinder connection = data.readStrongBinder();
                    data.readInt(); // flags
                    connections.put(connection, component);
                    callConnection(connection, 1, component);
                    reply.writeNoException();
                    reply.writeInt(1);
                    return true;
                }
                case 8:
                    connections.remove(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                default:
                    return false;
            }
        }
    };

    private final IBinder binder = new ProcessBinder() {
        @Override
        boolean answer(int code, Parcel data, Parcel reply) {
            if (code != TRANSACTION_getPluginLoader) return false;
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeStrongBinder(pluginLoader);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (Map.Entry<IBinder, ComponentName> entry : connections.entrySet()) {
            try {
                callConnection(entry.getKey(), 2, entry.getValue());
            } catch (RemoteException ignored) {
                // That connection's own process is gone too.
            }
        }
        connections.clear();
        dead = true;
    }

    private static ComponentName readComponent(Parcel data) {
        data.readInt(); // the marker before a non-null Intent
        return Intent.CREATOR.createFromParcel(data).getComponent();
    }

    private void callConnection(IBinder connection, int code, ComponentName component) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(PluginServiceConnection.DESCRIPTOR);
            data.writeInt(1);
            component.writeToParcel(data, 0);
            if (code == 1) data.writeStrongBinder(serviceBinder);
            connection.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** A binder of this process: alive until the service is destroyed. */
    private class ProcessBinder extends Binder {
        @Override
        public boolean isBinderAlive() {
            return !dead;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (dead) throw new DeadObjectException();
            return answer(code, data, reply) || super.onTransact(code, data, reply, flags);
        }

        boolean answer(int code, Parcel data, Parcel reply) throws RemoteException {
            return false;
        }
    }

    public static Client wrapBinder(IBinder binder) {
        return new Client(binder);
    }

    /** The caller's side of a bound PluginProcessService. */
    public static final class Client {
        private final IBinder remote;

        Client(IBinder remote) {
            this.remote = remote;
        }

        public IBinder getPluginLoader() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                remote.transact(TRANSACTION_getPluginLoader, data, reply, 0);
                reply.readException();
                return reply.readStrongBinder();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
