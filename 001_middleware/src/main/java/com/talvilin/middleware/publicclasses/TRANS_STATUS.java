package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * Update status from a transaction.
 * This class contains every status message that could be emitted from a transaction process. This can be thought of as the transactions internal debug log.
 * Generally however, this should not be shown to the user, instead the status should be used to drive the logic of the application.
 */
@Keep
public enum TRANS_STATUS {
    /**
     * The device and source don't match so transaction will have to be switched to work with the MP200 and this source. No action from user should be needed*/
    TRANSACTION_REQUESTS_CHANGE_INTERFACE("The transaction must change interface"),
    /**
     * The user hit cancel while still harvesting info*/
    TRANSACTION_USER_REQUESTED_CANCEL("The user requested to cancel the transaction"),
    /**
     * The user hit cancel and the cancel was sent to the MP200*/
    TRANSACTION_CANCEL_REQUESTED("Transaction cancel was sent to the MP200"),
    /**
     * Starts out in this state and this state is set before and after a transaction. if this ends
     * up being set before a transaction starts, that is a problem*/
    TRANSACTION_IDLE("Transaction state is idle"),
    /**
     * This is set when a new transaction has been kicked off. from here, the next status will be either {@link #TRANSACTION_REQUESTS_CHANGE_INTERFACE} or {@link #TRANSACTION_STARTED}*/
    TRANSACTION_STARTING("Transaction is starting"),
    /**
     * Transaction has been started and the data is being harvested. From here, the status will change to a transaction is finalizing state*/
    TRANSACTION_STARTED("Transaction has been started"),
    /**
     * Help to determine parts of the process. This means that a transaction was manually keyed in and it is being finalized*/
    TRANSACTION_FINALIZING_MANUAL("Finalizing manually keyed transaction"),
    /**
     * Help to determine which part of the UEM is currently in process. This means a contactless transaction has been inputted, and is now being processed*/
    TRANSACTION_FINALIZING_CONTACTLESS("Finalizing contactless transaction"),
    /**
     * Help to determine which part of the UEM is currently in process. This means a contact transaction has been inputted, and is now being processed*/
    TRANSACTION_FINALIZING_DIPPED("Finalizing contact transaction"),
    /**
     * Help to determine which part of the UEM is currently in process. This means a swiped transaction has been inputted, and is now being processed*/
    TRANSACTION_FINALIZING_SWIPED("Finalizing swiped transaction"),
    /**
     * A refund transaction has been kicked off*/
    TRANSACTION_FINALIZING_REFUND("Finalizing refund transaction"),
    /**
     * The transaction has been finished and its final status has been set. The transaction isn't really finished until receipt has been sent to the gateway*/
    TRANSACTION_FINISHED("Transaction has finished"),
    /**
     * The transaction has been cancelled*/
    TRANSACTION_CANCELLED("Transaction has been cancelled"),
    /**
     * Finishing and cleaning up the transaction*/
    TRANSACTION_FINISHING("Finishing and cleaning up the Transaction"),
    /**
     * Issuer data is being authorized with the ICC*/
    AUTHORIZING_ICC("Authorizing issuer data with ICC"),
    /**
     * cc:authonly command is being sent to the gateway*/
    SENDING_AUTH_ONLY("Sending cc:authonly to the gateway"),
    /**
     * cc:decline command is being sent to the gateway*/
    SENDING_CC_DECLINE("Sending cc:decline to the gateway"),
    /**
     * Capture command is being sent to the gateway*/
    SENDING_CAPTURE("Sending capture command to the gateway"),
    /**
     * cc:credit command is being sent to the gateway*/
    SENDING_CC_CREDIT("Sending cc:credit to gateway"),
    /**
     * The authorization request is being sent to the gateway*/
    SENDING_AUTHORIZATION_GATEWAY("Sending Authorization Request to the Gateway"),
    /**
     * The command to void the authorization request is being sent to the gateway*/
    SENDING_VOID_RELEASE("Sending void:release Authorization Request to the Gateway"),
    /**
     * The command to send receipt data to the gateway is being sent over*/
    SENDING_RECEIPT_REQUEST("Sending receipt request to the gateway"),
    /**
     * The gateway sent a partial approval back. we are handling this by allowing the user to choose whether they want to take that partial approved amount or not...so waiting on that result*/
    RECEIVED_PARTIAL_WAITING_USER("Received Partial Approval from the gateway, waiting on the user"),
    /**
     * The gateway sent a partial approval back to the device so its being handled...*/
    RECEIVED_PARTIAL_APPROVAL("Received Partial Approval from the Gateway"),
    /**
     * We received results back from the user on if they wanted the partial approval amount or not*/
    RECEIVED_PARTIAL_APPROVAL_RESULTS("Received partial approval results from the customer"),
    /**
     * We received results back from the gateway*/
    RECEIVED_RESULTS_FROM_GATEWAY("Received results from the gateway"),

    /**
     * The transaction was started on the MP200 reader and the payment has to be completed there*/
    TRANSACTION_STARTED_ON_READER("Transaction started, please complete payment on the MP200 reader")


    ;

    /**
     * Readable message for each status, meant for logs. As the enum's own docs say, application
     * logic should switch on the constant, not on this text.
     */
    public String text;

    /**
     * Each constant supplies exactly one message string.
     */
    TRANS_STATUS(String t){
        this.text = t;
    }
}
