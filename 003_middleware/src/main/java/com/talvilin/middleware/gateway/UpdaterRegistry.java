/*
 * Holds the update callback and device in static fields for UpdateExceptionHandler to read when it
 * is constructed. Set both beforehand, because that constructor copies whatever is stored at that
 * moment, including null.
 */
package com.talvilin.middleware.gateway;

class UpdaterRegistry {

    static UpdaterRegistry instance;
    private static UpdateCallback updateCallback;
    private static Device device;

    private UpdaterRegistry() {}

    static UpdaterRegistry getInstance() {
        if (instance == null)
            instance = new UpdaterRegistry();

        return instance;
    }

    static void setUpdateCallback(UpdateCallback callback) {
        updateCallback = callback;
    }

    static void setDevice(Device updatedDevice) {
        device = updatedDevice;
    }

    public static UpdateCallback getUpdateCallback() {
        return updateCallback;
    }

    public static Device getDevice() {
        return device;
    }
}
