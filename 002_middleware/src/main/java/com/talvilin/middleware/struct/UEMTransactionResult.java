/*
 * Collects the outcome of one card transaction: the middleware fills it through setters, and
 * callers read the raw maps and strings back or ask for derived views. getCvmResult maps the
 * stored integer code onto CvmResult, getTenderType infers how the card was read from the ICC tag
 * map, and isSignatureRequired combines an explicit flag with that code. As a Parcelable,
 * writeToParcel and the Parcel constructor must handle the same fields in the same order.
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
		private HashMap gatewayTransactionResults;
		/**
		 * Raw CVM code; -1 means none was set, and 0 to 6 line up with the ordinals of CvmResult.
		 */
		private int cvmResult = -1;
		private TreeMap receipt;
		private HashMap authtags;
		private String transResponseCode;
		private String dataSource;
		private String rawGatewayResponse;
		private HashMap transData;
		private String app_dec_err;
		private boolean hasError;
		/**
		 * Starts as NO_ERROR, so a result that never had an error set still reports a non-null
		 * value.
		 */
		private UE_ERROR error = UE_ERROR.NO_ERROR;
		private boolean signatureRequired = false;
		private TenderType tenderType;
		private FallbackStatus fallbackStatus = FallbackStatus.NO_FALLBACK;
		private boolean pinBlock = false;

		/// Whether the card was read after a failed chip read (fallback), and why
		public enum FallbackStatus { NO_FALLBACK, FALLBACK_NOAPPS, FALLBACK_NOREAD }

		/// CVM result codes, matching the order of CvmResult
		public static final int PIN_ONLINE = 0;
		public static final int PIN_OFFLINE_ENCR = 1;
		public static final int PIN_OFFLINE_PLAIN = 2;
		public static final int SIGNATURE_REQ = 3;
		public static final int FAIL_CVM = 4;
		public static final int NO_CVM_REQ = 5;
		public static final int NOT_AVAILABLE = 6;


		public UEMTransactionResult() { }

		///Default Getters and Setters
		public HashMap getGatewayTransactionResults()
		{
				return gatewayTransactionResults;
		}

		public void setGatewayTransactionResults(HashMap gatewayTransactionResults)
		{
				this.gatewayTransactionResults = gatewayTransactionResults;
		}

		/**
		 * Returns the result of the cvm test for the transaction
		 * @return CvmResult, NOT_AVAILABLE if no result was set
		 */
		public CvmResult getCvmResult()
		{
				// Any negative code, including the initial -1, maps to NOT_AVAILABLE before the
				// array lookup.
				if(cvmResult < 0){
						return CvmResult.NOT_AVAILABLE;
				}

				CvmResult cvm = null;
				try{
						// Looks the code up by ordinal, so 3 gives SIGNATURE_REQ; a code of 7 or
						// more is out of range, the trace is printed and null is returned.
						cvm = CvmResult.values()[cvmResult];
				} catch (Exception e){
						e.printStackTrace();
				}

				return cvm;
		}

		/**
		 * Detects how the card was read from the authtags. Returns UNKNOWN if authtags are not populated
		 * @return TenderType
		 */
		public TenderType getTenderType()
		{
				if(authtags == null) return TenderType.UNKNOWN;

				// The DFBE07 tag is checked first: "01" gives MSR_CREDIT and "02" gives MSR_DEBIT,
				// while any other value falls through to the 9F39 check below.
				if(authtags.containsKey("DFBE07")){

						if(authtags.get("DFBE07").equals("01")){
								return TenderType.MSR_CREDIT;
						} else if(authtags.get("DFBE07").equals("02")){
								return TenderType.MSR_DEBIT;
						}
				}
				if(authtags.containsKey("9F39")) {
						// Values not listed here, or maps with neither tag, end at UNKNOWN; for
						// example DFBE07 "03" with 9F39 "07" yields CONTACTLESS_ICC.
						switch((String) authtags.get("9F39")){
								case "05":
								case "95":
										return TenderType.CHIP_CARD;
								case "07":
										return TenderType.CONTACTLESS_ICC;
								case "80":
								case "02":
								case "90":
										return TenderType.MSR_CREDIT;
								case "91":
										return TenderType.CONTACTLESS;
								case "01":
										return TenderType.MANUAL_KEYED;
						}
				}
				return TenderType.UNKNOWN;
		}

		public void setCvmResult(int result)
		{
				this.cvmResult = result;
		}

		public TreeMap getReceiptData()
		{
				return receipt;
		}

		public void setReceiptData(TreeMap receipt)
		{
				this.receipt = receipt;
		}

		public String getTransResponseCode()
		{
				return transResponseCode;
		}

		public void setTransResponseCode(String transResponseCode)
		{
				this.transResponseCode = transResponseCode;
		}

		public String getDataSource()
		{
				return dataSource;
		}

		public void setDataSource(String dataSource)
		{
				this.dataSource = dataSource;
		}

		public String getRawGatewayResponse()
		{
				return rawGatewayResponse;
		}

		public void setRawGatewayResponse(String rawGatewayResponse)
		{
				this.rawGatewayResponse = rawGatewayResponse;
		}

		public HashMap getTransData()
		{
				return transData;
		}

		public void setTransData(HashMap transData)
		{
				this.transData = transData;
		}

		public boolean hasError()
		{
				return hasError;
		}

		public void setHasError(boolean hasError)
		{
				this.hasError = hasError;
		}

		public UE_ERROR getError()
		{
				return error;
		}

		public void setError(UE_ERROR error)
		{
				this.error = error;
		}

		public void signatureRequired(boolean signatureRequired)
		{
				this.signatureRequired = signatureRequired;
		}

		public boolean isSignatureRequired()
		{
				// True when the flag was set by signatureRequired(true) or when the stored CVM
				// code is 3, even if the flag is false.
				if(signatureRequired || cvmResult == SIGNATURE_REQ){
						return true;
				} else {
						return false;
				}
		}

		public void setFallbackStatus(FallbackStatus fallbackStatus)
		{
				this.fallbackStatus = fallbackStatus;
		}

		public void setPinBlock(boolean pinBlock)
		{
				this.pinBlock = pinBlock;
		}

		/**
		 * The map stored here is what getTenderType reads its tags from.
		 */
		public void setICCData(HashMap authtags)
		{ this.authtags = authtags; }

		public HashMap getICCData()
		{ return authtags; }

		@Override
		public int describeContents()
		{
				return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i)
		{
				// Field order here must match the Parcel constructor exactly; fallbackStatus and
				// pinBlock are not written, so a copy rebuilt from a parcel holds their initial
				// values.
				parcel.writeSerializable(gatewayTransactionResults);
				parcel.writeInt(cvmResult);
				parcel.writeSerializable(receipt);
				parcel.writeSerializable(authtags);
				parcel.writeString(transResponseCode);
				parcel.writeString(dataSource);
				parcel.writeString(rawGatewayResponse);
				parcel.writeSerializable(transData);
				parcel.writeString(app_dec_err);
				// Booleans go through writeSerializable as boxed values, which is why the
				// constructor casts them back to Boolean.
				parcel.writeSerializable(hasError);
				parcel.writeSerializable(error);
				parcel.writeSerializable(signatureRequired);
		}

		/**
		 * Android uses this creator to rebuild instances, and arrays of them, from a Parcel.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
				@Override
				public UEMTransactionResult createFromParcel(Parcel parcel)
				{
						return new UEMTransactionResult(parcel);
				}

				@Override
				public UEMTransactionResult[] newArray(int i) {
						return new UEMTransactionResult[i];
				}
		};

		public UEMTransactionResult(Parcel p)
		{
				gatewayTransactionResults = (HashMap) p.readSerializable();
				cvmResult = p.readInt();
				receipt = (TreeMap) p.readSerializable();
				authtags = (HashMap) p.readSerializable();
				transResponseCode = p.readString();
				dataSource = p.readString();
				rawGatewayResponse = p.readString();
				transData = (HashMap) p.readSerializable();
				app_dec_err = p.readString();
				hasError = (Boolean) p.readSerializable();
				error = (UE_ERROR) p.readSerializable();
				signatureRequired = (Boolean) p.readSerializable();
		}




}
