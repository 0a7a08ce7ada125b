/*
 * Runnable walk-through and shared host steps for the transport tests. startTransport makes
 * Robolectric hand a PluginProcessService binder to any bind for the transport component.
 * loadPlugin builds the loader through CoreLoaderFactoryImpl, loads one part and turns the main
 * looper until the component manager has its plugin loader. The reflection helpers read and query
 * the IPackageManager inside the context's PackageManager. run() chains these steps and then
 * drives bind, start, stop and unbind for the NIM service and another service, the container
 * mapping, and a transport death followed by a restart, printing each answer.
 */
package shadow.transport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;

import com.smwl.smsdk.appHostLib.LoadPluginCallback;
import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.core.loader.ShadowPluginLoader;
import com.tencent.shadow.core.loader.classloaders.PluginClassLoader;
import com.tencent.shadow.core.loader.managers.ComponentManager;
import com.tencent.shadow.core.runtime.ShadowApplication;
import com.tencent.shadow.dynamic.host.PluginProcessService;
import com.tencent.shadow.dynamic.loader.impl.CoreLoaderFactoryImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The example: does the host app's part (the transport service, a LoadPluginCallback, the factory)
 * and runs each job through the loader, printing the results. Run it with
 * {@code mvn -q test -Dtest=TransportExample}; the tests reuse its host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportExample {
    /**
     * Any bindService for this host component receives the binder registered by startTransport.
     */
    static final String TRANSPORT = "com.smwl.smsdk.app.manager.MainPluginServiceProcessService";
    /**
     * The package given to each InstalledApk here, so the loaded ApplicationInfo and the hooked
     * package manager answer under it.
     */
    static final String PLUGIN_PACKAGE = "com.smwl.smsdk.plugin";

    /** Starts a transport process: a new stand-in service that binds for the transport's component. */
    static PluginProcessService startTransport(Application application) {
        // A new service object on each call, so calling again after onDestroy gives a live binder
        // while the old one stays dead.
        PluginProcessService service = Robolectric.setupService(PluginProcessService.class);
        // onBind ignores its Intent here, so null is enough; registering again under the same name
        // is how run() and the death test get a fresh transport.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TRANSPORT), service.onBind(null));
        return service;
    }

    /** Builds the loader as Shadow's dynamic loader does, loads the plugin and waits for the transport. */
    static TransportPluginLoader loadPlugin(Application application, String partKey) {
        // The same call Shadow's dynamic loader makes, so the casts below to TransportPluginLoader
        // and TransportServiceComponentManager hold.
        ShadowPluginLoader loader = new CoreLoaderFactoryImpl().build(application);
        // The path becomes the plugin's sourceDir, which LoadPluginTest checks.
        loader.loadPlugin(new InstalledApk("/data/plugins/" + partKey + ".apk", partKey, PLUGIN_PACKAGE));
        TransportServiceComponentManager manager = (TransportServiceComponentManager) loader.getComponentManager();
        // Blocking on the returned Future instead would stall, since the executor waits on the
        // main looper, which only idleUntil turns.
        idleUntil(() -> manager.pluginLoader != null);
        return (TransportPluginLoader) loader;
    }

    /** Runs the main looper until the condition holds, as the loader's executor waits on it. */
    static void idleUntil(BooleanSupplier condition) {
        // A ten-second cap, so a transport that never answers fails the test instead of looping
        // forever.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Runs what is queued now; tasks posted after this pass wait for the next iteration.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short pause gives the executor thread time to post its next step.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The context PackageManager's IPackageManager, which the hook replaces. */
    static Object hookedPackageManager(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        // The private mPM field holds the IPackageManager that the hook swaps, so reading it lets
        // tests compare the object before and after the load.
        Field mPM = pm.getClass().getDeclaredField("mPM");
        mPM.setAccessible(true);
        return mPM.get(pm);
    }

    /**
     * Called by reflection because the object may be the system manager or a hook Proxy; the
     * (String, long, int) overload is the one looked up, so the flags go as a long.
     */
    static ApplicationInfo getApplicationInfo(Object iPackageManager, String packageName) throws Exception {
        return (ApplicationInfo) iPackageManager.getClass()
                .getMethod("getApplicationInfo", String.class, long.class, int.class)
                .invoke(iPackageManager, packageName, 0L, 0);
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Cleared so this run installs the hook afresh.
        PackageManagerHook.installed = false;
        // Kept so the transport can be destroyed near the end.
        PluginProcessService transport = startTransport(application);
        LoadPluginCallback.setCallback(new LoadPluginCallback.Callback() {
            @Override
            public void beforeLoadPlugin(String partKey) {
                System.out.println("before load: " + partKey);
            }

            @Override
            public void afterLoadPlugin(String partKey, ApplicationInfo info, PluginClassLoader classLoader,
                                        Resources resources, Context context, ShadowApplication app,
                                        ComponentManager manager) {
                System.out.println("after load: " + partKey + " " + info.packageName + " " + info.sourceDir);
            }
        });
        TransportPluginLoader loader = loadPlugin(application, "nim-part");
        TransportServiceComponentManager manager = (TransportServiceComponentManager) loader.getComponentManager();
        // The plugin's ShadowApplication is the context each service call below is made from.
        ShadowApplication plugin = loader.getPluginParts("nim-part").getApplication();

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                System.out.println("connected: " + name.getClassName());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                System.out.println("disconnected: " + name.getClassName());
            }
        };
        // NimService goes to the transport; OtherService is expected to get the base answers with
        // a false first element.
        for (String service : new String[]{"com.netease.nimlib.service.NimService", "com.example.OtherService"}) {
            Intent intent = new Intent().setClassName(PLUGIN_PACKAGE, service);
            System.out.println(service + " bind: " + manager.bindService(plugin, intent, connection, 0));
            // Lets the connection's onServiceConnected, which arrives through the main looper,
            // print before the next call.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(service + " start: " + manager.startService(plugin, intent));
            System.out.println(service + " stop: " + manager.stopService(plugin, intent));
            System.out.println(service + " unbind: " + manager.unbindService(plugin, connection));
        }

        Object pm = hookedPackageManager(application);
        System.out.println("hooked package manager: " + getApplicationInfo(pm, PLUGIN_PACKAGE).sourceDir);
        for (String activity : new String[]{"com.unionpay.uppay.PayActivity", "com.example.MainActivity"}) {
            ComponentName container = manager.onBindContainerActivity(new ComponentName(PLUGIN_PACKAGE, activity));
            System.out.println(activity + " -> " + container.getClassName());
        }
        System.out.println("provider authority: " + manager.onBindContainerContentProvider(
                new ComponentName(PLUGIN_PACKAGE, "com.example.Provider")).authority);

        Intent nim = new Intent().setClassName(PLUGIN_PACKAGE, "com.netease.nimlib.service.NimService");
        manager.bindService(plugin, nim, connection, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Tells the still-bound NIM connection it is disconnected and makes the old transport's
        // binders dead.
        transport.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Kept to tell when the proxy has swapped in a fresh binder.
        IBinder dead = manager.pluginLoader.remoteBinder;
        // A live transport is registered before the next call so the refresh can bind to it.
        startTransport(application);
        // Expected to print a false first element: this call falls back and sets off the refresh
        // that the next line waits for.
        System.out.println("start on the dead transport: " + manager.startService(plugin, nim));
        idleUntil(() -> manager.pluginLoader.remoteBinder != dead);
        // With the fresh binder the start goes through the transport again.
        System.out.println("refreshed, start: " + manager.startService(plugin, nim));
    }
}
