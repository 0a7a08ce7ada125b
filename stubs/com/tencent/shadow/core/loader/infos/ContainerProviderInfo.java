// Stand-in for Tencent Shadow's ContainerProviderInfo, written from this project's callers: the host's
// container provider for a plugin provider.
package com.tencent.shadow.core.loader.infos;

public class ContainerProviderInfo {
    public final String className;
    public final String authority;

    public ContainerProviderInfo(String className, String authority) {
        this.className = className;
        this.authority = authority;
    }
}
