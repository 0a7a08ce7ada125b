/*
 * Rebinds the transport service on an executor thread and points the loader's existing
 * PluginLoaderProxy at the new plugin loader binder; any failure is only logged.
 */
package shadow.transport;

import android.os.IBinder;
import android.util.Log;

import com.tencent.shadow.dynamic.host.PluginProcessService;

public class TransportRefreshTask implements Runnable{

    public final TransportPluginLoader loader;

    @Override
    public void run() {
        try {
            IBinder ib = loader.bindTransportService();
            IBinder pluginLoaderBinder = PluginProcessService.wrapBinder(ib).getPluginLoader();
            PluginLoaderProxy proxy = loader.transportProxy;
            Log.e("[x7_shadow_log] ????", "updateRemote mRemote:" + pluginLoaderBinder);
            // Changed in place, so the component manager, which holds the same proxy object, uses
            // the new binder on its next call.
            proxy.remoteBinder = pluginLoaderBinder;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[x7_shadow_log]", "createTransportServicePluginLoader remoteException error: " + e.toString());
        }
    }

    public TransportRefreshTask(TransportPluginLoader loader) {
        this.loader = loader;
    }
}
