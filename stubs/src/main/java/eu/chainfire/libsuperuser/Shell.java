package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the libsuperuser root-shell library (served by no registry): only the members the
 * app calls. Commands run through the su command that the setting "app.root.su" names (default
 * "su" on the PATH), one su process per command list; where there is no su, SU.available() is
 * false and every command reports the exit code SHELL_DIED.
 */
public class Shell {
    public static final int SHELL_DIED = -2;

    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    static String suCommand() {
        return System.getProperty("app.root.su", "su");
    }

    /** Runs the commands in one su process: its exit code and output, or SHELL_DIED. */
    static int run(List<String> commands, List<String> output) {
        try {
            Process p = new ProcessBuilder(suCommand()).redirectErrorStream(true).start();
            Writer in = new OutputStreamWriter(p.getOutputStream(), "UTF-8");
            for (String c : commands) {
                in.write(c + "\n");
            }
            in.write("exit\n");
            in.close();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            for (String line; (line = out.readLine()) != null;) {
                output.add(line);
            }
            return p.waitFor();
        } catch (Exception e) {
            return SHELL_DIED;
        }
    }

    public static class SU {
        /** Whether a su exists and gives uid 0. */
        public static boolean available() {
            List<String> output = new ArrayList<String>();
            return run(Arrays.asList("id"), output) == 0 && output.toString().contains("uid=0");
        }
    }

    public static class Builder {
        public Builder useSU() {
            return this;
        }

        /** Standard error is always read with the output. */
        public Builder setWantSTDERR(boolean want) {
            return this;
        }

        public Builder setWatchdogTimeout(int seconds) {
            return this;
        }

        public Builder setMinimalLogging(boolean minimal) {
            return this;
        }

        /** Opens the shell; the listener hears 0 when su runs, SHELL_DIED when it doesn't. */
        public Interactive open(OnCommandResultListener listener) {
            Interactive shell = new Interactive();
            shell.addCommand(new String[] { "true" }, 0, listener);
            return shell;
        }
    }

    /** Runs command lists in order on one worker thread. */
    public static class Interactive {
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private Future<?> last;

        public void addCommand(String[] commands, int code, OnCommandResultListener listener) {
            addCommand(Arrays.asList(commands), code, listener);
        }

        public synchronized void addCommand(final List<String> commands, final int code,
                final OnCommandResultListener listener) {
            last = worker.submit(new Runnable() {
                @Override
                public void run() {
                    List<String> output = new ArrayList<String>();
                    int exit = Shell.run(commands, output);
                    listener.onCommandResult(code, exit, output);
                }
            });
        }

        /** Waits until every command added so far has run. */
        public boolean waitForIdle() {
            Future<?> pending;
            synchronized (this) {
                pending = last;
            }
            try {
                if (pending != null) {
                    pending.get();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
