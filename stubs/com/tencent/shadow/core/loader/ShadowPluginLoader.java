// Stand-in for Tencent Shadow's ShadowPluginLoader, written from this project's callers: loads a plugin
// on its executor into PluginParts kept under the plugin's part key.
package com.tencent.shadow.core.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.core.loader.classloaders.PluginClassLoader;
import com.tencent.shadow.core.loader.infos.PluginParts;
import com.tencent.shadow.core.loader.managers.ComponentManager;
import com.tencent.shadow.core.loader.managers.PluginPackageManager;
import com.tencent.shadow.core.runtime.ShadowApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class ShadowPluginLoader {
    private final Context hostAppContext;
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private final Map<String, PluginParts> pluginParts = new ConcurrentHashMap<>();

    public ShadowPluginLoader(Context hostAppContext) {
        this.hostAppContext = hostAppContext;
    }

    public abstract ComponentManager getComponentManager();

    public ExecutorService getMExecutorService() {
        return mExecutorService;
    }

    public LoadParameters getLoadParameters(InstalledApk installedApk) {
        return new LoadParameters(installedApk.partKey);
    }

    public PluginParts getPluginParts(String partKey) {
        return pluginParts.get(partKey);
    }

    public Future<?> loadPlugin(final InstalledApk installedApk) {
        return mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Nothing is read from the APK in this stub: the ApplicationInfo holds only the
                // package and path, and the class loader and resources come from the host, unlike
                // Shadow, which builds them from the plugin APK.
                ApplicationInfo applicationInfo = new ApplicationInfo();
                applicationInfo.packageName = installedApk.packageName;
                applicationInfo.sourceDir = installedApk.apkFilePath;
                pluginParts.put(installedApk.partKey, new PluginParts(
                        new ShadowApplication(hostAppContext, installedApk.packageName),
                        new PluginClassLoader(hostAppContext.getClassLoader()),
                        hostAppContext.getResources(),
                        new PluginPackageManager(applicationInfo)));
            }
        });
    }

    /** What the host's load parameters say of a plugin: its part key. */
    public static class LoadParameters {
        public final String partKey;

        public LoadParameters(String partKey) {
            this.partKey = partKey;
        }
    }
}
