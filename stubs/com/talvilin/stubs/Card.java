// Stands in for: the customer's payment card, as the MP200 reader reads it (chip, magnetic stripe or
// contactless tap). A test chooses the card; Mp200Reader turns it into the reader's card-data event.
package com.talvilin.stubs;

public final class Card {

    public enum Kind { CHIP, SWIPE, TAP }

    public final Kind kind;
    public final String pan;
    public final String expiry;          // YYMM
    public String holder = "STAND/IN";
    public String aid = "A0000000031010";
    public String label = "CREDIT";
    int transactionCounter;              // the card's ATC, raised by each chip/tap read

    private Card(Kind kind, String pan, String expiry) {
        this.kind = kind;
        this.pan = pan;
        this.expiry = expiry;
    }

    public static Card chip(String pan, String expiryYymm) {
        return new Card(Kind.CHIP, pan, expiryYymm);
    }

    public static Card swipe(String pan, String expiryYymm) {
        return new Card(Kind.SWIPE, pan, expiryYymm);
    }

    public static Card tap(String pan, String expiryYymm) {
        return new Card(Kind.TAP, pan, expiryYymm);
    }

    String track1() {
        return "%B" + pan + "^" + holder + "^" + expiry + "101" + "000000000?";
    }

    String track2() {
        return ";" + pan + "=" + expiry + "101" + "00000000?";
    }

    /** Track 2 equivalent data (tag 57): PAN, separator D, expiry, service code, discretionary data, F padding. */
    String track2Equivalent() {
        String t = pan + "D" + expiry + "101" + "00000000";
        return t.length() % 2 == 0 ? t : t + "F";
    }
}
