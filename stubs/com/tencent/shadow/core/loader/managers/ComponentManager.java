// Stand-in for Tencent Shadow's ComponentManager, written from this project's callers: each service
// call answers "not handled" (first element FALSE), so the caller goes on to the system's own call.
package com.tencent.shadow.core.loader.managers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Pair;

import com.tencent.shadow.core.loader.infos.ContainerProviderInfo;
import com.tencent.shadow.core.runtime.ShadowContext;

import kotlin.Unit;

public abstract class ComponentManager {
    public abstract ComponentName onBindContainerActivity(ComponentName pluginActivity);

    public abstract ContainerProviderInfo onBindContainerContentProvider(ComponentName pluginContentProvider);

    public Pair<Boolean, Boolean> bindService(ShadowContext context, Intent intent, ServiceConnection conn, int flags) {
        return new Pair<>(Boolean.FALSE, Boolean.FALSE);
    }

    public Pair<Boolean, ComponentName> startService(ShadowContext context, Intent intent) {
        return new Pair<>(Boolean.FALSE, null);
    }

    public Pair<Boolean, Boolean> stopService(ShadowContext context, Intent intent) {
        return new Pair<>(Boolean.FALSE, Boolean.FALSE);
    }

    public Pair<Boolean, Unit> unbindService(ShadowContext context, ServiceConnection conn) {
        return new Pair<>(Boolean.FALSE, null);
    }
}
