/*
 * Builds the security token XML that SoapClient places at the start of each SOAP request body. A
 * fresh random seed is concatenated between the source key and the pin and hashed with MD5. The
 * token holds that hash, the seed and the source key, and the pin itself is not written into it.
 */
package com.talvilin.middleware.gateway;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

class SecurityToken implements Serializable {
    /**
     * One SecureRandom instance is shared by every token built in the process.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private String sourceKey;
    private String pin;

    SecurityToken(String sourcekey, String pin) {
        this.sourceKey = sourcekey;
        this.pin = pin;
    }

    protected static String md5(String input) {
        // getBytes() uses the platform default charset, so non-ASCII keys or pins hash according
        // to it.
        byte[] bytes = input.getBytes();
        String md5;

        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Update input string in message digest
            digest.update(bytes);
            byte[] hash = digest.digest();

            //Converts message digest value in base 16 (hex), two digits per byte
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns the signed byte into 0 to 255. For example, byte -1
                // becomes "ff", and byte 10 becomes "a", which is padded to "0a".
                String part = Integer.toHexString(0xff & hash[i]);
                if (part.length() == 1) {
                    hex.append('0');
                }
                hex.append(part);
            }
            md5 = hex.toString();

        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the hash value becomes an empty string instead of an
            // exception.
            md5 = "";
        }
        return md5;
    }

    String buildToken() {
        String ip = "";
        // Clearing the sign bit keeps the seed non-negative. For example, nextLong() of -1 becomes
        // 9223372036854775807.
        String seed = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
        // The order is source key, then seed, then pin.
        String tohash = String.format("%s%s%s", sourceKey, seed, pin);
        String hash = md5(tohash);
        return String.format(
                "<Token xsi:type=\"ns1:ueSecurityToken\">"
                        + "<ClientIP xsi:type=\"xsd:string\">%s</ClientIP>"
                        + "<PinHash xsi:type=\"ns1:ueHash\">"
                        + "<HashValue xsi:type=\"xsd:string\">%s</HashValue>"
                        + "<Seed xsi:type=\"xsd:string\">%s</Seed>"
                        + "<Type xsi:type=\"xsd:string\">md5</Type>"
                        + "</PinHash>"
                        + "<SourceKey xsi:type=\"xsd:string\">%s</SourceKey>"
                        + "</Token>", ip, hash, seed, sourceKey);
    }

}
