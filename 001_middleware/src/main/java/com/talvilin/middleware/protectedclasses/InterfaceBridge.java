/*
 * Holds one process-wide reference to each of four middleware callback interfaces, so one part of
 * this package can set them and another can fetch them. The references are static, so they are
 * shared whichever instance, if any, comes from getInstance. Each getter returns null until its
 * setter has run, and a later set replaces the earlier value.
 */
package com.talvilin.middleware.protectedclasses;

class InterfaceBridge {
    private InterfaceBridge(){

    }

    static InterfaceBridge instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards; the setters and
     * getters are static and need no instance.
     */
    static InterfaceBridge getInstance(){
        if(instance == null) {
            instance = new InterfaceBridge();
        }
        return instance;
    }
    private static MP200_UpdaterInterface updaterInterface;
    private static MP200_DeviceInterface deviceCallback;
    private static MP200_ErrorStream errorStream;
    private static MP200_ConnectionInterface connectionInterface;

    public static void setErrorStream(MP200_ErrorStream errorStream) {
        InterfaceBridge.errorStream = errorStream;
    }

    public static void setUpdaterInterface(MP200_UpdaterInterface updaterInterface) {
        InterfaceBridge.updaterInterface = updaterInterface;
    }

    public static void setConnectionInterface(MP200_ConnectionInterface connectionInterface) {
        InterfaceBridge.connectionInterface = connectionInterface;
    }

    public static void setDeviceCallback(MP200_DeviceInterface deviceCallback) {
        InterfaceBridge.deviceCallback = deviceCallback;
    }

    public static MP200_UpdaterInterface getUpdaterInterface() {
        return updaterInterface;
    }

    public static MP200_DeviceInterface getDeviceCallback() {
        return deviceCallback;
    }

    public static MP200_ErrorStream getErrorStream() {
        return errorStream;
    }

    public static MP200_ConnectionInterface getConnectionInterface() {
        return connectionInterface;
    }
}
