/*
 * Holds a card reader's feature switches (EMV, debit swipe, tip adjust, contactless) along with a
 * device name and a preset name. The constructor sets the preset name from the tip-adjust flag and
 * copies the four flags into two bit sets, which getBitSet and getCapabilitiesBitSetOnly return.
 * Each setter changes only its own field. Two static presets build common setups, and toString and
 * toJson render the device name and flags.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TerminalConfig {
    private String device_name;
    private boolean enable_emv;
    private boolean enable_debit_msr;
    private boolean enable_tip_adjust;
    private boolean enable_contactless;
    /**
     * The only constructor always replaces this default, so "custom" is never seen after
     * construction.
     */
    private String configName = "custom";
    private BitSet allparams;
    private BitSet capabilities;

    @SuppressWarnings("unused")
    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    @SuppressWarnings("unused")
    public void setEnable_emv(boolean enable_emv) {
        this.enable_emv = enable_emv;
    }

    @SuppressWarnings("unused")
    public void setEnable_debit_msr(boolean enable_debit_msr) {
        this.enable_debit_msr = enable_debit_msr;
    }

    @SuppressWarnings("unused")
    public void setEnable_tip_adjust(boolean enable_tip_adjust) {
        this.enable_tip_adjust = enable_tip_adjust;
    }

    @SuppressWarnings("unused")
    public void setEnable_contactless(boolean enable_contactless) {
        this.enable_contactless = enable_contactless;
    }

    public TerminalConfig(String device_name, boolean enable_emv, boolean enable_debit_msr, boolean enable_tip_adjust,
            boolean enable_contactless) {
        super();
        //set settings from constructor
        this.device_name = device_name;
        this.enable_emv = enable_emv;
        this.enable_debit_msr = enable_debit_msr;
        this.enable_tip_adjust = enable_tip_adjust;
        this.enable_contactless = enable_contactless;
        // Only the tip-adjust flag picks the name: true gives "Tip Adjust" and false gives "All
        // CVM", whatever the other flags are.
        if(enable_tip_adjust) {
            configName = "Tip Adjust";
        } else{
            configName = "All CVM";
        }
        int bitListIndex = 0;
        // Both sets hold the same four bits in the same order; the size passed is only an initial
        // capacity hint. Setters do not touch either set, so both keep the constructor's values.
        allparams = new BitSet(5);
        allparams.set(bitListIndex++, enable_emv); //Bit 0
        allparams.set(bitListIndex++, enable_debit_msr); //Bit 1
        allparams.set(bitListIndex++, enable_tip_adjust); //Bit 2
        allparams.set(bitListIndex++, enable_contactless); //Bit 3
        bitListIndex = 0;
        capabilities = new BitSet(4);
        capabilities.set(bitListIndex++, enable_emv); //Bit 0 = EMV
        capabilities.set(bitListIndex++, enable_debit_msr); //Bit 1 = Debit MSR
        capabilities.set(bitListIndex++, enable_tip_adjust); //Bit 2 = Tip Adjust
        capabilities.set(bitListIndex++, enable_contactless); //Bit 3 = Contactless CTLS
    }

    @Override
    public int hashCode() {
        // Polynomial hash that takes 37 times the running value plus each field; a true flag adds
        // 0 and a false flag adds 1. A null device name throws here.
        int result = 937;
        result = calcResult(result, device_name.hashCode());
        result = calcResult(result, configName.hashCode());
        result = calcResult(result, enable_emv ? 0 : 1);
        result = calcResult(result, enable_debit_msr ? 0 : 1);
        result = calcResult(result, enable_tip_adjust ? 0 : 1);
        result = calcResult(result, enable_contactless ? 0 : 1);
        return result;
    }

    private int calcResult(int result, int fieldresult) {
        // Example: result 937 with field 5 gives 37*937+5 = 34674; int overflow wraps silently.
        return 37 * result + fieldresult;
    }

    public BitSet getBitSet() {
        return allparams;
    }

    /** Gets the BitSet for the device only without the advanced keys being involved.
     */
    public BitSet getCapabilitiesBitSetOnly(){
        return capabilities;
    }

    public String getDeviceName() {
        return device_name;
    }

    public String getConfigName() {
        return configName;
    }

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
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // One "name: value" line per flag and for the device name, with no trailing newline; the
        // preset name and bit sets are left out.
        sb.append("device_name:"); sb.append(" ");
        sb.append(device_name);
        sb.append("\n");
        sb.append("enable_emv:"); sb.append(" ");
        sb.append(enable_emv);
        sb.append("\n");
        sb.append("enable_debit_msr:"); sb.append(" ");
        sb.append(enable_debit_msr);
        sb.append("\n");
        sb.append("enable_tip_adjust:"); sb.append(" ");
        sb.append(enable_tip_adjust);
        sb.append("\n");
        sb.append("enable_contactless:"); sb.append(" ");
        sb.append(enable_contactless);
        return sb.toString();
    }

    public JSONObject toJson() {
        JSONObject json_cfg = new JSONObject();
        // Any JSONException is dropped and the fields put so far are returned; the preset name is
        // not written.
        try {
            json_cfg.put("device_name", device_name);
            json_cfg.put("enable_emv", enable_emv);
            json_cfg.put("enable_debit_msr", enable_debit_msr);
            json_cfg.put("enable_tip_adjust", enable_tip_adjust);
            json_cfg.put("enable_contactless", enable_contactless);
        } catch (JSONException e) {
        }
        return json_cfg;
    }

    public static final TerminalConfig getTipAdjustConfig() {
        // EMV, tip adjust and contactless are on; debit swipe is off.
        TerminalConfig terminalConfig = new TerminalConfig("MP200", true, false, true, true);

        terminalConfig.configName = "Tip Adjust";

        return terminalConfig;
    }

    public static final TerminalConfig getAllCVMConfig() {
        // EMV, debit swipe and contactless are on; tip adjust is off.
        TerminalConfig terminalConfig = new TerminalConfig("MP200", true, true, false, true);

        terminalConfig.configName = "All CVM";

        return terminalConfig;
    }
}
