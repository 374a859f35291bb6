/*
 * Decides which card interfaces and features the middleware will use by combining the user's
 * terminal config with the merchant capabilities and writing the outcome into MiddlewareState's
 * static flags.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.publicclasses.TerminalConfig;

class SettingsChecker {
    String tag = SettingsChecker.class.getSimpleName();

    void log(String message){
    }

    // Applies the user's settings, limited by what the merchant capabilities allow.
    protected boolean checkSettingsCompatible(TerminalConfig terminalConfig, QuickChipConfig merchantCapabilities) throws MiddlewareException2 {

        // Missing capabilities are the only failure. With no user config, the capabilities stand
        // in as the user settings, so each feature then follows the merchant value.
        if (merchantCapabilities == null) {
            log("checkSettingsCompatibleOrThrow() merchantCapabilities is NULL");
            throw new MiddlewareException2(ErrorCode.INVALID_TERMINAL_CONFIG, "merchantCapabilities is NULL");
        }

        TerminalConfig users_settings_in;
        if (terminalConfig == null) {
            log("User Terminal Config not set");
            users_settings_in = merchantCapabilities;
        } else
            users_settings_in = terminalConfig;

        log("users_settings_in: " + users_settings_in);
        log("merchantCapabilities: " + merchantCapabilities);

        // Each feature ends up enabled only if both sides allow it: user true with merchant false
        // gives false, user false gives false whatever the merchant says, and both true gives
        // true.
        if (users_settings_in.isEnable_emv() && !merchantCapabilities.isEnable_emv())
            MiddlewareState.emvEnabled = false;
        else
            MiddlewareState.emvEnabled = users_settings_in.isEnable_emv();

        if (users_settings_in.isEnable_contactless() && !merchantCapabilities.isEnable_contactless())
            MiddlewareState.contactlessEnabled = false;
        else
            MiddlewareState.contactlessEnabled = users_settings_in.isEnable_contactless();

        if (users_settings_in.isEnable_debit_msr() && !merchantCapabilities.isEnable_debit_msr())
            MiddlewareState.debitMsrEnabled = false;
        else
            MiddlewareState.debitMsrEnabled = users_settings_in.isEnable_debit_msr();

        if (users_settings_in.isEnable_tip_adjust() && !merchantCapabilities.isEnable_tip_adjust())
            MiddlewareState.tipAdjustEnabled = false;
        else
            MiddlewareState.tipAdjustEnabled = users_settings_in.isEnable_tip_adjust();

        // QuickChip ignores the user setting and takes the merchant value alone.
        MiddlewareState.quickChipEnabled = merchantCapabilities.isQuickChip();

        // Every path that does not throw returns true.
        return true;
    }
}
