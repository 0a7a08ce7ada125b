// Stand-in for Tencent Shadow's InstalledApk, written from this project's callers: what the host hands
// the loader for one plugin.
package com.tencent.shadow.core.common;

public class InstalledApk {
    public final String apkFilePath;
    public final String partKey;
    public final String packageName;

    public InstalledApk(String apkFilePath, String partKey, String packageName) {
        this.apkFilePath = apkFilePath;
        this.partKey = partKey;
        this.packageName = packageName;
    }
}
