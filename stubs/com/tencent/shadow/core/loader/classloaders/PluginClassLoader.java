// Stand-in for Tencent Shadow's PluginClassLoader: a plain class loader over the host's, as no plugin
// dex is loaded here.
package com.tencent.shadow.core.loader.classloaders;

public class PluginClassLoader extends ClassLoader {
    public PluginClassLoader(ClassLoader parent) {
        super(parent);
    }
}
