/*
 * Transaction progress states, each carrying a readable message in its text field, running from
 * start and card-entry finalizing through gateway requests and replies to finish or cancel. Values
 * fall into groups by phase: TRANSACTION_ lifecycle states, SENDING_ requests to the gateway, and
 * RECEIVED_ replies.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * Keep tells Android shrinking tools not to remove or rename this enum or its members.
 */
@Keep
public enum TRANS_STATUS {
	TRANSACTION_REQUESTS_CHANGE_INTERFACE("The transaction must change interface"),
	TRANSACTION_USER_REQUESTED_CANCEL("The user requested to cancel the transaction"),
	TRANSACTION_CANCEL_REQUESTED("Transaction cancel was sent to the MP200"),
	TRANSACTION_IDLE("Transaction state is idle"),
	TRANSACTION_STARTING("Transaction is starting"),
	TRANSACTION_STARTED("Transaction has been started"),
	TRANSACTION_FINALIZING_MANUAL("Finalizing manually keyed transaction"),
	TRANSACTION_FINALIZING_CONTACTLESS("Finalizing contactless transaction"),
	TRANSACTION_FINALIZING_DIPPED("Finalizing contact transaction"),
	TRANSACTION_FINALIZING_SWIPED("Finalizing swiped transaction"),
	TRANSACTION_FINALIZING_REFUND("Finalizing refund transaction"),
	TRANSACTION_FINISHED("Transaction has finished"),
	TRANSACTION_CANCELLED("Transaction has been cancelled"),
	TRANSACTION_FINISHING("Finishing and cleaning up the Transaction"),
	AUTHORIZING_ICC("Authorizing issuer data with ICC"),
	/**
	 * Each SENDING_ value names the gateway command being sent, as its message text spells out.
	 */
	SENDING_AUTH_ONLY("Sending cc:authonly to the gateway"),
	SENDING_CC_DECLINE("Sending cc:decline to the gateway"),
	SENDING_ADJUST("Sending adjust command to the gateway"),
	SENDING_CAPTURE("Sending capture command to the gateway"),
	SENDING_CC_CREDIT("Sending cc:credit to gateway"),
	SENDING_AUTHORIZATION_GATEWAY("Sending Authorization Request to the Gateway"),
	SENDING_VOID_RELEASE("Sending void:release Authorization Request to the Gateway"),
	SENDING_RECEIPT_REQUEST("Sending receipt request to the gateway"),
	/**
	 * Partial approval has its own states (received, waiting on the user, and the customer's
	 * results), apart from the plain gateway results.
	 */
	RECEIVED_PARTIAL_WAITING_USER("Received Partial Approval from the gateway, waiting on the user"),
	RECEIVED_PARTIAL_APPROVAL("Received Partial Approval from the Gateway"),
	RECEIVED_PARTIAL_APPROVAL_RESULTS("Received partial approval results from the customer"),
	RECEIVED_RESULTS_FROM_GATEWAY("Received results from the gateway"),
	TRANSACTION_STARTED_ON_READER("Transaction started, please complete payment on the MP200 reader");

	/** The text. */
	public String text;

	private TRANS_STATUS(String text){
		this.text = text;
	}
}
