/*
 * ComponentManager that sends start, stop, bind and unbind requests for services whose class name
 * matches isNimService to another process through pluginLoader. Every other request, and any whose
 * remote call fails, goes to the base class. Before each remote call ensureProcessAlive checks the
 * binder and may trigger deathListener. Bindings are tracked per ServiceConnection in connections,
 * so unbind knows whether to go remote. It also picks the container activity by class name and
 * derives the container provider authority from the package name.
 */
package shadow.transport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.tencent.shadow.core.loader.infos.ContainerProviderInfo;
import com.tencent.shadow.core.loader.managers.ComponentManager;
import com.tencent.shadow.core.runtime.ShadowContext;
import com.tencent.shadow.dynamic.loader.PluginLoader;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

public class TransportServiceComponentManager extends ComponentManager {
    public Context context;
    /**
     * Maps each plugin ServiceConnection to the one binder object sent to the remote side for it;
     * an entry lives from a remote bind attempt until that attempt fails or an unbind succeeds.
     */
    public Map<ServiceConnection, TransportServiceConnectionBinder> connections = new HashMap<>();
    /**
     * Set by TransportPluginLoader after it connects; null means every request goes to the base
     * class.
     */
    public PluginLoaderProxy pluginLoader;
    public DeathListener deathListener;

    public TransportServiceComponentManager(Context context) {
        this.context = context;
    }

    /**
     * Substring test on the target class name; an Intent without a component never matches.
     * Example: a class ending in NIMJobService matches, while one named ImService does not.
     */
    public final Boolean isNimService(Intent intent) {
        if (intent.getComponent() == null) return false;
        return intent.getComponent().getClassName().contains("NimService") || intent.getComponent().getClassName().contains("NIMJobService");
    }

    @Override
    public Pair<Boolean, Boolean> bindService(ShadowContext shadowContext, Intent intent, ServiceConnection serviceConnection, int flags) {
        if(isNimService(intent)) {
            if (pluginLoader != null) {

                TransportServiceConnectionBinder connectionBinder;
                // Reusing the existing binder for a repeated bind keeps one remote-side identity
                // per ServiceConnection, which unbind later sends back.
                if (connections.get(serviceConnection) == null) {
                    connectionBinder = new TransportServiceConnectionBinder(serviceConnection, intent.getComponent());
                    connections.put(serviceConnection, connectionBinder);
                } else {
                    connectionBinder = connections.get(serviceConnection);
                }

                try {
                    // ensureProcessAlive does not throw, so with a dead binder the call below
                    // fails with a RemoteException and the request falls back to the base class.
                    ensureProcessAlive();
                    Log.e("[x7_shadow_log]", "bindPluginService start");
                    // The boolean the remote side returns is discarded; once the call does not
                    // throw, the bind is reported as handled.
                    pluginLoader.bindPluginService(intent, connectionBinder, flags);
                    Log.e("[x7_shadow_log]", "bindPluginService end");
                    return new Pair<>(Boolean.TRUE, Boolean.TRUE);
                } catch (RemoteException e) {
                    // The base binds instead, so a later unbind must go to the base too.
                    connections.remove(serviceConnection);
                    e.printStackTrace();
                    Log.e("[x7_shadow_log]", "bindService exception: ", e);
                    Log.e("X7_TRANSPORT_ERROR", "bindService transport service error, service: " + intent.getComponent().getClassName());
                }
            }
        }
        return super.bindService(shadowContext, intent, serviceConnection, flags);
    }

    @Override
    public ComponentName onBindContainerActivity(ComponentName componentName) {
        // Three class-name substrings select the portrait proxy activity; anything else, such as a
        // class ending in MainActivity, gets the default proxy.
        if (componentName.getClassName().contains("UPPayWapActivity")) {
            return new ComponentName(context, "com.smwl.smsdk.x7_plugin_runtime.PluginPortraitProxyActivity");
        } else if (componentName.getClassName().contains("WebActivity")) {
            return new ComponentName(context, "com.smwl.smsdk.x7_plugin_runtime.PluginPortraitProxyActivity");
        } else if (componentName.getClassName().contains("uppay.PayActivity")) {
            return new ComponentName(context, "com.smwl.smsdk.x7_plugin_runtime.PluginPortraitProxyActivity");
        } else {
            return new ComponentName(context, "com.smwl.smsdk.x7_plugin_runtime.PluginDefaultProxyActivity");
        }
    }

    @Override
    public ContainerProviderInfo onBindContainerContentProvider(ComponentName componentName) {
        // Example: package com.example.app gives authority
        // com.example.app.contentprovider.authority.dynamic.
        String authority = componentName.getPackageName() + ".contentprovider.authority.dynamic";
        return new ContainerProviderInfo("com.tencent.shadow.runtime.container.PluginContainerContentProvider", authority);
    }

    @Override
    public Pair<Boolean, ComponentName> startService(ShadowContext shadowContext, Intent intent) {
        if(isNimService(intent)) {
            if (pluginLoader != null) {
                try {
                    ensureProcessAlive();
                    Log.e("[x7_shadow_log]", "startService start");
                    ComponentName componentName = pluginLoader.startPluginService(intent);
                    Log.e("[x7_shadow_log]", "startService end");
                    // A null name from the remote side is not treated as handled, so the base
                    // class also tries to start the service.
                    if (componentName != null) {
                        Log.e("[x7_shadow_log]", "startService end with not null, componentName: " + componentName.getClassName());
                        return new Pair<>(Boolean.TRUE, componentName);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e("[x7_shadow_log]", "startService exception: ", e);
                    Log.e("X7_TRANSPORT_ERROR", "startService transport service error, service: " + intent.getComponent().getClassName());
                }
            }
        }
        return super.startService(shadowContext, intent);
    }

    @Override
    public Pair<Boolean, Boolean> stopService(ShadowContext shadowContext, Intent intent) {
        if(isNimService(intent)) {
            if (pluginLoader != null) {
                try {
                    ensureProcessAlive();
                    Log.e("[x7_shadow_log]", "stopService start");
                    Boolean stopped = pluginLoader.stopPluginService(intent);
                    Log.e("[x7_shadow_log]", "stopService end");
                    // Unlike start, the remote answer is returned even when false, so the base
                    // class is not tried.
                    return new Pair<>(Boolean.TRUE, stopped);
                } catch (RemoteException e) {
                    Log.e("X7_TRANSPORT_ERROR", "stopService transport service error, service: " + intent.getComponent().getClassName());
                }
            }
        }
        return super.stopService(shadowContext, intent);
    }

    /**
     * Only checks and notifies: the refresh that deathListener starts runs asynchronously, so the
     * remote call that follows still uses the current remoteBinder. Exceptions are printed and
     * swallowed.
     */
    public final void ensureProcessAlive() {
        try {
            Log.e("[x7_shadow_log]", "sureProcessAlive start ");
            PluginLoaderProxy proxy = pluginLoader;
            if (proxy == null) {
                Log.e("[x7_shadow_log]", "transportServicePluginLoader is null: ");
                return;
            }
            IBinder remote = proxy.remoteBinder;
            // A null binder is treated like a dead one and triggers the listener.
            if (remote == null) {
                Log.e("[x7_shadow_log]", "mRemote is null: ");
                Log.e("[x7_shadow_log]", ("listener.onBinderDied()"));
                if (deathListener != null) {
                    deathListener.onBinderDied();
                }
                return;
            } else if (remote.isBinderAlive()) {
                Log.e("[x7_shadow_log]", "mRemote.isBinderAlive(): " + remote.isBinderAlive());
                return;
            } else {
                Log.e("[x7_shadow_log]", "sureProcessAlive process died: ");
                if (deathListener != null) {
                    deathListener.onBinderDied();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Pair<Boolean, Unit> unbindService(ShadowContext shadowContext, ServiceConnection serviceConnection) {
        // Only connections bound through the remote path are unbound remotely; others go to the
        // base class.
        if (connections.containsKey(serviceConnection)) {
            if (pluginLoader != null) {
                TransportServiceConnectionBinder connectionBinder = connections.get(serviceConnection);
                try {
                    ensureProcessAlive();
                        Log.e("[x7_shadow_log]", "unbindService start");
                        // Built inline with code 8: the descriptor followed by the same connection
                        // binder sent at bind time, with no result beyond the exception header.
                        Parcel data = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            data.writeInterfaceToken(PluginLoader.DESCRIPTOR);
                            data.writeStrongBinder(connectionBinder);
                            if (pluginLoader.remoteBinder == null) throw new DeadObjectException();
                            pluginLoader.remoteBinder.transact(8, data, reply, 0);
                            reply.readException();
                        } finally {
                            reply.recycle();
                            data.recycle();
                        }
                        // Removed only after the remote call succeeds; on a RemoteException the
                        // entry stays and the base class is asked to unbind instead.
                        connections.remove(serviceConnection);
                        Log.e("[x7_shadow_log]", "unbindService end");
                        return new Pair<>(Boolean.TRUE, null);
                } catch (RemoteException e) {
                    Log.e("X7_TRANSPORT_ERROR", "unbindService transport service error");
                }
            }
        }
        return super.unbindService(shadowContext, serviceConnection);
    }

    /**
     * Callback the manager fires when the remote binder is null or no longer alive.
     */
    public interface DeathListener {
        void onBinderDied();
    }
}
