/*
 * After the base loader finishes a plugin, a follow-up task hands the loaded parts to
 * LoadPluginCallback, installs PackageManagerHook with the plugin's ApplicationInfo, and connects
 * once to a separate service process. The resulting PluginLoaderProxy and a DeathListener go into
 * the TransportServiceComponentManager. The listener schedules a TransportRefreshTask on the
 * executor when the remote binder is found dead.
 */
package shadow.transport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.smwl.smsdk.appHostLib.LoadPluginCallback;
import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.core.loader.ShadowPluginLoader;
import com.tencent.shadow.core.loader.classloaders.PluginClassLoader;
import com.tencent.shadow.core.loader.infos.PluginParts;
import com.tencent.shadow.core.loader.managers.ComponentManager;
import com.tencent.shadow.core.runtime.ShadowApplication;
import com.tencent.shadow.dynamic.host.PluginProcessService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TransportPluginLoader extends ShadowPluginLoader {

    /**
     * Last binder delivered by a transport connection; it is left as is on disconnect or timeout,
     * so callers may get a stale or null value.
     */
    public IBinder transportBinder;
    /**
     * Stays null until initTransportLoader succeeds; loadPlugin uses that to connect only once.
     */
    public PluginLoaderProxy transportProxy;
    public Context context;
    public ComponentManager componentManager;

    /**
     * Binds the transport service and waits up to 20 seconds for its binder.
     */
    public final IBinder bindTransportService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, "com.smwl.smsdk.app.manager.MainPluginServiceProcessService"));
        final CountDownLatch latch = new CountDownLatch(1);

        // Each call registers a new ServiceConnection; connection callbacks arrive on the main
        // thread, so calling this from the main thread would block until the timeout.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                transportBinder = service;
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                latch.countDown();
            }
        }, Context.BIND_AUTO_CREATE);

        try {
            // The return value of await is ignored, so a timeout falls through and returns
            // whatever transportBinder holds; an interrupt is only logged.
            latch.await(20L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return transportBinder;
    }

    @Override
    public ComponentManager getComponentManager() {
        return componentManager;
    }

    public TransportPluginLoader(Context context) {
        super(context);
        this.context = context;
        // Created here so getComponentManager returns this subclass, which initTransportLoader
        // later casts back to wire in the proxy and listener.
        componentManager = new TransportServiceComponentManager(context);
    }

    public final void initTransportLoader() {
        try {
            IBinder ib = bindTransportService();
            // Exchanges the service binder for the plugin loader binder inside it; a
            // RemoteException here leaves transportProxy null, so the next loaded plugin retries.
            IBinder binder = PluginProcessService.wrapBinder(ib).getPluginLoader();
            transportProxy = new PluginLoaderProxy(binder);

            TransportServiceComponentManager manager = (TransportServiceComponentManager) componentManager;
            TransportServiceComponentManager.DeathListener listener = new TransportServiceComponentManager.DeathListener() {
                @Override
                public void onBinderDied() {
                    try {
                        Log.e("[x7_shadow_log]", "process died : getTransportServicePPSBinder");
                        // Rebinding blocks on the latch, so it runs on the loader's executor
                        // instead of the thread that found the binder dead.
                        getMExecutorService().submit(new TransportRefreshTask(TransportPluginLoader.this));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("[x7_shadow_log]", "onBinderDied  error: " + e.toString());
                    }
                }
            };
            manager.pluginLoader = transportProxy;
            manager.deathListener = listener;
        } catch (RemoteException e) {
            Log.e("[x7_shadow_log]", "createTransportServicePluginLoader remoteException error: " + e.toString());
        }
    }

    @Override
    public Future<?> loadPlugin(final InstalledApk installedApk) {
        Log.e("[x7_shadow_log]", "X7PluginLoader loadPlugin");

        // getPluginParts below looks the plugin up by this part key.
        String partKey = this.getLoadParameters(installedApk).partKey;
        if (LoadPluginCallback.getCallback() != null) {
            LoadPluginCallback.getCallback().beforeLoadPlugin(partKey);
        }
        final Future loadFuture = super.loadPlugin(installedApk);
        // The follow-up work runs on the executor because it blocks on loadFuture.
        this.getMExecutorService().submit(new Runnable() {

            @Override
            public void run() {
                try {
                    loadFuture.get();
                    PluginParts pluginParts = TransportPluginLoader.this.getPluginParts(partKey);
                    String packageName = pluginParts.getApplication().getPackageName();
                    Context applicationContext = pluginParts.getApplication().getApplicationContext();
                    ApplicationInfo applicationInfo = pluginParts.getPluginPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    PluginClassLoader classLoader = pluginParts.getClassLoader();
                    Resources resources = pluginParts.getResources();
                    ShadowApplication application = pluginParts.getApplication();
                    if (LoadPluginCallback.getCallback() != null) {
                        LoadPluginCallback.getCallback().afterLoadPlugin(partKey, applicationInfo, classLoader, resources, applicationContext, application, componentManager);
                    }

                    // The hook installs only once per process, so later plugins do not change the
                    // info it serves.
                    PackageManagerHook.installHook(applicationContext, new ApplicationInfoHolder(applicationInfo));

                    if (transportProxy == null) {
                        initTransportLoader();
                    }
                } catch (Exception e) {
                    Log.d("[x7_shadow_log]", "run: future.get() after exception: " + e);
                    e.printStackTrace();
                    // The Future of this submit is not kept, so the rethrown exception ends the
                    // task without reaching loadPlugin's caller.
                    throw (new RuntimeException(e));
                }
            }
        });
        // Completes when the base load finishes, not when the follow-up task does.
        return loadFuture;
    }
}
