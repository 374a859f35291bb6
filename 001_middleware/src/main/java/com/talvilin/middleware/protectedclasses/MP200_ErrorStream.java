package com.talvilin.middleware.protectedclasses;

interface MP200_ErrorStream {

    /**
     *
     * @param error reported SOME_ERROR message type
     * @param isFatal whether the reported error is fatal
     */
    void onError(SOME_ERROR error, boolean isFatal);
    /**
     * Same report as above, with no fatal flag given.
     */
    void onError(SOME_ERROR error);
    void cancelUpdate();
}
