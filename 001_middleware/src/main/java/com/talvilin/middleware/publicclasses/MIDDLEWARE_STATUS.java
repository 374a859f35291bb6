package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

/**
 * --OK     									= The default status. the UEM and Castles are up to date and ready to transact
 * --NEEDS_UPDATE 							= This is returned when on version checking, no matter what different result will
 * cause an update to be required and this is returned.
 * --CHECKING									= Set to this value until the version check is complete. It does not mean that an update is required,
 * its only a flag that we haven't gotten that far yet.
 * --MIDDLEWARE_NEEDS_UPDATE   = Set to this when a new version of the middleware has been released.
 * --CASTLES_NEEDS_UPDATE		  = This is set to this when the castles library needs to be update.
 *
 */

@Keep
public enum MIDDLEWARE_STATUS {
	/**
	 * The default status, the UEM and Castles are up to date and ready to transact*/
	OK,
	/**
	 * This is returned on version checking, Anything other than UEM and Castles up to date*/
	NEEDS_UPDATE,
	/**
	 * Set to this by default until a status is found. The version check is continuing but has
	 * not yet returned a value*/
	CHECKING,
	/**
	 * Set to this whenever the request to update the middleware is needing to occur, and the
	 * value is found during version check*/
	MIDDLEWARE_NEEDS_UPDATE,
	/**
	 * This is set to this when the castles library itself needs to be update or is found to be
	 * older than the current released version*/
	CASTLES_NEEDS_UPDATE
}
