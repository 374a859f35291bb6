/*
 * Holds one lazily created instance whose two listener fields are set and read through static
 * methods. Every accessor calls init() first, so no call order is needed, and a getter returns
 * null until its setter has run.
 */
package com.talvilin.middleware.device;

/**
 * Registry the error handlers read their listeners from: the device's error sink and the updater.
 */
class ServiceLocator {
    private static ServiceLocator instance;
    private ErrorListener eventListener;
    private UpdateListener updateListener;

    private ServiceLocator() {
    }

    static void init() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
    }

    static void setEventListener(ErrorListener eventListener) {
        init();
        instance.eventListener = eventListener;
    }

    static void setUpdateListener(UpdateListener updateListener) {
        init();
        instance.updateListener = updateListener;
    }

    static ErrorListener getEventListener() {
        init();
        return instance.eventListener;
    }

    static UpdateListener getUpdateListener() {
        init();
        return instance.updateListener;
    }
}
