/*
 * Enumerates the error conditions the middleware reports through onError and UEMTransactionResult,
 * each paired with a readable message in the public text field.
 */
package com.talvilin.middleware.struct;

import android.support.annotation.Keep;

@Keep
public enum UE_ERROR
        {

        MP200_SYSTEM_ERROR("MP200 System Error"),
        MP200_TAMPERED("MP200 Tampered"),
        /**
         * UEMTransactionResult starts with this value, so it also stands for a result where no
         * error was ever recorded.
         */
        NO_ERROR("There was no error or none was set"),
        /**
         * Unlike NO_ERROR, this marks that an error did occur but was dealt with, so the detail
         * lives in the logs rather than here.
         */
        HANDLED("There was an error but it was handled, check logs"),
        GENERAL_EXCEPTION_CAUGHT("Exception from Exception class caught, stack trace printed"),
        UNHANDLED_ERROR("Unhandled Error, please report this"),
        UNHANDLED_EXCEPTION("An Exception was thrown which was unhandled, transaction will cancel"),
        NO_BT_DEVICE("No BT Device was found, check BT settings"),
        UNHANDLED_EXCEPTION_CAUGHT("Caught an unhandled exception that would have caused a crash, please report"),
        UPDATE_ALREADY_STARTED("An update method has been called but has already started, wait for it to complete and try again"),
        ALREADY_STARTED("This process has already been started, please wait for it to finish"),
        INVALID_UPDATE_PARAMETER("User tried to select a configuration that their account is not capable of"),
        USER_INPUT_EXCEPTION("The user input contains an invalid or null parameter"),
        TIMEOUT_GATEWAY("Gateway connection timed out, check internet connection."),
        BAD_SWIPE("Bad Swipe"),
        GATEWAY_CONNECTION_ERROR("Connection to the gateway failed"),
        INVALID_AMOUNT("Amount Invalid"),
        INVALID_COMMAND("Command invalid"),
        REFNUM_REQUIRED("Transaction RefNum required for command"),
        NOT_SUPPORTED("Requested function not supported by hardware"),
        NOT_CONNECTED("Device Not Connected"),
        /**
         * A few messages, here and in INVALID_MAG_STRIPE and LOW_BATTERY, begin with a short code
         * and a vertical bar before the readable text; code that splits on the bar must allow for
         * messages that have no bar at all.
         */
        TRANSACTION_CANCEL_BUTTON("A2|Transaction terminated by pressing Cancel button"),
        INVALID_MAG_STRIPE("A5|Transaction terminated (invalid magnetic stripe card data x 3 retries)"),
        TRANSACTION_INVALID_PIN("Invalid PIN"),
        LOW_BATTERY("F1|Low Battery"),
        NOT_ENOUGH_SPACE_FOR_UPDATE("Not Enough Free Space For Update"),
        MP200_COMMAND_TIMEOUT("MP200 timed out waiting for command"),
        TRANSACTION_REQUESTS_CHANGE_INTERFACE("Transaction cannot be completed on this interface. Please change interface."),
        UPDATE_FAILED("Update failed"),
        RECEIPT_NOT_FOUND("Requested receipt not found"),
        TRANSACTION_NOT_FOUND("Requested transaction not found"),
        RECEIPT_FORMAT_NOT_FOUND("Receipt is not available in the requested format"),
        USB_CONNECTION_CLOSED("USB Connection has been closed, please reconnect"),
        GATEWAY_401_UNAUTHORIZED("The user is not authorized to perform this action"),
        /**
         * UPDATE_COMPLETE and UPDATING describe progress rather than failure, yet travel through
         * the same type as the errors.
         */
        UPDATE_COMPLETE("The update has completed"),
        INVALID_TERMINAL_CONFIG("Invalid terminal config from user"),
        TRANSACTION_CARD_REMOVED("Transaction Terminated, Card Removed"),
        TRANSACTION_CARD_ERROR("Transaction Terminated, Card Error"),
        NO_DEVICES_FOUND("No eligible BT or USB device was found on connect"),
        TRANSACTION_ALREADY_IN_PROCESS("A transaction is already in progress"),
        UPDATING("Updating files"),
        TIMEOUT_MIDDLEWARE("Middleware timed out"),
        DEVICE_DISCONNECTED("The device has become disconnected.  If a transaction was started it will be cancelled."),
        DEVICE_CONNECTED("The requested operation can not be performed while device is connected");

        /**
         * Holds the message passed to the constructor; it is public, so callers read it directly
         * instead of through a getter.
         */
        public String text;

        /**
         * Each constant supplies its message here when the enum class is initialized.
         */
        UE_ERROR(String text)
{
        this.text = text;
        }
        }
