/*
 * Carries the outcome of one card transaction: gateway response fields, receipt data, ICC
 * authorization tags, the request data, error state and the cardholder verification result.
 * Callers fill it through setters and read it through getters. It can be passed between Android
 * components as a Parcelable, with writeToParcel and the Parcel constructor handling every field
 * in one fixed order.
 */
package com.talvilin.middleware.struct;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.TreeMap;

@Keep
public class UEMTransactionResult implements Parcelable
{
	private HashMap<String, String> gatewayTransactionResults;

	/**
	 * Integer codes for the cardholder verification result; each equals the ordinal of the
	 * matching CVMRESULT constant, which getCvmResult relies on.
	 */
	public static final int PIN_ONLINE = 0;
	public static final int PIN_OFFLINE_ENCR = 1;
	public static final int PIN_OFFLINE_PLAIN = 2;
	public static final int SIGNATURE_REQ = 3;
	public static final int FAIL_CVM = 4;
	public static final int NO_CVM_REQ = 5;
	public static final int NOT_AVAILABLE = 6;

	public enum CVMRESULT {
		PIN_ONLINE (0),
		PIN_OFFLINE_ENCR (1),
		PIN_OFFLINE_PLAIN (2),
		SIGNATURE_REQ (3),
		FAIL_CVM (4),
		NO_CVM_REQ (5),
		NOT_AVAILABLE (6);


		/**
		 * getCvmResult does not read num; it indexes by ordinal, so reordering the constants would
		 * change the mapping from codes.
		 */
		private final int num;
		CVMRESULT(int num) { this.num = num; }
	}

	/**
	 * -1 marks a result that was never set, and getCvmResult reports it as NOT_AVAILABLE.
	 */
	private int cvmResult = -1;
	private TreeMap<String, String> receipt;
	private HashMap<String, String> authtags;

	private String transResponseCode;
	private String dataSource;
	private String rawGatewayResponse;
	private HashMap<String, String> transData;
	private String app_dec_err;

	private boolean hasError;
	private UE_ERROR error = UE_ERROR.NO_ERROR;
	private boolean signatureRequired = false;

	public UEMTransactionResult() {}

	public HashMap<String, String> getGatewayTransactionResults() {
		return gatewayTransactionResults;
	}

	public void setGatewayTransactionResults(HashMap<String, String> gatewayTransactionResults) {
		this.gatewayTransactionResults = gatewayTransactionResults;
	}

	public CVMRESULT getCvmResult() {
		if(cvmResult < 0) {
			return CVMRESULT.NOT_AVAILABLE;
		}

		CVMRESULT result = null;
		try {
			// Looks the constant up by position, so 3 gives SIGNATURE_REQ; a value of 7 or more
			// throws inside the try, and the method then returns null instead of a constant.
			result = CVMRESULT.values()[this.cvmResult];
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setCvmResult(int cvmResult) {
		this.cvmResult = cvmResult;
	}

	public TreeMap<String, String> getReceiptData() {
		return receipt;
	}

	public void setReceiptData(TreeMap<String, String> receipt) {
		this.receipt = receipt;
	}

	public String getTransResponseCode() {
		return transResponseCode;
	}

	public void setTransResponseCode(String transResponseCode) {
		this.transResponseCode = transResponseCode;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getRawGatewayResponse() {
		return rawGatewayResponse;
	}

	public void setRawGatewayResponse(String rawGatewayResponse) {
		this.rawGatewayResponse = rawGatewayResponse;
	}

	public HashMap<String, String> getTransData() {
		return transData;
	}

	public void setTransData(HashMap<String, String> transData) {
		this.transData = transData;
	}

	public boolean hasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public UE_ERROR getError() {
		return this.error;
	}

	public void setError(UE_ERROR newError) {
		this.error = newError;
	}

	public void signatureRequired(boolean b) {
		this.signatureRequired = b;
	}

	public boolean isSignatureRequired() {
		// True when either the explicit flag was set or the verification code is 3, so a signature
		// demand from the verification result alone is enough.
		return this.signatureRequired || this.cvmResult == SIGNATURE_REQ;
	}

	public void setICCData(HashMap<String, String> authtags) {
		this.authtags = authtags;
	}

	public HashMap<String, String> getICCData() {
		return this.authtags;
	}


	/**
	 * Parcelable Specific Functionality
	 */

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the read order in the Parcel constructor field by field, or
		// values land in the wrong fields.
		dest.writeSerializable(this.gatewayTransactionResults);
		dest.writeInt(this.cvmResult);
		dest.writeSerializable(this.receipt);
		dest.writeSerializable(this.authtags);

		dest.writeString(this.transResponseCode);
		dest.writeString(this.dataSource);
		dest.writeString(this.rawGatewayResponse);

		dest.writeSerializable(this.transData);
		dest.writeString(this.app_dec_err);

		// The booleans are boxed and written as Serializable, so the constructor reads them back
		// as Boolean objects before unboxing.
		dest.writeSerializable(this.hasError);
		dest.writeSerializable(this.error);
		dest.writeSerializable(this.signatureRequired);
	}

	/**
	 * Android uses this static CREATOR field to rebuild single instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<UEMTransactionResult> CREATOR = new Parcelable.Creator<UEMTransactionResult>() {
		public UEMTransactionResult createFromParcel(Parcel in) {
			return new UEMTransactionResult(in);
		}

		public UEMTransactionResult[] newArray(int size) {
			return new UEMTransactionResult[size];
		}
	};

	public UEMTransactionResult(Parcel in) {
		// These casts are unchecked; they hold when the parcel was produced by writeToParcel,
		// which wrote exactly these map types.
		this.gatewayTransactionResults = (HashMap<String, String>) in.readSerializable();
		this.cvmResult = in.readInt();
		this.receipt = (TreeMap<String, String>) in.readSerializable();
		this.authtags = (HashMap<String, String>) in.readSerializable();

		this.transResponseCode = in.readString();
		this.dataSource = in.readString();
		this.rawGatewayResponse = in.readString();

		this.transData = (HashMap<String, String>) in.readSerializable();
		this.app_dec_err = in.readString();

		this.hasError = (Boolean)in.readSerializable();
		this.error = (UE_ERROR)in.readSerializable();
		this.signatureRequired = (Boolean)in.readSerializable();
	}

}
