/*
 * Declares a package-private class that has no fields or methods.
 */
package com.talvilin.middleware.device;

class ErrorCodeSwitchMap2 {

}
