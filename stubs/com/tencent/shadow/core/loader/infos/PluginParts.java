// Stand-in for Tencent Shadow's PluginParts, written from this project's callers: the pieces of one
// loaded plugin.
package com.tencent.shadow.core.loader.infos;

import android.content.res.Resources;

import com.tencent.shadow.core.loader.classloaders.PluginClassLoader;
import com.tencent.shadow.core.loader.managers.PluginPackageManager;
import com.tencent.shadow.core.runtime.ShadowApplication;

public class PluginParts {
    private final ShadowApplication application;
    private final PluginClassLoader classLoader;
    private final Resources resources;
    private final PluginPackageManager pluginPackageManager;

    public PluginParts(ShadowApplication application, PluginClassLoader classLoader, Resources resources,
                       PluginPackageManager pluginPackageManager) {
        this.application = application;
        this.classLoader = classLoader;
        this.resources = resources;
        this.pluginPackageManager = pluginPackageManager;
    }

    public ShadowApplication getApplication() {
        return application;
    }

    public PluginClassLoader getClassLoader() {
        return classLoader;
    }

    public Resources getResources() {
        return resources;
    }

    public PluginPackageManager getPluginPackageManager() {
        return pluginPackageManager;
    }
}
