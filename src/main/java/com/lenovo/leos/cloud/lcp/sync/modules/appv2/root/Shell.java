/*
 * Common contract for root shells: run one command or a list and return a CommandResult;
 * NacShellExecutor and SuperuserShell implement it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import java.io.IOException;
import java.util.List;

public abstract class Shell {
    /**
     * execute a command.
     */
    public abstract CommandResult execute(String cmd) throws IOException;

    /**
     * execute one command list
     */
    public abstract CommandResult execute(List<String> commands) throws IOException;
}
