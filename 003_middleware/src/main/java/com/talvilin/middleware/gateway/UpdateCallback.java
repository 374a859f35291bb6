package com.talvilin.middleware.gateway;

interface UpdateCallback {

    void setUpdating(boolean isUpdating);

    void onUpdateComplete();

    void cancelUpdate();

    void resetUpdate();

    void reportResult(int errorNumber, String errorMessage, boolean completed);

}
