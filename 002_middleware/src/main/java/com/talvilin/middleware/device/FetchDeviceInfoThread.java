package com.talvilin.middleware.device;

/**
 * Fetches the device information for the MP200 on a background thread
 */
class FetchDeviceInfoThread extends Thread {
    final MP200Device device;

    FetchDeviceInfoThread(MP200Device device) {
        this.device = device;
    }

    /**
     * Runs the device-info fetch with true, off the calling thread.
     */
    @Override
    public void run() {
        this.device.updateManager.fetchDeviceInfo(true);
    }
}
