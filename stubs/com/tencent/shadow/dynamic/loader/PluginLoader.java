// Stand-in for Tencent Shadow's PluginLoader binder interface: its descriptor.
package com.tencent.shadow.dynamic.loader;

public interface PluginLoader {
    String DESCRIPTOR = PluginLoader.class.getName();
}
