// Stand-in for Tencent Shadow's PluginServiceConnection binder interface: its descriptor.
package com.tencent.shadow.dynamic.loader;

public interface PluginServiceConnection {
    String DESCRIPTOR = PluginServiceConnection.class.getName();
}
