/*
 * Gateway reply callback: a parsed map with raw text, or raw text alone.
 */
package com.talvilin.middleware.device;

import java.util.HashMap;

interface GatewayCallback {
    void onResult(HashMap result,String error);
    void onError(String error);
}
