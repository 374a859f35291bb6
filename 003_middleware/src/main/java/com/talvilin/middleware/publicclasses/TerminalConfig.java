/*
 * Holds a device name, a configuration name and four feature flags, and mirrors each flag into two
 * BitSets at fixed positions: 0 EMV, 1 debit MSR, 2 tip adjust, 3 contactless. The constructor and
 * each flag setter write the boolean and both bits together, and the tip-adjust flag also sets the
 * configuration name. Two static factories build MP200 presets. hashCode, toString and toJson read
 * the boolean fields, not the bits.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TerminalConfig {

    /**
     * Starts as "custom", but the constructor always replaces it with "Tip Adjust" or "All CVM",
     * so a constructed object never shows "custom".
     */
    private String device_name, configName = "custom";
    private boolean
            enable_emv, enable_debit_msr, enable_tip_adjust, enable_contactless;

    /**
     * allparams and capabilities receive the same bits at the same indexes; both are public, and
     * the getters return these same objects.
     */
    public BitSet allparams;
    public BitSet capabilities;

    /**
     * The name feeds hashCode through device_name.hashCode(), so a null name makes hashCode throw
     * NullPointerException.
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
        // Ties the configuration name to the flag the same way the constructor does: true gives
        // "Tip Adjust", false gives "All CVM".
        configName = enable_tip_adjust ? "Tip Adjust" : "All CVM";
        allparams.set(2, enable_tip_adjust);
        capabilities.set(2, enable_tip_adjust);
    }

    public void setEnable_contactless(boolean enable_contactless) {
        this.enable_contactless = enable_contactless;
        allparams.set(3, enable_contactless);
        capabilities.set(3, enable_contactless);
    }

    public TerminalConfig(String deviceName, boolean enable_emv, boolean enable_debit_msr,
                          boolean enable_tip_adjust,
                          boolean enable_contactless) {
        this.device_name = deviceName;
        this.enable_emv = enable_emv;
        this.enable_debit_msr = enable_debit_msr;
        this.enable_tip_adjust = enable_tip_adjust;
        this.enable_contactless = enable_contactless;
        if (enable_tip_adjust)
            configName = "Tip Adjust";
        else configName = "All CVM";

        // The BitSet sizes are only initial capacities; only bits 0 to 3 are ever set, and clear
        // bits read as false.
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
    public int hashCode() {
        // Folds each field in with calcResult, which returns 37 * hash + value and wraps on int
        // overflow. Each flag adds 0 when true and 1 when false. For example, if the hash after
        // configName is H, EMV on and debit MSR off give 37 * (37 * H + 0) + 1 before tip adjust
        // and contactless are folded in.
        int hash = 937;
        hash = calcResult(hash, device_name.hashCode());
        hash = calcResult(hash, configName.hashCode());
        hash = calcResult(hash, enable_emv ? 0 : 1);
        hash = calcResult(hash, enable_debit_msr ? 0 : 1);
        hash = calcResult(hash, enable_tip_adjust ? 0 : 1);
        hash = calcResult(hash, enable_contactless ? 0 : 1);
        return hash;
    }

    private int calcResult(int hash, int hashcode) {
        return (37 * hash + hashcode);
    }

    /**
     * Returns the stored allparams object itself, so bits a caller changes also change this
     * configuration's set.
     */
    public BitSet getBitSet() {
        return this.allparams;
    }

    public BitSet getCapabilitiesBitSetOnly() {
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
        return "device_name: " + device_name
                + "\nenable_emv: " + enable_emv
                + "\nenable_debit_msr: " + enable_debit_msr
                + "\nenable_tip_adjust: " + enable_tip_adjust
                + "\nenable_contactless: " + enable_contactless;
    }

    /**
     * Writes the device name and the four flags but not configName. If a put throws JSONException,
     * the keys written so far are returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("device_name", device_name);
            obj.put("enable_emv",enable_emv);
            obj.put("enable_debit_msr",enable_debit_msr);
            obj.put("enable_tip_adjust",enable_tip_adjust);
            obj.put("enable_contactless",enable_contactless);
        } catch(JSONException e) {
            return obj;
        }
        return obj;
    }

    /**
     * Tip Adjust preset: EMV, tip adjust and contactless on, debit MSR off.
     */
    public static final TerminalConfig getTipAdjustConfig() {
        TerminalConfig config =
                new TerminalConfig("MP200", true, false, true, true);
        config.configName = "Tip Adjust";
        return config;
    }

    /**
     * All CVM preset: EMV, debit MSR and contactless on, tip adjust off.
     */
    public static final TerminalConfig getAllCVMConfig() {
        TerminalConfig config = new TerminalConfig("MP200", true, true, false, true);
        config.configName = "All CVM";
        return config;
    }
}
