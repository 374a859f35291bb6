/*
 * Runs queued updater tasks one at a time on its own thread: run keeps calling spinTheQ until the
 * thread is interrupted, and spinTheQ takes one task, executes it, then waits on runLock. With an
 * empty queue, spinTheQ returns at once and run calls it again. After each task, the next one
 * starts only when other code notifies runLock, which it can reach through getRunLock, or
 * interrupts the thread.
 */
package com.talvilin.middleware.protectedclasses;

import android.os.Process;

import java.util.concurrent.BlockingQueue;

final class Updater_TaskRunner extends Thread{
	final String TAG = Updater_TaskRunner.class.getSimpleName();
	BlockingQueue<Updater_Task> q;
	Updater_TaskListener listener;

	/**
	 * lockItUp waits on this object with no timeout.
	 */
	final Object runLock = new Object();
	protected final synchronized Object getRunLock(){
		return runLock;
	}


	final UELogP logs;

	Updater_TaskRunner(BlockingQueue<Updater_Task> q, Updater_TaskListener listener){
		logs = new UELogP(UEM_Singleton.getInstance().getLogger());
		this.q = q;
		this.listener = listener;
	}

	@Override
	public void run(){
		while(!this.interrupted()){
			spinTheQ();
		}
	}

	public void spinTheQ(){
		if(q.size() > 0){
			try {
				Updater_Task task = q.take();
				task.executeTask();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}

			lockItUp();
		}
	}

	private void lockItUp(){
		synchronized (runLock) {
			try {
				logT("Locking write queue");
				runLock.wait();
				logT("Write Queue resumed");
			} catch (InterruptedException e) {
				// Re-setting the interrupt flag makes run's interrupted() check true, which ends
				// the loop.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	synchronized Updater_Task pop(){
		Updater_Task task = null;
		try {
			task = q.take();
		} catch (InterruptedException e) {
			if(this.interrupted()){
				e.printStackTrace();
			}
		}
		return task;
	}

	synchronized void clearaddRunnables(){
		q.clear();
	}

	void addRunnable(Updater_Task task, boolean async){
		// Async tasks start at once on a new thread and skip both the queue and the runLock pause.
		if(async){
			Thread a = new Thread(task);
			a.start();
		}else{
			q.add(task);
		}
	}

	boolean removeRunnable(Updater_Task runnable){
		return q.remove(runnable);
	}


	void logT(String message){
		int threadid = Process.getThreadPriority(Process.myTid());
		logs.log2(TAG, "(" + threadid + ") |" + message);
	}
}
