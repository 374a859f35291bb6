/*
 * Runs UpdateManager2.checkForUpdates on its own thread, so the caller does not block.
 */
package com.talvilin.middleware.device;

class UpdateRunThread extends Thread {
    final UpdateManager2 manager;

    UpdateRunThread(UpdateManager2 updateManager) {
        manager = updateManager;
    }

    @Override
    public void run() {
        manager.checkForUpdates();
    }


}
