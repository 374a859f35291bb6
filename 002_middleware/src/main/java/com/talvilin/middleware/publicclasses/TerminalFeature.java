package com.talvilin.middleware.publicclasses;

/** Description of the terminalFeatures */
public enum TerminalFeature
{
	/** These features are based around whether or not the user wants to always require a CVM */
	ALL_CVM,
	/** Only use Debit and ALL_CVM features if the card isn't debit */
	ALL_CVM_NODEBIT,
	/** Enable tip amount adjustment AFTER a transaction is complete. Note: Auth only txs need to be captured at their final amount for this feature to work */
	TIP_ADJUST,
	/** Require a card select prompt for card networks that allow it */
	CARD_SELECT_YES,
	/** Do not require a card select prompt for card networks that allow it */
	CARD_SELECT_NO,
	/** Show the card network logos in the approval screen if a server URL is set for the logos */
	LOGOS
}
