/*
 * Carries one connect event so it can be posted to the main-thread handler; run passes the stored
 * name and service binder to the binder's ServiceConnection.
 */
package shadow.transport;

import android.content.ComponentName;
import android.os.IBinder;

public final class ServiceConnectedRunnable
        implements Runnable {
    public final TransportServiceConnectionBinder binder;
    public final ComponentName componentName;
    public final IBinder service;

    public ServiceConnectedRunnable(TransportServiceConnectionBinder binder, ComponentName componentName, IBinder service) {
        this.binder = binder;
        this.componentName = componentName;
        this.service = service;
    }

    @Override
    public final void run() {
        binder.serviceConnection.onServiceConnected(componentName, service);
    }
}
