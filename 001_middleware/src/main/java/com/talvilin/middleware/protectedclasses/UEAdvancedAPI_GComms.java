/*
 * Declares one public method, sendCNPTransaction, whose body is empty, so calling it does nothing.
 */
package com.talvilin.middleware.protectedclasses;

public class UEAdvancedAPI_GComms {

	public void sendCNPTransaction() {
	}

}
