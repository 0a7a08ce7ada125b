// Stand-in for Tencent Shadow's CoreLoaderFactory: what its dynamic loader calls to build a plugin loader.
package com.tencent.shadow.dynamic.loader.impl;

import android.content.Context;

import com.tencent.shadow.core.loader.ShadowPluginLoader;

public interface CoreLoaderFactory {
    ShadowPluginLoader build(Context hostAppContext);
}
