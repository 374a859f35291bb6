/*
 * Loads the manifest synchronously through the factory's ManifestLoader and keeps it for
 * getResult(). A GET_MANIFEST event is sent only when notifyOnDone is set. On ErrorCodeException
 * the inherited handler gets the error and manifest keeps its previous value. started is set on
 * both paths.
 */
package com.talvilin.middleware.device;

import org.json.JSONObject;

class GetManifestTask extends UpdateTask {

	String logTag = GetManifestTask.class.toString();
	JSONObject manifest;
	final TaskFactory factory;

	GetManifestTask(TaskFactory factory, CommListener notifier, Object lock, boolean notifyOnDone) {
		super(notifier, lock, notifyOnDone);
		this.factory = factory;
	}

	@Override
	DeviceCommand getTaskType() {
		return DeviceCommand.GET_MANIFEST;
	}

	@Override
	public void run() {
		running = true;
		try {
			manifest = factory.taskHelper.getManifest();

			if (notifyOnDone) {
				taskListener.onEvent(getTaskType(), manifest);
			}
		} catch (ErrorCodeException e) {
			logInfo(logTag, "Exception in GetManifest");
			handleError(e);
		}
		started = true;
	}

	@Override void execute() {
		run();
	}

	@Override
	Object getResult() {
		return manifest;
	}
}
