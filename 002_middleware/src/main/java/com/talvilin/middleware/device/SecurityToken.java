/*
 * Builds the authentication element of each SOAP envelope from a source key and pin. Each
 * buildToken call draws a fresh random seed, hashes the source key, seed and pin together with
 * MD5, and places the hex hash, the seed and the source key in the Token XML. The pin itself is
 * not written into the output.
 */
package com.talvilin.middleware.device;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

class SecurityToken implements Serializable {
    private static final SecureRandom RANDOM = new SecureRandom();

    private String sourceKey;
    private String pin;

    SecurityToken(String sourceKey, String pin) {
        this.sourceKey = sourceKey;
        this.pin = pin;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, or an empty string if
     * MD5 is unavailable.
     */
    private static String md5Hex(String hashStr) {
        String result = "";
        byte[] b = null;
        b = hashStr.getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(b);

            byte[] messageDigest = md.digest();

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigest.length; i++) {
                String digest = Integer.toHexString(0xFF & messageDigest[i]);

                // Pads single-digit bytes, so 0x0a becomes "0a" rather than "a" and each byte
                // takes two characters.
                if (digest.length() == 1) hexString.append('0');

                hexString.append(digest);
            }

            result = hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
        }

        return result;
    }

    String buildToken() {
        String pin_hash = "";
        // Masking with Long.MAX_VALUE clears the sign bit, so the seed is always a non-negative
        // decimal string.
        String seed = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);

        String token = String.format("%s%s%s", sourceKey, seed, pin);

        pin_hash = md5Hex(token);

        // ClientIP is filled with an empty string, and the Type element names md5 as the hash in
        // HashValue.
        return String.format("<Token xsi:type=\"ns1:ueSecurityToken\"><ClientIP xsi:type=\"xsd:string\">%s</ClientIP>" + "<PinHash xsi:type=\"ns1:ueHash\">" + "<HashValue xsi:type=\"xsd:string\">%s</HashValue>" + "<Seed xsi:type=\"xsd:string\">%s</Seed>" + "<Type xsi:type=\"xsd:string\">md5</Type>" +
                        "</PinHash>" +
                        "<SourceKey xsi:type=\"xsd:string\">%s</SourceKey>" +
                        "</Token>",
                "", pin_hash, seed, sourceKey);
    }
}
