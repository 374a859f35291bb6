/*
 * Kinds of gateway data requests, from KSN and device info to a file's MD5.
 */
package com.talvilin.middleware.gateway;

enum RequestType {
    GET_KSN_INFO,
    GET_DEVICE_INFO,
    GET_MANIFEST,
    GET_MERCHANT_CAPABILITIES,
    GET_MERCHANT_TERM_CONFIG,
    GET_MP200_CONFIG,
    GET_MD5_FILE_FROM_GATEWAY
}
