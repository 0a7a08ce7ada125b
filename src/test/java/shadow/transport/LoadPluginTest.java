/*
 * Robolectric tests of the plugin load path built by CoreLoaderFactoryImpl. The first test starts
 * a transport, registers a recording LoadPluginCallback and loads the part "nim-part". It then
 * checks the order and arguments of the callback, and that the context's IPackageManager was
 * swapped for one that gives the plugin's ApplicationInfo while passing other packages through. It
 * also checks that a second install changes nothing. The other tests check that a failing call
 * forwarded by the hook keeps its own exception, and which host containers plugin activities and
 * providers map to.
 */
package shadow.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static shadow.transport.TransportExample.PLUGIN_PACKAGE;
import static shadow.transport.TransportExample.getApplicationInfo;
import static shadow.transport.TransportExample.hookedPackageManager;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.res.Resources;
import android.os.RemoteException;

import com.smwl.smsdk.appHostLib.LoadPluginCallback;
import com.tencent.shadow.core.loader.classloaders.PluginClassLoader;
import com.tencent.shadow.core.loader.managers.ComponentManager;
import com.tencent.shadow.core.runtime.ShadowApplication;
import com.tencent.shadow.dynamic.loader.impl.CoreLoaderFactoryImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadPluginTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void loadCallsTheCallbackAndHooksThePackageManager() throws Exception {
        // The static flag is cleared so this test's load installs the hook afresh.
        PackageManagerHook.installed = false;
        TransportExample.startTransport(application);
        // Read before the load so assertNotSame below can show the mPM object was replaced.
        Object systemPackageManager = hookedPackageManager(application);
        // Mixed contents: entries 0 and 1 are the call markers, 2 the ApplicationInfo and 3 the
        // ComponentManager, in the order the callback adds them.
        List<Object> calls = new ArrayList<>();
        LoadPluginCallback.setCallback(new LoadPluginCallback.Callback() {
            @Override
            public void beforeLoadPlugin(String partKey) {
                calls.add("before " + partKey);
            }

            @Override
            public void afterLoadPlugin(String partKey, ApplicationInfo info, PluginClassLoader classLoader,
                                        Resources resources, Context context, ShadowApplication app,
                                        ComponentManager manager) {
                calls.add("after " + partKey);
                calls.add(info);
                calls.add(manager);
            }
        });
        // The assertions below expect both callbacks to have run by the time loadPlugin returns.
        TransportPluginLoader loader = TransportExample.loadPlugin(application, "nim-part");
        // The callback is a static field, so it is cleared at once to keep later loads from
        // recording into this list.
        LoadPluginCallback.setCallback(null);

        assertEquals(List.of("before nim-part", "after nim-part"), calls.subList(0, 2));
        ApplicationInfo info = (ApplicationInfo) calls.get(2);
        assertEquals(PLUGIN_PACKAGE, info.packageName);
        // Built by TransportExample.loadPlugin as "/data/plugins/" + partKey + ".apk".
        assertEquals("/data/plugins/nim-part.apk", info.sourceDir);
        assertSame(loader.getComponentManager(), calls.get(3));

        Object hooked = hookedPackageManager(application);
        assertNotSame(systemPackageManager, hooked);
        // The same instance, not an equal copy: the hooked manager answers with the very
        // ApplicationInfo the callback received.
        assertSame(info, getApplicationInfo(hooked, PLUGIN_PACKAGE));
        // Passing other packages through leaves the host's own sourceDir as the system reports it.
        assertEquals(getApplicationInfo(systemPackageManager, application.getPackageName()).sourceDir,
                getApplicationInfo(hooked, application.getPackageName()).sourceDir);

        // Installed once per process: a later install keeps the first plugin's info.
        PackageManagerHook.installHook(application, new ApplicationInfoHolder(new ApplicationInfo()));
        // If the second install had replaced the hook, this would give the new empty
        // ApplicationInfo instead.
        assertSame(info, getApplicationInfo(hookedPackageManager(application), PLUGIN_PACKAGE));
    }

    @Test
    public void aPassedOnCallThrowsTheTargetsOwnException() {
        // Every method of this proxy throws a RemoteException.
        IPackageManager failing = (IPackageManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IPackageManager.class}, (proxy, method, args) -> {
                    throw new RemoteException("package manager died");
                });
        // The supplier builds an empty ApplicationInfo; asking for the host's package makes the
        // handler forward the call to failing.
        IPackageManager hooked = (IPackageManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IPackageManager.class},
                new PackageManagerHook.HookInvocationHandler(failing, ApplicationInfo::new));
        // A failure reached through Method.invoke comes wrapped in InvocationTargetException,
        // which a Proxy whose method doesn't declare it would turn into
        // UndeclaredThrowableException; this requires the RemoteException itself.
        assertThrows(RemoteException.class, () -> hooked.getApplicationInfo(application.getPackageName(), 0L, 0));
    }

    @Test
    public void pluginActivitiesAndProvidersMapToContainers() {
        // A freshly built loader with nothing loaded: the container mapping needs neither a
        // transport nor a load.
        TransportServiceComponentManager manager =
                (TransportServiceComponentManager) new CoreLoaderFactoryImpl().build(application).getComponentManager();
        String portrait = "com.smwl.smsdk.x7_plugin_runtime.PluginPortraitProxyActivity";
        // These three are expected in the portrait container, while MainActivity below gets the
        // default one.
        for (String activity : new String[]{"com.unionpay.UPPayWapActivity", "com.example.WebActivity",
                "com.unionpay.uppay.PayActivity"}) {
            assertEquals(new ComponentName(application, portrait),
                    manager.onBindContainerActivity(new ComponentName(PLUGIN_PACKAGE, activity)));
        }
        assertEquals(new ComponentName(application, "com.smwl.smsdk.x7_plugin_runtime.PluginDefaultProxyActivity"),
                manager.onBindContainerActivity(new ComponentName(PLUGIN_PACKAGE, "com.example.MainActivity")));

        // A fixed authority, not one derived from the provider's class name.
        assertEquals("com.smwl.smsdk.plugin.contentprovider.authority.dynamic", manager.onBindContainerContentProvider(
                new ComponentName(PLUGIN_PACKAGE, "com.example.Provider")).authority);
    }
}
