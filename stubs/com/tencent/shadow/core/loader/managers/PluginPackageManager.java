// Stand-in for Tencent Shadow's plugin package manager, written from this project's callers: answers
// the loaded plugin's ApplicationInfo.
package com.tencent.shadow.core.loader.managers;

import android.content.pm.ApplicationInfo;

public class PluginPackageManager {
    private final ApplicationInfo applicationInfo;

    public PluginPackageManager(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        return applicationInfo;
    }
}
