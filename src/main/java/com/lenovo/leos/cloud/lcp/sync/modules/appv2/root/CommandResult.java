/*
 * Holds the exit code and stdout lines of one shell run; a run counts as successful only when the
 * exit code is exactly 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import java.util.List;

public class CommandResult {
    private final String[] stdoutLines;
    // exit code of the commande
    private final Integer exitValue;
    /** stderr associated with the command */
    private final String stderr;
    
    public CommandResult(Integer exitValue, String stdout, String stderr) {
        // A null stdout stays null; an empty string becomes a one-element array holding "".
        this.stdoutLines = (stdout != null ? stdout.split("\n") : null);
        this.exitValue = exitValue;
        this.stderr = stderr;
    }
    
    public CommandResult(Integer exitValue, List<String> stdoutList) {
        this.exitValue = exitValue;
        // An empty list is stored as null, the same as a missing one.
        this.stdoutLines = (stdoutList != null && stdoutList.size() > 0 ? stdoutList.toArray(new String[stdoutList.size()]) : null);
        this.stderr = null;
    }
    
    public CommandResult(Integer exitValue) {
        this(exitValue, null, null);
    }
    
    public boolean isSuccess() {
        // A null exit code counts as failure.
        return exitValue != null && exitValue == 0;
    }
}
