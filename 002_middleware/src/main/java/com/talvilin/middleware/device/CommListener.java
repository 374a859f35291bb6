package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

import org.json.JSONObject;

interface CommListener {
    void onResponse(JSONObject json);

    void onEvent(DeviceCommand deviceCommand, Object monitor);

    void onError(ErrorCodeException error, boolean isFinal);

    void onComplete();

    void onResult(JSONObject json);

    void onUeError(UE_ERROR error);
}
