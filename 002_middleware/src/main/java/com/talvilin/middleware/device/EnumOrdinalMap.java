/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.talvilin.middleware.device;

class EnumOrdinalMap {
}
