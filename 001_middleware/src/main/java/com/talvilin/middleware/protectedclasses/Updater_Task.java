/*
 * Abstract base for updater work items that run as a Runnable and route errors through
 * Updater_TaskExceptionHandler. Subclasses supply the task name, a plain and a value-returning
 * execution, run and kill. The constructor stores the listener, the argument object and the async
 * flag.
 */
package com.talvilin.middleware.protectedclasses;

/**
 * Base class for all updater tasks.
 */
abstract class Updater_Task extends Updater_TaskExceptionHandler implements Runnable
{
	final Object varArgs;
	final boolean runAsync;
	Updater_TaskListener taskListener;
	boolean isFinished = false, isStarted = false;
	Object retObj;
	protected Updater_Task(Updater_TaskListener taskListener, Object varArgs, boolean runAsync) 
	{
		this.taskListener = taskListener;
		this.varArgs = varArgs;
		this.runAsync = runAsync;
	}

	/**
	 * The started and finished flags are read and written under the instance monitor, so a polling
	 * thread sees updates made by other threads.
	 */
	private synchronized void setFinished(boolean isFinished){this.isFinished = isFinished;}
	protected synchronized boolean isStarted(){return isStarted;}
	synchronized void setStarted(boolean b) {isStarted = b;}
	protected synchronized boolean isFinished(){return isFinished;}

	/**
	 * What task do you want to run?
	 * 
	 */
	abstract UTASK getName();

	abstract void executeTask();

	@Override
	public abstract void run();
	abstract Object executeReturnTask();
	
	public abstract void kill();

}
