package com.smwl.smsdk.appHostLib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import com.tencent.shadow.core.loader.classloaders.PluginClassLoader;
import com.tencent.shadow.core.loader.managers.ComponentManager;
import com.tencent.shadow.core.runtime.ShadowApplication;

/**
 * How the host app learns of plugin loads: it registers a Callback, which the loader calls before
 * and after each load.
 */
public final class LoadPluginCallback {
    private static volatile Callback callback;

    public static Callback getCallback() {
        return callback;
    }

    public static void setCallback(Callback callback) {
        LoadPluginCallback.callback = callback;
    }

    public interface Callback {
        void beforeLoadPlugin(String partKey);

        void afterLoadPlugin(String partKey, ApplicationInfo applicationInfo, PluginClassLoader classLoader,
                             Resources resources, Context applicationContext, ShadowApplication application,
                             ComponentManager componentManager);
    }
}
