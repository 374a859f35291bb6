/*
 * Describes a terminal configuration as a device name, four capability flags and a configuration
 * name. The flags are also kept in two bit sets indexed 0 emv, 1 debit MSR, 2 tip adjust and 3
 * contactless. The constructor and every flag setter write the boolean and both bit sets together,
 * and setting tip adjust also switches the name between "Tip Adjust" and "All CVM". Two static
 * factories build preset configurations with a fixed reader name.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TerminalConfig{
    private String device_name;
    private boolean enable_emv;
    private boolean enable_debit_msr;
    private boolean enable_tip_adjust;
    private boolean enable_contactless;
    /**
     * The constructor always replaces this default with "Tip Adjust" or "All CVM", and no setter
     * or factory writes any other name.
     */
    private String configName = "custom";
    /**
     * Both bit sets carry the same four bits, 0 to 3. allparams is created with a size hint of
     * five, but no code here sets bit 4.
     */
    private BitSet allparams;
    private BitSet capabilities;

    /**
     * Changes only the name; the flags, bit sets and configName are left as they are.
     */
    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setEnable_emv(boolean enable_emv) {
        this.enable_emv = enable_emv;
        allparams.set(0, enable_emv);
        capabilities.set(0, enable_emv);
    }

    public void setEnable_debit_msr(boolean enable_debit_msr) {
        this.enable_debit_msr = enable_debit_msr;
        allparams.set(1, enable_debit_msr);
        capabilities.set(1, enable_debit_msr);
    }

    public void setEnable_tip_adjust(boolean enable_tip_adjust) {
        this.enable_tip_adjust = enable_tip_adjust;
        // Keeps configName in step with the flag, as the constructor does.
        configName = enable_tip_adjust ? "Tip Adjust" : "All CVM";
        allparams.set(2, enable_tip_adjust);
        capabilities.set(2, enable_tip_adjust);
    }

    public void setEnable_contactless(boolean enable_contactless) {
        this.enable_contactless = enable_contactless;
        allparams.set(3, enable_contactless);
        capabilities.set(3, enable_contactless);
    }

    public TerminalConfig(String devicename,boolean enable_emv, boolean enable_debit_msr, boolean enable_tip_adjust, boolean enable_contactless){
        this.device_name = devicename;
        this.enable_emv = enable_emv;
        this.enable_debit_msr = enable_debit_msr;
        this.enable_tip_adjust = enable_tip_adjust;
        this.enable_contactless = enable_contactless;

        if(enable_tip_adjust)
            configName = "Tip Adjust";
        else
            configName = "All CVM";

        allparams = new BitSet(5);
        allparams.set(0, enable_emv);
        allparams.set(1, enable_debit_msr);
        allparams.set(2, enable_tip_adjust);
        allparams.set(3, enable_contactless);

        capabilities = new BitSet(4);
        capabilities.set(0, enable_emv);
        capabilities.set(1, enable_debit_msr);
        capabilities.set(2, enable_tip_adjust);
        capabilities.set(3, enable_contactless);
    }

    @Override
    public int hashCode(){
        // Each step computes 37 * result + input with int arithmetic that wraps silently on
        // overflow. For example, the first step gives 37 * 937 + device_name.hashCode(), which is
        // 34669 plus that hash.
        int result = 937;
        // device_name must be non-null here, or a NullPointerException is thrown.
        result = calcResult(result, device_name.hashCode());
        result = calcResult(result, configName.hashCode());
        // A true flag adds 0 and a false flag adds 1, so the flags change the hash even though
        // true contributes nothing.
        result = calcResult(result, enable_emv ? 0 : 1);
        result = calcResult(result, enable_debit_msr ? 0 : 1);
        result = calcResult(result, enable_tip_adjust ? 0 : 1);
        result = calcResult(result, enable_contactless ? 0 : 1);
        return result;
    }

    private int calcResult(int result, int input){
        return 37 * result + input;
    }

    /**
     * Returns the stored BitSet itself, so a caller's changes alter this configuration's bits
     * without updating the boolean fields.
     */
    public BitSet getBitSet(){
        return allparams;
    }

    public BitSet getCapabilitiesBitSetOnly(){
        return capabilities;
    }

    public String getDeviceName(){
        return this.device_name;
    }

    public String getConfigName(){return configName;}

    public boolean isEnable_emv() {
        return enable_emv;
    }

    public boolean isEnable_debit_msr() {
        return enable_debit_msr;
    }

    public boolean isEnable_tip_adjust() {
        return enable_tip_adjust;
    }

    public boolean isEnable_contactless() {
        return enable_contactless;
    }

    @Override
    public String toString(){
        // configName and the bit sets are left out of this text.
        return  "device_name: " + (device_name) + "\n" +
                "enable_emv: " + (enable_emv) + "\n" +
                "enable_debit_msr: " + (enable_debit_msr) + "\n" +
                "enable_tip_adjust: " + (enable_tip_adjust) + "\n" +
                "enable_contactless: " + (enable_contactless);
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        // A JSONException from any put is caught and ignored, and the object built up to that
        // point is returned.
        try{
            json.put("device_name", device_name);
            json.put("enable_emv", enable_emv);
            json.put("enable_debit_msr", enable_debit_msr);
            json.put("enable_tip_adjust", enable_tip_adjust);
            json.put("enable_contactless", enable_contactless);
        }catch (JSONException ex){

        }

        return json;
    }

    /**
     * Sets bits 0, 2 and 3 (emv, tip adjust and contactless) and leaves debit MSR off; the name
     * assignment repeats what the constructor already chose.
     */
    public static final TerminalConfig getTipAdjustConfig(){
        TerminalConfig tc = new TerminalConfig("MP200", true, false, true, true);
        tc.configName = "Tip Adjust";
        return tc;
    }

    /**
     * Sets bits 0, 1 and 3 (emv, debit MSR and contactless) with tip adjust off, so the
     * constructor has already set the name to "All CVM".
     */
    public static final TerminalConfig getAllCVMConfig(){
        TerminalConfig tc = new TerminalConfig("MP200", true, true, false, true);
        tc.configName = "All CVM";
        return tc;
    }
}
