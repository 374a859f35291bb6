package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * This enumerator contains all of the possible results of a transaction.
 */
@Keep
public enum TRANS_RESULT {
	/**
	 * Gateway agreed and card agreed*/
	APPROVED("Approved", "The transaction was approved by he host and the card agreed."),
	/**
	 * Gateway declined or card disagreed*/
	DECLINED("Declined, ", "The transaction was declined by the host or card disagreed"),
	/**
	 * There was an error... might be gateway or device*/
	ERROR("Error", "There was an error processing the transaction."),
	/**
	 * Result is partial approval*/
	PARTIAL_APPROVAL("Partial Approval", "The transaction was partially approved."),
	/**
	 * Could not communicate in time*/
	TIMEOUT("Timed out", "Gateway could not be reached.");

	/**
	 * result is a short label and explain a longer sentence for each outcome. Both fields are
	 * private with no getter, so only code inside this enum can read them.
	 */
	private String result;
	private String explain;
	TRANS_RESULT(String result, String explaination){
		this.result = result;
		this.explain = explaination;
	}
}
