package com.talvilin.middleware.protectedclasses;

/**
 * Updater_TaskListener
 * A listener to give results when tasks are completed
 */
interface Updater_TaskListener {
	/**
	 * Carries no result. GetMerchantCapabilities keeps its result for executeReturnTask.
	 */
	public void onTaskFinished();
	public void handleResult(UTASK name, Object result);
	/**
	 * GetMerchantCapabilities passes true here when capabilities cannot be obtained.
	 */
	public void onExceptionCaught(MP200_BaseMiddlewareException e, boolean requiresInteraction);
	public void logTask(String tag, String text);
}
