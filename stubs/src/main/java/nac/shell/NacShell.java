package nac.shell;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone vendor's privileged shell service (part of the vendor's system image, not
 * available): no such service exists here, so create() answers null, as on a phone without it,
 * and callers fall back to su.
 */
public class NacShell {
    private final List<String> commands = new ArrayList<String>();

    private NacShell() {
    }

    /** The vendor shell, or null when the system has none (always, here). */
    public static NacShell create(Context context) {
        return null;
    }

    public NacShell addCommands(String command) {
        commands.add(command);
        return this;
    }

    /** Hands the queued commands to the vendor service; there is none here. */
    public void start() {
        throw new IllegalStateException("no vendor shell on this system");
    }
}
