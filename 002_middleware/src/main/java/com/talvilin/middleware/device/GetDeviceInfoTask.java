/*
 * Task whose run() only starts a DeviceInfoThread and returns at once, so result stays null until
 * that thread stores the device info and notifies lock2, which is the same object as the base
 * lock.
 */
package com.talvilin.middleware.device;

class GetDeviceInfoTask extends UpdateTask {
	final TaskFactory factory;
	final Object lock2;

	protected GetDeviceInfoTask(TaskFactory factory, CommListener notifier, Object lock, boolean notifyOnDone) {
		super(notifier, lock, notifyOnDone);
		this.factory = factory;
		lock2 = lock;
	}

	@Override
	DeviceCommand getTaskType() {
		return DeviceCommand.GET_KSN_INFO;
	}

	@Override
	public void run() {
		running = true;
		new DeviceInfoThread(this).start();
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
