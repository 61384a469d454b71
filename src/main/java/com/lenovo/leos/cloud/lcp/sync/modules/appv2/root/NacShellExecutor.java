/*
 * Runs commands through NacShell, whose start call returns no output. Each command's stdout is
 * therefore redirected into a timestamped file under ShellTempDir, and a final command writes 0
 * into a matching .exit file. The executor polls that marker, reads the output, and deletes both
 * files. A call succeeds only when the marker holds 0 and the output is non-empty. aborted is
 * reset at the start of each call and ends the polling early.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import nac.shell.NacShell;

public class NacShellExecutor extends Shell {
    private NacShell nacShell;
    /**
     * Null until isAvailable or a successful initNacShell sets it; after that the cached value is
     * returned.
     */
    private Boolean nacAvailable;
    private Context context;
    private boolean aborted = false;
    @Override
    public CommandResult execute(String command) throws IOException {
        NacShell nacShell = getNacShell();
        CommandResult commandResult;
        if(nacShell == null) {
            commandResult = null;
        } else {
            // The millisecond timestamp keys both file names, so two calls started in the same
            // millisecond would share them.
            long fileTag = System.currentTimeMillis();
            aborted = false;
            String outputFilePath = ShellTempDir.getPath() + "/result" + fileTag + ".txt";
            File resultFile = new File(outputFilePath);
            File resultCodeFile = new File(outputFilePath + ".exit");
            resultCodeFile.getParentFile().mkdirs();

            // Only stdout is redirected, with > replacing any earlier content.
            String newCommand = command + " > " + outputFilePath;
            String exitFile = outputFilePath + ".exit";
            // createNewFile returns false when the marker already exists or was not created; in
            // that case the call reports success with empty output and does not wait.
            boolean isMkdir = resultCodeFile.createNewFile();
            String finishCommand = "echo 0 > " + exitFile;

            long execStart = System.currentTimeMillis();
            nacShell
                    .addCommands(newCommand)
                    .addCommands(finishCommand)
                    .start();
            long execEnd = System.currentTimeMillis();

            LogUtil2.logTagged("VendorShell", "exec commands time:" + (execEnd - execStart));

            if (!isMkdir){
                commandResult = new CommandResult(0,"",null);
            } else {
                waitForResult(resultCodeFile, 100);
                long execWait = System.currentTimeMillis();
                LogUtil2.logTagged("VendorShell", "wait exec commands time:" + (execWait - execEnd));
                String result = null;
                // The marker is checked for "0" again because polling may have stopped on abort or
                // timeout; otherwise result stays null and the call fails.
                if (resultCodeFile.exists() && IoUtil.readString(new FileInputStream(resultCodeFile)).contains("0")) {
                    result = IoUtil.readString(new FileInputStream(resultFile));
                }
                resultCodeFile.delete();
                resultFile.delete();
                // Commands that print nothing end up here with exit code 1, even if they ran
                // correctly.
                if (TextUtils.isEmpty(result)){
                    commandResult = new CommandResult(1,null,null);
                } else {
                    commandResult = new CommandResult(0, result, null);
                }
            }
        }

        return commandResult;
    }

    @Override
    public CommandResult execute(List<String> commands) throws IOException {
        CommandResult cr = null;
        long fileTag = System.currentTimeMillis();
        aborted = false;
        String outputFilePath = ShellTempDir.getPath() + "/result" + fileTag + ".txt";
        File resultFile = new File(outputFilePath);
        File resultCodeFile = new File(outputFilePath + ".exit");
        resultCodeFile.getParentFile().mkdirs();
        String exitFile = outputFilePath + ".exit";
        boolean isMkdir = resultCodeFile.createNewFile();
        // Each command appends with >>, so the output of the whole list collects in one file. All
        // commands are queued on the same NacShell before the single start call.
        for (String command : commands) {
            String newCommand = command + " >> " + outputFilePath;
            getNacShell().addCommands(newCommand);
        }
        String finishCommand = "echo 0 > " + exitFile;

        long execStart = System.currentTimeMillis();
        getNacShell()
                .addCommands(finishCommand)
                .start();
        long execEnd = System.currentTimeMillis();

        LogUtil2.logTagged("VendorShell", "exec commands time:" + (execEnd - execStart));

        if (!isMkdir){
            LogUtil2.logInfo("CommandResult:isMkdir error");
            cr = new CommandResult(0,"",null);
        } else {
            waitForResult(resultCodeFile, 100);
            long execWait = System.currentTimeMillis();
            LogUtil2.logTagged("VendorShell", "wait exec commands time:" + (execWait - execEnd));
            String result = null;
            if (resultCodeFile.exists() && IoUtil.readString(new FileInputStream(resultCodeFile)).contains("0")) {
                result = IoUtil.readString(new FileInputStream(resultFile));
            }
            resultCodeFile.delete();
            resultFile.delete();
            if (TextUtils.isEmpty(result)){
                LogUtil2.logInfo("CommandResult:" + "null");
                cr = new CommandResult(1,null,null);
            } else {
                LogUtil2.logInfo("CommandResult:" + result);
                cr = new CommandResult(0, result, null);
            }
        }
        return cr;
    }

    /**
     * Whatever is computed first is kept, so a false result is not re-checked later even if a
     * NacShell could be created afterwards.
     */
    public boolean isAvailable() {
        if (nacAvailable == null) {
            nacAvailable = false;
            if(getNacShell() != null) {
                nacAvailable = true;
            }
        }

        return nacAvailable;
    }

    public NacShell getNacShell() {
        if (nacShell == null) {
            initNacShell();
        }
        return nacShell;
    }

    /**
     * Exceptions from NacShell.create are only logged and nacShell stays null, so getNacShell
     * tries again on each later call.
     */
    private void initNacShell() {
        try {
            NacShell nac = NacShell.create(context);
            LogUtil2.logInfo("NacShellCommand is "+nac);
            if (nac != null){
                nacShell = nac;
                nacAvailable = true;
            }
        } catch (Exception e) {
            LogUtil2.logError(e);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // Polls until the exit file contains "0", the shell is aborted or the retry limit is reached
    private void waitForResult(File codeFile, long millisecond) throws IOException{
        // 9000 checks at 100 ms each give about 900 seconds before giving up silently. The caller
        // then finds no 0 in the marker and reports failure.
        int maxCount = 9 * 1000;
        int currentCount = 0;
        while ((
                !aborted && (
                        !codeFile.exists() || (!IoUtil.readString(new FileInputStream(codeFile)).contains("0"))
                )
        ) && (++currentCount != maxCount)
             )
        {
            try {
                Thread.sleep(millisecond);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(aborted) {
            LogUtil2.logError("shell aborted!");
        }
    }


}
