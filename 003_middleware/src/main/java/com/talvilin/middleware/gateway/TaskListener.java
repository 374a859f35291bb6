package com.talvilin.middleware.gateway;

import com.talvilin.middleware.struct.UE_ERROR;

import org.json.JSONObject;

/**
 * The task listener is how we callback with data to the caller of the async methods
 * taskListener classes are called when actions complete
 */
interface TaskListener {
    /**
     * Callback when the task is finished.
     */
    void onTaskFinished();

    /**
     * Callback that passes the result back to the caller
     *
     * @param request the type of request being fulfilled
     * @param result  the result of the task
     */
    void onResult(RequestType request, Object result);

    /**
     * Callback if an error occurs
     *
     * @param exception the error
     * @param retry     retry flag passed by the task
     */
    void onError(MiddlewareException2 exception, boolean retry);

    /**
     * MerchantCapabilitiesTask sends the merchant capabilities here when EMV is enabled and
     * notification was requested.
     */
    void onMerchantCapabilities(JSONObject manifest);

    /**
     * MerchantCapabilitiesTask sends the merchant info here when EMV is disabled and notification
     * was requested.
     */
    void onGatewayInfo(JSONObject config);

    /**
     * MerchantCapabilitiesTask calls this after onError, only when notification was requested.
     */
    void onGatewayError(UE_ERROR gatewayError);
}
