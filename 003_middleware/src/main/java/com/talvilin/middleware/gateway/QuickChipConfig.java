package com.talvilin.middleware.gateway;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used by QuickChip devices. Contains extra configuration information.
 *
 */
public class QuickChipConfig extends TerminalConfig {
    /**
     * Kept in step with bit 4 of allparams and capabilities.
     */
    private boolean quickChip;

    /**
     * The sole constructor for a quick chip config.
     *
     * @param processor  The merchants processor, unused.
     * @param emv        Indicated if EMV is enabled.
     * @param debit      Indicated if debit is enabled.
     * @param tipAdjust  Indicated if tip adjust is enabled.
     * @param contactless    Indicated if contactless is enabled.
     * @param quickChip     Indicated if quick chipping is enabled.
     */
    public QuickChipConfig(String processor, boolean emv, boolean debit, boolean tipAdjust, boolean contactless, boolean quickChip) {
        super("mp200", emv, debit, tipAdjust, contactless);
        this.quickChip = quickChip;

        //Redefine the allparams and capabilities to include quick chip
        allparams = new BitSet(5);
        // These replace the superclass bit sets with five bits in a fixed order: emv, debit, tip
        // adjust, contactless, quick chip. Index 4 is the quick chip flag.
        allparams.set(0, emv);
        allparams.set(1, debit);
        allparams.set(2, tipAdjust);
        allparams.set(3, contactless);
        allparams.set(4, quickChip);

        capabilities = new BitSet(5);
        capabilities.set(0, emv);
        capabilities.set(1, debit);
        capabilities.set(2, tipAdjust);
        capabilities.set(3, contactless);
        capabilities.set(4, quickChip);
    }

    /**
     * Getter
     */
    public boolean isQuickChip() {
        return quickChip;
    }

    @Override
    public JSONObject toJson() {
        // If adding the flag fails, the whole JSON is dropped and null is returned.
        JSONObject json = super.toJson();
        try {
            json.put("quickchip", quickChip);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Factory method to create a QuickChip SDK Config from a JSON object.
     *
     * @param processor  The merchants processor, unused.
     * @param json       A json object containing details of the terminal config.
     * @return The QuickChip SDKConfig object.
     */
    public static QuickChipConfig fromJson(String processor, JSONObject json) throws JSONException {
        // An "emv" object turns EMV on and the other flags are read from inside it. Without it,
        // only the top-level "pin_debit" is read and every other flag is false. A missing key
        // means false; a present value that is not a boolean throws JSONException.
        if (json.has("emv")) {
            JSONObject emv = json.getJSONObject("emv");
            return new QuickChipConfig(processor, true,
                    emv.has("debit") && emv.getBoolean("debit"),
                    emv.has("tip_adjust") && emv.getBoolean("tip_adjust"),
                    emv.has("contactless") && emv.getBoolean("contactless"),
                    emv.has("quickchip") && emv.getBoolean("quickchip"));
        } else {
            return new QuickChipConfig(processor, false, json.has("pin_debit") && json.getBoolean("pin_debit"), false, false, false);
        }
    }

    /**
     * Describes the base terminal configuration plus the quick chip setting.
     */
    @Override
    public String toString() {
        return super.toString() +
                "\nenable_quickChip: " + quickChip;
    }

    @Override
    public int hashCode() {
        // For example, a base hash of 10 gives 370 with quick chip on and 371 with it off.
        return combineHash(super.hashCode(), quickChip ? 0 : 1);
    }

    private int combineHash(int hash1, int hash2) {
        return 37 * hash1 + hash2;
    }
}
