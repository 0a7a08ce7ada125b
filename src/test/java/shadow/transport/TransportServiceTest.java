/*
 * Robolectric tests of how TransportServiceComponentManager routes a plugin's service calls across
 * the transport binder. Before each test a new transport is started and "nim-part" loaded, so the
 * manager, the plugin context and one live PluginProcessService belong together. NIM components
 * are expected to reach the transport, while other intents, a null or dead binder and a manager
 * with no plugin loader fall back to the base answers. Connection callbacks are expected only once
 * the main looper runs. Several tests put crafted binders into pluginLoader.remoteBinder to
 * control the replies.
 */
package shadow.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shadow.transport.TransportExample.PLUGIN_PACKAGE;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Pair;

import com.smwl.smsdk.appHostLib.LoadPluginCallback;
import com.tencent.shadow.core.runtime.ShadowApplication;
import com.tencent.shadow.dynamic.host.PluginProcessService;
import com.tencent.shadow.dynamic.loader.impl.CoreLoaderFactoryImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransportServiceTest {
    /**
     * The transport echoes this component back in its connection calls, so it appears in the
     * expected events.
     */
    private static final ComponentName NIM =
            new ComponentName(PLUGIN_PACKAGE, "com.netease.nimlib.service.NimService");

    /**
     * RecordingConnection records the class name and whether the callback ran on the main thread,
     * so "main" here asserts the thread too.
     */
    private static final String CONNECTED = "connected " + NIM.getClassName() + " main";
    private static final String DISCONNECTED = "disconnected " + NIM.getClassName() + " main";

    private final Application application = RuntimeEnvironment.getApplication();
    private PluginProcessService transport;
    private TransportServiceComponentManager manager;
    private ShadowApplication plugin;
    /**
     * One connection reused across calls, so rebind and unbind find the same entry in
     * manager.connections.
     */
    private final RecordingConnection connection = new RecordingConnection();

    @Before
    public void loadPlugin() {
        // Static state is cleared so a hook or callback left by another test doesn't carry over.
        PackageManagerHook.installed = false;
        LoadPluginCallback.setCallback(null);
        transport = TransportExample.startTransport(application);
        TransportPluginLoader loader = TransportExample.loadPlugin(application, "nim-part");
        manager = (TransportServiceComponentManager) loader.getComponentManager();
        plugin = loader.getPluginParts("nim-part").getApplication();
    }

    @Test
    public void bindReachesTheConnectionOnTheMainThreadAndRebindReusesItsBinder() {
        // (true, true): handled by the transport and bound.
        assertEquals(new Pair<>(true, true), manager.bindService(plugin, new Intent().setComponent(NIM), connection, 0));
        TransportServiceConnectionBinder binder = manager.connections.get(connection);
        // The transport calls the connection binder during the bind, yet nothing is recorded until
        // the main looper runs, so delivery is posted there.
        assertEquals(List.of(), connection.events);
        idleMainLooper();
        assertEquals(List.of(CONNECTED), connection.events);

        manager.bindService(plugin, new Intent().setComponent(NIM), connection, 0);
        // A rebind reuses the connection's binder, so the transport keeps one entry for it.
        assertSame(binder, manager.connections.get(connection));
    }

    @Test
    public void transportDisconnectReachesTheConnectionOnTheMainThread() {
        manager.bindService(plugin, new Intent().setComponent(NIM), connection, 0);
        // onDestroy sends code 2 to each still-bound connection; like the connect, the disconnect
        // waits on the main looper.
        transport.onDestroy();
        assertEquals(List.of(), connection.events);
        idleMainLooper();
        assertEquals(List.of(CONNECTED, DISCONNECTED), connection.events);
    }

    @Test
    public void startAnswersTheComponentAndANullAnswerFallsBack() {
        ComponentName job = new ComponentName(PLUGIN_PACKAGE, "com.netease.nimlib.job.NIMJobService");
        // Code 5 records the component and writes it back, so the answer carries the same
        // ComponentName.
        assertEquals(new Pair<>(true, job), manager.startService(plugin, new Intent().setComponent(job)));

        // Replies with no exception followed by 0, the marker for a null ComponentName, so the
        // manager falls back to (false, null).
        manager.pluginLoader.remoteBinder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            }
        };
        assertEquals(new Pair<>(false, null), manager.startService(plugin, new Intent().setComponent(job)));
    }

    @Test
    public void stopAnswersWhetherTheServiceWasStarted() {
        manager.startService(plugin, new Intent().setComponent(NIM));
        // The first stop finds the started component; the second still counts as handled but
        // reports false.
        assertEquals(new Pair<>(true, true), manager.stopService(plugin, new Intent().setComponent(NIM)));
        assertEquals(new Pair<>(true, false), manager.stopService(plugin, new Intent().setComponent(NIM)));
    }

    @Test
    public void unbindSendsTheBoundConnectionAndAnUnknownOneGoesToTheBase() {
        manager.bindService(plugin, new Intent().setComponent(NIM), connection, 0);
        // Unbind gives Unit, seen here as null, and drops the manager's entry for the connection.
        assertEquals(new Pair<>(true, null), manager.unbindService(plugin, connection));
        assertTrue(manager.connections.isEmpty());
        // The transport forgot the connection, so its death no longer reaches it.
        transport.onDestroy();
        idleMainLooper();
        // Code 8 removed the connection, so onDestroy had nothing to tell it.
        assertEquals(List.of(CONNECTED), connection.events);

        // A connection that was never bound has no entry and gets the base answer.
        assertEquals(new Pair<>(false, null), manager.unbindService(plugin, new RecordingConnection()));
    }

    @Test
    public void callsWhileTheRemoteBinderIsNullGoToTheBase() {
        manager.bindService(plugin, new Intent().setComponent(NIM), connection, 0);
        // With no remote binder each call below takes the base path, even unbinding a connection
        // that was bound.
        manager.pluginLoader.remoteBinder = null;
        assertEquals(new Pair<>(false, null), manager.unbindService(plugin, connection));
        assertEquals(new Pair<>(false, false), manager.bindService(plugin, new Intent().setComponent(NIM), connection, 0));
        assertEquals(new Pair<>(false, null), manager.startService(plugin, new Intent().setComponent(NIM)));
        assertEquals(new Pair<>(false, false), manager.stopService(plugin, new Intent().setComponent(NIM)));
    }

    @Test
    public void otherIntentsAndCallsBeforeTheTransportIsSetGoToTheBase() {
        List<Integer> transactions = new ArrayList<>();
        // Records any transaction code and answers none, so a non-empty list would show that an
        // intent reached the transport.
        manager.pluginLoader.remoteBinder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                transactions.add(code);
                return false;
            }
        };
        // A plugin class other than NIM's, and an intent carrying only an action.
        for (Intent other : new Intent[]{new Intent().setClassName(PLUGIN_PACKAGE, "com.example.OtherService"),
                new Intent("com.example.NimService")}) {
            assertEquals(new Pair<>(false, false), manager.bindService(plugin, other, connection, 0));
            assertEquals(new Pair<>(false, null), manager.startService(plugin, other));
            assertEquals(new Pair<>(false, false), manager.stopService(plugin, other));
        }
        // None of the six calls reached the binder.
        assertEquals(List.of(), transactions);

        // Built but never loaded, so this manager has no plugin loader, and NIM calls still get
        // the base answers.
        TransportServiceComponentManager unset =
                (TransportServiceComponentManager) new CoreLoaderFactoryImpl().build(application).getComponentManager();
        assertEquals(new Pair<>(false, false), unset.bindService(plugin, new Intent().setComponent(NIM), connection, 0));
        assertEquals(new Pair<>(false, null), unset.startService(plugin, new Intent().setComponent(NIM)));
    }

    @Test
    public void afterTheTransportDiesTheNextCallFallsBackAndTheRefreshRebinds() {
        // From here the first transport's binders throw DeadObjectException.
        transport.onDestroy();
        PluginLoaderProxy proxy = manager.pluginLoader;
        IBinder dead = proxy.remoteBinder;
        // A live transport is registered before the next call for the refresh to bind to.
        TransportExample.startTransport(application);

        // The first call after the death falls back instead of throwing, and starts the refresh
        // awaited below.
        assertEquals(new Pair<>(false, null), manager.startService(plugin, new Intent().setComponent(NIM)));
        TransportExample.idleUntil(() -> proxy.remoteBinder != dead);
        // The manager keeps its PluginLoaderProxy; only the binder inside it is replaced.
        assertSame(proxy, manager.pluginLoader);
        assertNotSame(dead, proxy.remoteBinder);
        assertEquals(new Pair<>(true, NIM), manager.startService(plugin, new Intent().setComponent(NIM)));
    }

    private static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records each callback with the thread it ran on, telling delivery on the main looper apart
     * from a call made directly by the transport.
     */
    private static class RecordingConnection implements ServiceConnection {
        final List<String> events = new ArrayList<>();

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            events.add("connected " + name.getClassName() + (onMain() ? " main" : " other"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            events.add("disconnected " + name.getClassName() + (onMain() ? " main" : " other"));
        }

        private static boolean onMain() {
            return Looper.myLooper() == Looper.getMainLooper();
        }
    }
}
