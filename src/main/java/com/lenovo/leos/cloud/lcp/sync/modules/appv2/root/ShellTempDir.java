package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;

/**
 * Where the vendor shell writes a command's output and exit files.
 */
public final class ShellTempDir {
    public static String getPath() {
        return ContextUtil.getContext().getCacheDir().getAbsolutePath() + "/shell";
    }
}
