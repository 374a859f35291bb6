/*
 * Shared state for update tasks: the listener, a lock argument that subclasses use as a monitor or
 * as a boolean[] of options, a result slot, and the running and started flags that run() sets.
 */
package com.talvilin.middleware.device;

abstract class UpdateTask extends TaskExceptionHandler implements Runnable {
	CommListener taskListener;
	Object result;
	boolean started = false;
	final Object lock;
	boolean running = false;
	final boolean notifyOnDone;

	protected UpdateTask(CommListener taskListener, Object lock, boolean notifyOnDone) {
		this.taskListener = taskListener;
		this.lock = lock;
		this.notifyOnDone = notifyOnDone;
	}

	abstract DeviceCommand getTaskType();

	abstract void execute();
	abstract Object getResult();
}
