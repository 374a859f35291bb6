/*
 * Five constant task identifiers with no fields or methods; their declaration order fixes the
 * ordinals.
 */
package com.talvilin.middleware.protectedclasses;

enum UTASK {
	GET_DEVICE_INFO,
	GET_MANIFEST,
	GET_MERCHANT_CAPABILITIES,
	GET_MERCHANT_TERM_CONFIG,
	GET_MP200_CONFIG;


}
