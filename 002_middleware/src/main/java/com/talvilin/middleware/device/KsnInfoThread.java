/*
 * Runs the updater's blocking four-part KSN read off the caller's thread, wakes one waiter on the
 * task's lock, then reports the resulting map as a GET_KSN_INFO event.
 */
package com.talvilin.middleware.device;

class KsnInfoThread extends Thread {

	final GetKsnInfoTask task;

	KsnInfoThread(GetKsnInfoTask getKsnInfoTask) {
		task = getKsnInfoTask;
	}

	@Override
	public void run() {
		task.result = task.factory.updater.getKsnInfo();
		{
			synchronized (task.lock3) {
				task.lock3.notify();
			}
		}
		task.taskListener.onEvent(DeviceCommand.GET_KSN_INFO, task.result);
	}
}
