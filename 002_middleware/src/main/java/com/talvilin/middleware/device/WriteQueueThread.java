package com.talvilin.middleware.device;

import java.util.concurrent.BlockingQueue;

final class WriteQueueThread extends Thread {
    BlockingQueue queue;
    CommListener listener;
    final String tag = WriteQueueThread.class.getSimpleName();
    final Object lock = new Object();
    final TraceLogger logger;

    /**
     * @param queue    - thread safe blocking queue of tasks to execute
     * @param listener - callback listener
     */
    WriteQueueThread(BlockingQueue queue, CommListener listener) {
        this.logger = new TraceLogger(SdkState.getInstance().getLogListener());
        this.queue = queue;
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            processNext();
        }
    }

    public void processNext() {
        if (queue.size() > 0) {
            try {
                UpdateTask task = (UpdateTask) queue.take();
                task.execute();

            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
            awaitWriteResume();
        }
    }

    private void awaitWriteResume() {
        synchronized (lock) {
            try {
                logState("Locking write queue");
                lock.wait();
                logState("Write Queue resumed");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void logState(String msg) {
        int processtID = android.os.Process.myTid();
        int threadPriority = android.os.Process.getThreadPriority(processtID);
        logger.logTrace(tag, "(" + threadPriority + ") |" + msg);
    }

}
