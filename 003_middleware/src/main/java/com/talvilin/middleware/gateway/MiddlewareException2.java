package com.talvilin.middleware.gateway;

/**
 * A generic middleware exception, thrown at all layers.
 * <p>
 * Use ErrorCode field, with the enum of @ErrorCode to specify what error is
 * happening
 * <p>
 * The ones with a corresponding @UE_ERROR will be displayed to the user
 */
class MiddlewareException2 extends Exception {
    // Error code, will be null if no exception
    private ErrorCode errorCode = null;

    private String devReason = "not set";

    private Exception cause;

    public MiddlewareException2(ErrorCode errorCode, String devReason,
                                   Exception e) {

        this.errorCode = errorCode;

        this.cause = e;

        if (devReason != null) {
            this.devReason = devReason;

        }

    }

    public MiddlewareException2(ErrorCode errorCode, String devReason) {

        this.devReason = devReason;

        this.errorCode = errorCode;

    }

    public MiddlewareException2(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * This message is developer-(programmer) only reason.
     * <p>
     * As such, these messages need to be detailed and clear.
     */
    public String getDevReason() {
        return devReason;
    }
}
