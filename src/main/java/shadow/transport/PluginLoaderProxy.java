/*
 * Hand-written binder client for the plugin loader in the transport service process. Each method
 * builds a request parcel headed by PluginLoader.DESCRIPTOR, sends it over remoteBinder with a
 * fixed transaction code, and decodes the reply. Codes 5, 6 and 7 carry start, stop and bind, and
 * the remote side must read the same parcel layout. remoteBinder is public and mutable, so a
 * refresh task can swap in a new binder without replacing this object.
 */
package shadow.transport;

import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.shadow.dynamic.loader.PluginLoader;

public class PluginLoaderProxy {

    public IBinder remoteBinder;

    public PluginLoaderProxy(IBinder remote) {
        remoteBinder = remote;
    }

    public boolean bindPluginService(Intent intent, TransportServiceConnectionBinder connection, int flags) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean result;
        try {
            data.writeInterfaceToken(PluginLoader.DESCRIPTOR);
            // The 1 marks that a non-null Intent follows, the AIDL convention for parcelable
            // arguments; the receiver reads this flag before the Intent.
            data.writeInt(1);
            intent.writeToParcel(data, 0);
            // The connection binder travels as a live object, so the remote side can call back
            // into it with connect and disconnect transactions.
            data.writeStrongBinder(connection);
            data.writeInt(flags);
            // Checked after the parcel is filled; a missing binder surfaces as
            // DeadObjectException, a RemoteException subclass.
            if (remoteBinder == null) throw new DeadObjectException();
            remoteBinder.transact(7, data, reply, 0);
            // readException rethrows any exception the remote side wrote; only then is the int
            // result read, where any nonzero value means true.
            reply.readException();
            int value = reply.readInt();
            result = false;
            if (value != 0) {
                result = true;
            }
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

    public ComponentName startPluginService(Intent intent) throws RemoteException {
        ComponentName componentName = null;
        Log.e("[x7_shadow_log] ????", "startPluginService 1");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        Log.e("[x7_shadow_log] ????", "startPluginService 2");

        try {
            Log.e("[x7_shadow_log] ????", "startPluginService 3");
            data.writeInterfaceToken(PluginLoader.DESCRIPTOR);
            data.writeInt(1);
            intent.writeToParcel(data, 0);
            Log.e("[x7_shadow_log] ????", "startPluginService 4-mRemote:" + remoteBinder);
            Log.e("[x7_shadow_log] ????", "startPluginService 4: " + intent.getComponent().getClassName());
            if (remoteBinder == null) throw new DeadObjectException();
            remoteBinder.transact(5, data, reply, 0);
            Log.e("[x7_shadow_log] ????", "startPluginService 5");
            reply.readException();
            Log.e("[x7_shadow_log] ????", "startPluginService 6");
            // A nonzero flag means a ComponentName follows in the reply; zero leaves the result
            // null.
            if (reply.readInt() != 0) {
                componentName = ComponentName.CREATOR.createFromParcel(reply);
            }

            Log.e("[x7_shadow_log] ????", "startPluginService 7");
        } finally {
            reply.recycle();
            Log.e("[x7_shadow_log] ????", "startPluginService 8");
            data.recycle();
            Log.e("[x7_shadow_log]????", "startPluginService 9");
        }

        Log.e("[x7_shadow_log] ????", "startPluginService 10");
        return componentName;
    }

    public boolean stopPluginService(Intent intent) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean result;
        try {
            data.writeInterfaceToken(PluginLoader.DESCRIPTOR);
            data.writeInt(1);
            intent.writeToParcel(data, 0);
            if (remoteBinder == null) throw new DeadObjectException();
            remoteBinder.transact(6, data, reply, 0);
            reply.readException();
            int value = reply.readInt();
            result = false;
            if (value != 0) {
                result = true;
            }
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }
}
