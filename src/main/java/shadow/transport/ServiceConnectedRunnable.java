package shadow.transport;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Carries one connect callback from the binder thread to the main looper. A null service or name
 * is still delivered as received.
 */
public final class ServiceConnectedRunnable
        implements Runnable {
    public final TransportServiceConnectionBinder binder;
    public final ComponentName componentName;
    public final IBinder service;

    public ServiceConnectedRunnable(TransportServiceConnectionBinder transportServiceConnectionBinder, ComponentName componentName, IBinder iBinder) {
        this.binder = transportServiceConnectionBinder;
        this.componentName = componentName;
        this.service = iBinder;
    }

    @Override
    public final void run() {
        TransportServiceConnectionBinder transportServiceConnectionBinder = this.binder;
        ComponentName componentName = this.componentName;
        IBinder iBinder = this.service;
        transportServiceConnectionBinder.serviceConnection.onServiceConnected(componentName, iBinder);
    }
}
