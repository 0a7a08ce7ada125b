package com.tencent.shadow.dynamic.loader.impl;

import android.content.Context;

import com.tencent.shadow.core.loader.ShadowPluginLoader;

import shadow.transport.TransportPluginLoader;

/**
 * The start: Shadow's dynamic loader builds the plugin loader through this class.
 */
public class CoreLoaderFactoryImpl implements CoreLoaderFactory {
    @Override
    public ShadowPluginLoader build(Context hostAppContext) {
        return new TransportPluginLoader(hostAppContext);
    }
}
