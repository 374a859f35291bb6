/*
 * Runs an UpdateManager2 merchant-capabilities task on its own thread with the given force and
 * verify flags, the same call ForceUpdateThread makes.
 */
package com.talvilin.middleware.device;

class VerifyUpdateThread extends Thread {
    final UpdateManager2 manager;
    final boolean force;
    final boolean verify;

    VerifyUpdateThread(UpdateManager2 updateManager, boolean forceUpdate, boolean verifyUpdate) {
        manager = updateManager;
        force = forceUpdate;
        verify = verifyUpdate;
    }

    @Override
    public void run() {
        manager.createMerchantCapabilitiesTask(force, verify).execute();
    }


}
