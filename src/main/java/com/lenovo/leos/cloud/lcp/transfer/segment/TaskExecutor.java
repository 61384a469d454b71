/*
 * Singleton that starts transfer workers on one cached thread pool shared by all transfers. Each
 * create method builds as many tasks as the odometer's thread count, all sharing that odometer and
 * pipe. It submits each task at once and gives it its Future, so that isDone, await and cancel
 * work.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import com.lenovo.leos.cloud.lcp.transfer.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.transfer.pipe.OutputPipe;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskExecutor {

    private ExecutorService executor;
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private TaskExecutor() {
        // A cached pool creates threads as needed, so every submitted worker starts at once
        // instead of waiting for a free thread.
        executor = Executors.newCachedThreadPool();
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public List<TransferTask> createWriteTasks(InputPipe inputPipe,
                                               TaskAssistant taskAssistant, WriteOdometer writeOdometer) {
        int threadCount = writeOdometer.getThreadCount();
        List<TransferTask> tasks = new ArrayList<TransferTask>(threadCount);
        for (int i = 0; i < threadCount; i++) {
            UploadTask writeTask = new UploadTask(taskAssistant, writeOdometer, inputPipe);
            Future<String> future = executor.submit(writeTask);
            writeTask.setFuture(future);
            tasks.add(writeTask);
        }
        return tasks;
    }

    public List<TransferTask> createReadTasks(OutputPipe<Serializable> outputPipe,
                                               TaskAssistant taskAssistant) throws IOException {
        // Asks the pipe for a download odometer with 3 as the requested thread count. The number
        // of tasks then follows the odometer's own count.
        ReadOdometer readOdometer = outputPipe.initSegments(3);
        int threadCount = readOdometer.getThreadCount();
        List<TransferTask> tasks = new ArrayList<TransferTask>(threadCount);
        for (int i = 0; i < threadCount; i++) {
            ReadTask task = new ReadTask(taskAssistant,readOdometer,outputPipe);
            Future<String> future = executor.submit(task);
            task.setFuture(future);
            tasks.add(task);
        }
        return tasks;
    }
}
