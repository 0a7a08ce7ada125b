/*
 * Carries one disconnect event for posting to the main-thread handler; run passes the stored name,
 * possibly null, to the binder's ServiceConnection.
 */
package shadow.transport;

import android.content.ComponentName;

public final class ServiceDisconnectedRunnable
        implements Runnable {
    public final TransportServiceConnectionBinder binder;
    public final ComponentName componentName;

    public ServiceDisconnectedRunnable(TransportServiceConnectionBinder binder, ComponentName componentName) {
        this.binder = binder;
        this.componentName = componentName;
    }

    @Override
    public final void run() {
        binder.serviceConnection.onServiceDisconnected(componentName);
    }
}
