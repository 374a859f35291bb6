/*
 * Task whose run() only starts a KsnInfoThread and returns at once, so result stays null until
 * that thread stores the KSN map and notifies lock3, which is the same object as the base lock.
 */
package com.talvilin.middleware.device;

class GetKsnInfoTask extends UpdateTask {
	final TaskFactory factory;
	final Object lock3;

	protected GetKsnInfoTask(TaskFactory factory, CommListener notifier, Object lock, boolean notifyOnDone) {
		super(notifier, lock, notifyOnDone);
		this.factory = factory;
		lock3 = lock;
	}

	@Override
	DeviceCommand getTaskType() {
		return DeviceCommand.GET_KSN_INFO;
	}

	@Override
	public void run() {
		running = true;
		new KsnInfoThread(this).start();
		started = true;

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
