/*
 * Single callback receiving a gateway result as a string map plus an error message.
 */
package com.talvilin.middleware.protectedclasses;

import java.util.HashMap;

interface MP200_GCommsCallback {
    void onResultFromGatewayReceived(HashMap<String, String> data, String errorMsg);

}
