/*
 * Declares the callbacks a connection reports through: connect, disconnect and retry events,
 * received data, bytes sent, progress and status text, update and version checks, and middleware
 * exceptions, with one exception overload taking a start-of-transaction flag.
 */
package com.talvilin.middleware.protectedclasses;

interface MP200_ConnectionInterface {
    void connected();

    void done(String s, byte[] a);

    void popUpError(String error);

    void progress();

    void disconnected();

    void onUpdateFinished();

    void onMiddlewareVersionOK();

    void tryConnect();

    void onBaseMiddlewareExceptionCaught(MP200_BaseMiddlewareException me);

    void onBaseMiddlewareExceptionCaught(MP200_BaseMiddlewareException me, boolean startOfTransaction);

    void onSendBytes(byte[] sendBytes);

    void handleError(MP200_BaseMiddlewareException err);

    void onProgressUpdate(String currentProcess, String percent, float percentFloat);

    void onStatusChanged(String status);
}
