/*
 * Runs tasks on a fixed number of threads with no buffering: when every thread is busy, submit
 * blocks the caller until a worker is free. shutdownAndWait stops new work and returns only after
 * all running tasks finish.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    private final ThreadPoolExecutor executor;

    public ThreadPool(int concurrentThreadCounts){
        executor = new ThreadPoolExecutor(concurrentThreadCounts, concurrentThreadCounts,
                1, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                rejectHandler);
    }

    public void submit(Runnable runnable){
        executor.execute(runnable);
    }

    public void shutdownAndWait() {
        executor.shutdown();
        boolean working=true;
        while(working){
            try {
                // Checks every two seconds; an interrupt is printed and the wait goes on.
                if(!executor.awaitTermination(2, TimeUnit.SECONDS)){
                    working=true;
                }else{
                    working=false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private final RejectedExecutionHandler rejectHandler =new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor theExecutor) {
            // Once the pool is shut down, a rejected task is dropped without error.
            if(theExecutor.isShutdown()) {
                return;
            }
            try {
                // Putting into the SynchronousQueue blocks until an idle worker takes the task,
                // which turns a rejection into back-pressure on the caller.
                theExecutor.getQueue().put(r);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

}
