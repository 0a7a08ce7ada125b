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
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ServiceConnection serviceConnection;

    /**
     * The component name argument is not stored. Callbacks use the name read from each transaction
     * instead.
     */
    public TransportServiceConnectionBinder(ServiceConnection serviceConnection, ComponentName componentName) {
        this.serviceConnection = serviceConnection;
    }

    @Override
    public boolean onTransact(int n, Parcel parcel, Parcel parcel2, int n2)
            throws RemoteException {
        // Code 1 is connect and code 2 is disconnect. For 1598968902 the reply holds only the
        // descriptor string. Every other code falls through to Binder.
        if (n != 1) {
            if (n != 2) {
                if (n == 1598968902) {
                    parcel2.writeString(PluginServiceConnection.DESCRIPTOR);
                    return true;
                }
                return super.onTransact(n, parcel, parcel2, n2);
            }
            parcel.enforceInterface(PluginServiceConnection.DESCRIPTOR);
            // A leading int of 0 means no ComponentName follows, so null is passed on.
            ComponentName componentName = parcel.readInt() != 0
                    ? ComponentName.CREATOR.createFromParcel(parcel) : null;
            mainHandler.post(new ServiceDisconnectedRunnable(this, componentName));
            parcel2.writeNoException();
            return true;
        }
        parcel.enforceInterface(PluginServiceConnection.DESCRIPTOR);
        final ComponentName finalName;
        ComponentName componentName = parcel.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(parcel) : null;
        finalName = componentName;
        // A null service is only logged and is still posted to the connection.
        IBinder iBinder = parcel.readStrongBinder();
        if (iBinder == null) {
            Log.e("[x7_shadow_log]", "PluginServiceTransportConnectionBinder onTransact service is null: " + componentName);
        }
        mainHandler.post(new ServiceConnectedRunnable(this, componentName, iBinder));
        if (iBinder != null) {
            // If the remote process dies, a disconnect is reported. This call runs directly on the
            // notifying thread, not through mainHandler.
            iBinder.linkToDeath(new IBinder.DeathRecipient() {

                @Override
                public void binderDied() {
                    serviceConnection.onServiceDisconnected(finalName);
                }
            }, 0);
        }
        parcel2.writeNoException();
        return true;
    }
}
