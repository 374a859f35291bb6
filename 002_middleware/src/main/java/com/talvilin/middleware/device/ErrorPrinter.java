/*
 * Error handler that applies the base handling, then prints the stack trace.
 */
package com.talvilin.middleware.device;

public class ErrorPrinter extends ErrorHandler
{
	
	@Override
	protected void handleError(ErrorCodeException e)
	{
		super.handleError(e);
		e.printStackTrace();
	}


}
