/*
 * Fetches device info on a separate thread, stores it on the task, wakes one waiter, then reports
 * it to the listener.
 */
package com.talvilin.middleware.device;

class DeviceInfoThread extends Thread {

	final GetDeviceInfoTask task;

	DeviceInfoThread(GetDeviceInfoTask getKsnInfoTask) {
		task = getKsnInfoTask;
	}

	@Override
	public void run() {
		task.result = task.factory.updater.getDeviceInfo();
		{
			// Calling notify requires holding lock2's monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (task.lock2) {
				task.lock2.notify();
			}
		}
		task.taskListener.onEvent(DeviceCommand.GET_DEVICE_INFO, task.result);
	}
}
