/*
 * Fetches the merchant terminal config synchronously and stores it in result. When notifyOnDone is
 * set it is delivered as a GET_MERCHANT_TERM_CONFIG event. getResult() returns null, so callers
 * get the value only through the event.
 */
package com.talvilin.middleware.device;

class GetMerchantTermConfigTask extends UpdateTask {

	final TaskFactory factory;

	GetMerchantTermConfigTask(TaskFactory factory, CommListener notifier, Object lock, boolean notifyOnDone) {
		super(notifier, lock, notifyOnDone);
		this.factory = factory;
	}

	@Override
	DeviceCommand getTaskType() {
		return DeviceCommand.GET_MERCHANT_TERM_CONFIG;
	}

	@Override
	public void run() {
		running = true;
		result = factory.taskHelper.getTerminalConfig();
		if(notifyOnDone)taskListener.onEvent(getTaskType(), result);
		started = true;
	}

	@Override
	void execute() {
		run();
	}

	@Override
	Object getResult() {
		return null;
	}

}
