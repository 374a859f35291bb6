package com.talvilin.middleware.gateway;

/**
 * Abstract superclass representing a Task dedicated to performing Updates of the EMV device.
 */
abstract class UpdateTask extends UpdaterErrorHandler implements Runnable {

    /**
     * Listener for this task.
     */
    TaskListener owner;
    boolean cancelled = false;
    boolean running = false;
    boolean finished = false;
    //The update result
    Object result;
    final Object lock;
    final boolean retryable;

    /**
     * owner, lock and retryable are set once here; lock and retryable are final for the task's
     * lifetime.
     */
    protected UpdateTask(TaskListener listener, Object lock, boolean retryable) {
        this.owner = listener;
        this.lock = lock;
        this.retryable = retryable;
    }

    /**
     * Defines the updater request type "command" that this task performs.
     */
    abstract RequestType createCommand();

    /**
     * Subclasses supply the update work here, and they must also supply Runnable's run.
     */
    abstract void execute();


}
