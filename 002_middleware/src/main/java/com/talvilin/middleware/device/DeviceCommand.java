package com.talvilin.middleware.device;

/**
 * Commands that can be requested from the device
 */
enum DeviceCommand
{
    /**
     * Reordering these constants changes their ordinal() values and compareTo order.
     */
    GET_KSN_INFO,
    GET_DEVICE_INFO,
    GET_MANIFEST,
    GET_MERCHANT_CAPABILITIES,
    GET_MERCHANT_TERM_CONFIG,
    GET_MP200_CONFIG
}
