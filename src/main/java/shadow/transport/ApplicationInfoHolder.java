/*
 * Fixed ApplicationInfoSource that returns the ApplicationInfo passed to its constructor, the info
 * PackageManagerHook serves for the plugin package.
 */
package shadow.transport;

import android.content.pm.ApplicationInfo;

public final class ApplicationInfoHolder implements PackageManagerHook.ApplicationInfoSource {
    public final ApplicationInfo applicationInfo;

    public final ApplicationInfo getApplicationInfo() {
        return this.applicationInfo;
    }

    public ApplicationInfoHolder(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }
}
