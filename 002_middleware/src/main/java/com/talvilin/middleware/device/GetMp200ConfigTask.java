/*
 * Reads the user config synchronously through the ManifestLoader into result. It marks the task
 * started before the optional GET_MP200_CONFIG event and returns the same value from getResult().
 */
package com.talvilin.middleware.device;

class GetMp200ConfigTask extends UpdateTask {

	final TaskFactory factory;

	protected GetMp200ConfigTask(TaskFactory factory, CommListener notifier, Object lock, boolean notifyOnDone) {
		super(notifier, lock, notifyOnDone);
		this.factory = factory;
	}

	@Override
	DeviceCommand getTaskType() {
		return DeviceCommand.GET_MP200_CONFIG;
	}

	@Override
	public void run() {
		running = true;
		result = factory.taskHelper.getUserConfig();
		started = true;
		if(notifyOnDone)taskListener.onEvent(getTaskType(), result);
	}

	@Override
	void execute() {
		run();
	}

	@Override
	Object getResult() {
		return result;
	}
}
