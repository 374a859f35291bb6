/*
 * Builds the UpdateTask for a DeviceCommand, giving each task this factory so it can reach the
 * shared ManifestLoader and MP200Updater. The loader is built from this factory and the updater.
 * Commands without a case return null.
 */
package com.talvilin.middleware.device;

final class TaskFactory extends TaskExceptionHandler {

	final ManifestLoader taskHelper;
	final MP200Updater updater;

	TaskFactory(MP200Updater updaterMp200) {

		this.taskHelper = new ManifestLoader(this, updaterMp200);
		this.updater = updaterMp200;
	}

	UpdateTask createTask(CommListener listener, DeviceCommand task, Object lock, boolean notifyOnDone) {
		switch (task) {
			case GET_KSN_INFO:
				return new GetKsnInfoTask(this, listener, lock, notifyOnDone);
			case GET_DEVICE_INFO:
				// notifyOnDone is forced to false here, though DeviceInfoThread sends its event
				// regardless.
				return new GetDeviceInfoTask(this, listener, lock, false);
			case GET_MERCHANT_CAPABILITIES:
				return new GetMerchantCapabilitiesTask(this, listener, lock, notifyOnDone);
			case GET_MANIFEST:
				return new GetManifestTask(this, listener, lock, notifyOnDone);
			case GET_MERCHANT_TERM_CONFIG:
				return new GetMerchantTermConfigTask(this, listener, lock, notifyOnDone);
			case GET_MP200_CONFIG:
				return new GetMp200ConfigTask(this, listener, lock, notifyOnDone);
			default:
				return null;
		}
	}
}
