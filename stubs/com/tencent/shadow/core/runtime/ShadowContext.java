// Stand-in for Tencent Shadow's ShadowContext: a plugin's context over the host's.
package com.tencent.shadow.core.runtime;

import android.content.Context;
import android.content.ContextWrapper;

public class ShadowContext extends ContextWrapper {
    public ShadowContext(Context base) {
        super(base);
    }
}
