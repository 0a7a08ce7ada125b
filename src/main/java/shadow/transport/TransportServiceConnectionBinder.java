/*
 * Local binder whose onTransact decodes the callback parcels by hand. Each parcel begins with
 * PluginServiceConnection.DESCRIPTOR, then a presence flag and an optional ComponentName, and
 * connect parcels add the service binder. Decoding happens on the binder thread, and the events
 * themselves are posted as runnables.
 */
package shadow.transport;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.shadow.dynamic.loader.PluginServiceConnection;

/**
 * Receives service connection callbacks from the transport service process
 * and forwards them to the plugin's ServiceConnection on the main thread.
 */
public class TransportServiceConnectionBinder
        extends Binder {
    /**
     * Handler on the main looper, so posted callbacks run in post order on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ServiceConnection serviceConnection;

    public TransportServiceConnectionBinder(ServiceConnection serviceConnection, ComponentName componentName) {
        this.serviceConnection = serviceConnection;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Code 1 is connect and code 2 is disconnect. For INTERFACE_TRANSACTION the reply holds only the
        // descriptor string. Every other code falls through to Binder.
        if (code != 1) {
            if (code != 2) {
                if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(PluginServiceConnection.DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(PluginServiceConnection.DESCRIPTOR);
            // A zero flag means no name was sent, and the callback receives null.
            ComponentName componentName = data.readInt() != 0
                    ? ComponentName.CREATOR.createFromParcel(data) : null;
            mainHandler.post(new ServiceDisconnectedRunnable(this, componentName));
            // The reply is written before the callback runs, so the remote caller never waits for
            // the plugin's handling.
            reply.writeNoException();
            return true;
        }
        data.enforceInterface(PluginServiceConnection.DESCRIPTOR);
        final ComponentName componentName = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
        IBinder service = data.readStrongBinder();
        // A null service is logged but still delivered, and no death link is made for it.
        if (service == null) {
            Log.e("[x7_shadow_log]", "PluginServiceTransportConnectionBinder onTransact service is null: " + componentName);
        }
        mainHandler.post(new ServiceConnectedRunnable(this, componentName, service));
        if (service != null) {
            // If the service's process dies, the plugin gets onServiceDisconnected directly on the
            // binder thread that delivers the death notice, not through mainHandler.
            service.linkToDeath(new IBinder.DeathRecipient() {

                @Override
                public void binderDied() {
                    serviceConnection.onServiceDisconnected(componentName);
                }
            }, 0);
        }
        reply.writeNoException();
        return true;
    }
}
