// Stand-in for Tencent Shadow's ShadowApplication: a plugin's application, under the plugin's package.
package com.tencent.shadow.core.runtime;

import android.content.Context;

public class ShadowApplication extends ShadowContext {
    private final String packageName;

    public ShadowApplication(Context hostAppContext, String packageName) {
        super(hostAppContext);
        this.packageName = packageName;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
