/*
 * Holds seven card reader feature flags that are fixed at construction and read back through
 * getters. The class has no setters, so a different set of values needs a new instance.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

@Keep
public class MP200_TerminalConfig{
	private boolean enable_emv;
	private boolean enable_debit_msr;

	public boolean isEnable_emv() {
		return enable_emv;
	}

	public boolean isEnable_debit_msr() {
		return enable_debit_msr;
	}

	public boolean isEnable_debit_emv() {
		return enable_debit_emv;
	}

	public boolean isEnable_tip_adjust() {
		return enable_tip_adjust;
	}

	public boolean isEnable_contactless() {
		return enable_contactless;
	}

	public boolean isShow_debit_option_msr() {
		return show_debit_option_msr;
	}

	public boolean isEnable_show_tip_prompt() {
		return enable_show_tip_prompt;
	}

	private boolean enable_debit_emv;
	private boolean enable_tip_adjust;
	private boolean enable_contactless;
	private boolean show_debit_option_msr;
	private boolean enable_show_tip_prompt;

	/**
	 * Arguments map in order to the fields, except that the last one, enable_tip_prompt, is stored
	 * as enable_show_tip_prompt and read through isEnable_show_tip_prompt.
	 */
	public MP200_TerminalConfig(boolean enable_emv, boolean enable_debit_msr, boolean enable_debit_emv, boolean enable_tip_adjust, boolean enable_contactless, boolean show_debit_option_msr, boolean enable_tip_prompt){
		this.enable_emv = enable_emv;
		this.enable_debit_msr = enable_debit_msr;
		this.enable_debit_emv = enable_debit_emv;
		this.enable_tip_adjust = enable_tip_adjust;
		this.enable_contactless = enable_contactless;
		this.show_debit_option_msr = show_debit_option_msr;
		this.enable_show_tip_prompt = enable_tip_prompt;
	}
}
