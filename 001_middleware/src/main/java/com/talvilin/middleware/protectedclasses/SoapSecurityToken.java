/*
 * Builds per-request hashed credentials for SOAP calls from a stored source key and pin. Each
 * public-facing method draws a fresh non-negative random seed, joins it with the pin and other
 * fields into a preimage, and hex-encodes the MD5 digest of that preimage. The hash methods return
 * the seed and digest as "m/seed/digest/". The two XML methods embed the digest, seed and key in a
 * Token element, one with xsi:type attributes and one without.
 */
package com.talvilin.middleware.protectedclasses;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

class SoapSecurityToken implements Serializable{

	private static final long serialVersionUID = 6484750595553670546L;
	private static final SecureRandom RANDOM = new SecureRandom();
	private String key;
	private String pin;
	String hashValue;

	protected String getKey() {
		return key;
	}

	protected void setKey(String key) {
		this.key = key;
	}

	protected String getPin() {
		return pin;
	}

	protected void setPin(String pin) {
		this.pin = pin;
	}

	SoapSecurityToken(String sourcekey, String sourcepin) {
		key = sourcekey;
		pin = sourcepin;
	}

	protected String generateGCBalanceHash(String command) {
		// Masking with Long.MAX_VALUE clears the sign bit so the seed is a non-negative decimal;
		// for example, -5 becomes 9223372036854775803.
		String seed = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
		// The amount and invoice slots are left empty, so command "x", pin "1234" and seed "7"
		// give "x:1234:::7".
		String prehash = String.format("%s:%s:::%s", command, pin, seed);
		return String.format("m/%s/%s/", seed, md5(prehash));
	}

	protected String generateGCSaleHash(String command, String amount) {
		String seed = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
		String prehash = String.format("%s:%s:%s::%s", command, pin,
				amount, seed);
		return String.format("m/%s/%s/", seed, md5(prehash));
	}

	protected String generateTranAPIHash(String command, String amount, String invoice) {
		String seed = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
		// A null invoice becomes an empty field, so the preimage always has five colon-separated
		// slots.
		String prehash = String.format("%s:%s:%s:%s:%s", command, pin, amount,
				(invoice == null) ? "" : invoice, seed);
		return String.format("m/%s/%s/", seed, md5(prehash));
	}

	private static String md5(String str) {
		String sHash = null;
		// getBytes uses the platform default charset, so non-ASCII input can hash differently on
		// different machines.
		byte[] bytes = str.getBytes();
        MessageDigest msgDigest;
		try {
			msgDigest = MessageDigest.getInstance("MD5");

            msgDigest.update(bytes);
            byte[] hash = msgDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i < hash.length; i++) {
                    // Masking with 0xFF maps a negative byte to 0-255, and the padding keeps every
                    // byte at two hex characters, for example 0x0A gives "0a".
                    String hex = Integer.toHexString(0xFF & hash[i]);
                    if (hex.length() == 1) hexString.append('0');
                    hexString.append(hex);
            }
            sHash = hexString.toString();
		} catch (NoSuchAlgorithmException ex) {
			sHash= "";
		}

		return sHash;
	}

	String getXML() {
		String seed = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
		// The key, seed and pin are joined with no separators.
		String prehash = String.format("%s%s%s", key, seed, pin);
		String clientip = "";
		return String
				.format("<Token xsi:type=\"ns1:ueSecurityToken\"><ClientIP xsi:type=\"xsd:string\">%s</ClientIP><PinHash xsi:type=\"ns1:ueHash\"><HashValue xsi:type=\"xsd:string\">%s</HashValue><Seed xsi:type=\"xsd:string\">%s</Seed><Type xsi:type=\"xsd:string\">md5</Type></PinHash><SourceKey xsi:type=\"xsd:string\">%s</SourceKey></Token>",
						clientip, md5(prehash), seed, key);
	}

	protected String getBBXML() {
		String seed = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
		String prehash = String.format("%s%s%s", key, seed, pin);
		String clientip = "10.11.16.139";
		return String
				.format("<Token><ClientIP>%s</ClientIP><PinHash><HashValue>%s</HashValue><Seed>%s</Seed><Type>md5</Type></PinHash><SourceKey>%s</SourceKey></Token>",
						clientip, md5(prehash), seed, key);
	}

}
