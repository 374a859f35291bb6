/*
 * Mutable holder for one transaction's properties: the amount, tax, tip, source key, PIN, command,
 * card-present flag and magstripe, the parsed tag map, the finished authorization request, and
 * JSON forms of the tags. Every member is a plain getter or setter with no checks, so any field
 * stays null until it is set.
 */
package com.talvilin.middleware.protectedclasses;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Used by the Middleware for consolidating transaction properties.
 */
class MP200_TransactionObject {
    /**
     * Numeric copy of the amount; only the double overload of setAmount writes it, and no getter
     * reads it here.
     */
    private double amountD;
    private String amount;
    private String tax;
    private String tip;
    private String sourceKey;
    private String pin;
    private String command;
    private String cardPresent;
    private String magStripe;
    private HashMap<String, String> tagData;
    private String authRequest;
    /**< The completed authorization request before being encrypted*/
    private JSONObject jTags;
    /**< Used to store the HashMap tags after re-conversion back into JSON format*/
    private JSONObject jAuthTagsFromGateway;
    /**< Used to store the HashMap returned from the gateway after re-conversion into JSON format*/

    protected String getAmount() {
        return amount;
    }

    /**
     * Stores both forms; String.valueOf always adds a decimal part, so 10 becomes "10.0" and 12.5
     * becomes "12.5".
     */
    protected void setAmount(double amount) {
        this.amountD = amount;
        this.amount = String.valueOf(amount);
    }

    /**
     * Replaces only the text form and leaves amountD at whatever value it last had (0.0 if never
     * set).
     */
    protected void setAmount(String amount) {
        this.amount = amount;
    }

    protected String getTax() {
        return tax;
    }

    protected void setTax(String tax) {
        this.tax = tax;
    }

    protected String getTip() {
        return tip;
    }

    protected void setTip(String tip) {
        this.tip = tip;
    }

    protected String getSourceKey() {
        return sourceKey;
    }

    protected void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    protected String getPin() {
        return pin;
    }

    protected void setPin(String pin) {
        this.pin = pin;
    }

    protected String getCommand() {
        return command;
    }

    protected void setCommand(String command) {
        this.command = command;
    }

    protected String getCardPresent() {
        return cardPresent;
    }

    protected void setCardPresent(String cardPresent) {
        this.cardPresent = cardPresent;
    }

    protected String getMagStripe() {
        return magStripe;
    }

    protected void setMagStripe(String magStripe) {
        this.magStripe = magStripe;
    }

    /**
     * Returns the stored map itself, so changes made by the caller show up here.
     */
    protected HashMap<String, String> getTagData() {
        return tagData;
    }

    protected void setTagData(HashMap<String, String> tagData) {
        this.tagData = tagData;
    }

    protected String getAuthRequest() {
        return authRequest;
    }

    protected void setAuthRequest(String authRequest) {
        this.authRequest = authRequest;
    }

    protected JSONObject getjTags() {
        return jTags;
    }

    protected void setjTags(JSONObject jTags) {
        this.jTags = jTags;
    }

    protected JSONObject getjAuthTagsFromGateway() {
        return jAuthTagsFromGateway;
    }

    protected void setjAuthTagsFromGateway(JSONObject jAuthTagsFromGateway) {
        this.jAuthTagsFromGateway = jAuthTagsFromGateway;
    }
}
