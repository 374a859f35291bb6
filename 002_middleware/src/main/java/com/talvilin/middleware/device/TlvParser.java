/*
 * Parses hex-encoded TLV strings from the card device into a map from tag text to hex value, then
 * post-processes known tags. A tag is recognised only if it appears in one of three fixed lists of
 * two-, four- and six-character tags, which are filled once when the shared instance is built.
 * parseTlv walks the string and, when ICC data is expected, parses the DFAE02 container again as
 * nested TLV. Afterwards it adds derived entries such as trackdata, KSN and a combined PIN block
 * under 99. Logging goes through a TraceLogger created on first use from the SdkState log
 * listener.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.HexDump;

import java.util.ArrayList;
import java.util.HashMap;

class TlvParser 
{
    private static final String tag = TlvParser.class.getSimpleName();

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static TlvParser instance;

	/**
	 * Six-character tags, tried only after the two- and four-character lists fail to match.
	 */
	private final ArrayList proprietaryTags = new ArrayList();
	ArrayList tagList = new ArrayList();
	/**
	 * Two-character tags, the first list tried at each position.
	 */
	private final ArrayList primaryTags = new ArrayList();
	/**
	 * Four-character tags, tried when the first two characters are not a primary tag.
	 */
	private final ArrayList secondaryTags = new ArrayList();

	private SdkState settings;

	/**
	 * Created on the first log call and then shared by all three log helpers.
	 */
	private TraceLogger logger = null;

	/**
	 * Private, so instances come only from getInstance; parseTlv relies on all three lists being
	 * filled here before its first call.
	 */
	private TlvParser() 
	{
		initPrimaryTags();
		initSecondaryTags();
		initProprietaryTags();
	}

	static TlvParser getInstance()
	{
		if (instance == null) 
		{
			instance = new TlvParser();
		}
		return instance;
	}


	/**
	 * Walks dataString and stores each recognised tag's value, still as hex, under the tag text,
	 * then applies the tag-specific steps below. checkForICC decides whether DFAE02 is treated as
	 * track data or as nested ICC TLV, and the nested parse is always called with decodeAscii
	 * true. Parsing stops at the first unknown tag, and a value that runs past the end of the
	 * string silently ends parsing, keeping what was read so far.
	 */
	HashMap parseTlv(String dataString, boolean checkForICC, boolean decodeAscii)
	{
		HashMap map = new HashMap();
		try
		{
			for (int i = 0; i < dataString.length(); i+=2) // whole tlv string
			{
				// Tags are tried shortest first: two characters against primaryTags, then four,
				// then six. A listed two-character tag therefore always wins over a longer tag
				// that starts with it.
				String tagCharacters = dataString.substring(i, i + 2); // get the first 2 characters
				if (primaryTags.contains(tagCharacters))
				{ // primary tag

					// The length byte counts bytes, and doubling it gives hex characters. For
					// example, in "5A0412345678" the length 04 becomes 8 characters, so the value
					// is 12345678.
					int len = HexUtils.parseHexInt(dataString.substring(i + 2, i + 4)) * 2;
					// A length byte above 0x7F is treated as a prefix: i moves on one byte and the
					// following byte is read as the length, so "5A8104..." yields a 4-byte value.
					if (len/2 > 0x7F)
					{
						i += 2;
						len = 2*HexUtils.parseHexInt(dataString.substring(i + 2, i + 4));
					}
					String data = dataString.substring(i + 4, i + 4 + len);
					log(tag,"TAG = " + tagCharacters + " Length = " + len/2);
					map.put(tagCharacters, data);
					// Moves i to the last two characters of the value so that the loop's i += 2
					// lands on the next tag; for "5A0412345678", i becomes 10 and then 12, the end
					// of the string.
					i = (i + 4 + len) - 2;
				}
				else 
				{ // check if the tag is a secondary map.. 
					// The value starts six characters in, with the same length rules as primary
					// tags.
					tagCharacters = dataString.substring(i, i + 4); 
					if (secondaryTags.contains(tagCharacters))
					{
						int len = HexUtils.parseHexInt(dataString.substring(i + 4, i + 6)) * 2; // get len
						if (len/2 > 0x7F)
						{
							i += 2;
							len = 2*HexUtils.parseHexInt(dataString.substring(i + 4, i + 6)); // get len
						}
						String value = dataString.substring(i + 6, i + 6 + len);
						log(tag,"TAG = " + tagCharacters + " Length = " + len/2);
						map.put(tagCharacters, value);
						i = (i + 6 + len) - 2;
					} 
					else 
					{ // proprietary..
						// The value starts eight characters in; a tag that is not in this list
						// either ends the whole loop.
						tagCharacters = dataString.substring(i, i + 6);
						if (proprietaryTags.contains(tagCharacters))
						{
							int len = HexUtils.parseHexInt(dataString.substring(i + 6, i + 8)) * 2; // get len
							if (len/2 > 0x7F)
							{
								i += 2;
								len = 2*HexUtils.parseHexInt(dataString.substring(i + 6, i + 8)); // get len
							}
							String value = dataString.substring(i + 8, i + 8 + len);
							log(tag,"TAG = " + tagCharacters + " Length = " + len/2);
							map.put(tagCharacters, value);
							i = (i + 8 + len) - 2;
						}
						else
							break;
					}
				}
			}

		} 
		catch (StringIndexOutOfBoundsException sioobe)
		{
		}
		// Set when the nested DFAE02 parse has already turned 5F20 from hex into text, so the
		// later step does not decode it a second time.
		boolean nestedNameConverted = false;
		// Without checkForICC, DFAE02 is taken as track data and copied unchanged under trackdata,
		// and DFAE03 is copied under KSN.
		if( map.containsKey("DFAE02") && !checkForICC )
		{

			logInfo("Is Track Data");
			String rawData = processTrackData((String)map.get("DFAE02"));
			if(rawData == null)
				return null;
			else
				map.put("trackdata", rawData);

			// add the KSN
			if(map.containsKey("DFAE03"))
				map.put("KSN", map.get("DFAE03"));

		}
		else if( map.containsKey("DFAE02") && checkForICC)
		{

			// we know it's not track data!
			String t5F = (String)map.get("DFAE57");
			logInfo("Not Track Data, ICC Data");
			String ret = null;
			String finalRet = null;
			// DFAE02 is parsed as a nested TLV string and its tags merged into this map only when
			// tag 57 is not already at the top level.
			if (!map.containsKey("57"))
			{

				String tlvString = (String)map.get("DFAE02");
				logDebug("Parsing DFAE02");
				HashMap tlvMap;
				try
				{
					// The nested call runs with checkForICC true, so a DFAE02 inside it would be
					// expanded again; its own PIN, 5F20 and DF79 steps run on the inner map before
					// the merge.
					tlvMap = parseTlv(tlvString, true, true);
					map.putAll(tlvMap);
					nestedNameConverted = tlvMap.containsKey("5F20");
					logDebug("Passed Recursion, got tags " + tlvMap.keySet());
					if(map.containsKey("57"))
					{
						// Tag 57 is left as is when its first five characters match those of
						// DFAE5A; otherwise it is hex-decoded to text. 5A is then set to the part
						// before the first '^', minus its first two characters.
						String t57 = (String)map.get("57");
						// decode from hex unless the start already matches DFAE5A
						if(!(t57.substring(0, 5)).equals(((String)(map.get("DFAE5A"))).substring(0, 5)))
							t57 = HexUtils.fromHex(t57);
						logDebug("Tag 57 converted");
						map.put("57", t57);

						String expMonth = ret = "";
						map.put("5A", t57.split("\\^")[0].substring(2));
					}
					if(map.containsKey("56"))
					{
						// When tag 56 is present in the merged map, it is always hex-decoded to
						// text.
						t5F = HexUtils.fromHex((String)map.get("56"));
						logDebug("Tag 56 converted");
						map.put("56", t5F);
					}

				}
				catch(Exception ioe)
				{
					// Any exception in the nested parse or decoding, such as a missing DFAE5A, is
					// only logged; tags merged before the failure stay in the map.
					log(tag, "Probably Encrypted.." );
				}

			}
			else
			{
				String tagData = (String)map.get("57");
				if(decodeAscii)
				{
					String xmp = HexUtils.fromHex(tagData);
					log(tag, "TAG 57 converted from hex");
					if (xmp.contains("^"))
						t5F = xmp.split("\\^", -1)[0] + "D" + xmp.split("\\^", -1)[1];
					log(tag, "T57 reformatted");

				}
			}
		}

		// The PIN block is stored under 99 as DFAE04 followed by DFAE05, and only when both are
		// present; DFAE05 on its own adds nothing.
		String pin = "";
		logInfo("Checking for Pin Block");

		if(map.containsKey("DFAE05"))
		{
			if(map.containsKey("DFAE04"))
			{
				logInfo("There's a PIN");
				pin += (String)map.get("DFAE04");
				pin += (String)map.get("DFAE05");
				map.put("99", pin);
				log(tag,"Pin Block length = " + pin.length());
			}
		}
		else
			logInfo("No Pin Block");

		// 5F20 is hex-decoded to text here unless the nested parse has already done so.
		if(map.containsKey("5F20") && !nestedNameConverted)// string
		{
			String s = (String) map.remove("5F20");
			map.put("5F20",HexUtils.fromHex(s));
		}


		// replace DF79 with a fixed date value
		if (map.containsKey("DF79"))
			map.put("DF79", HexDump.asciiToHex("20160719"));


		// The map may be empty when the very first tag is unknown.
		return map;

	}


	/**
	 * Returns the track data unchanged, logging it.
	 * @param in Raw string of data
	 * @return The track data
	 */
	private String processTrackData(String in)
	{
		log(tag, "Reading track data");
		String trackData = in;

		log(tag, "Track data read");

		return trackData;
	}


	/**
	 * Adding a tag here makes parseTlv accept it as a one-byte tag; an unlisted tag stops parsing
	 * wherever it appears.
	 */
	private void initPrimaryTags() 
	{
		primaryTags.add("42");
		primaryTags.add("4F"); // aid
		primaryTags.add("50"); // appl label 
		primaryTags.add("52"); // command template
		primaryTags.add("56"); // track 1
		primaryTags.add("57"); // track 2
		primaryTags.add("5A"); // pan
		primaryTags.add("5D"); // directory definition file
		primaryTags.add("61"); // aplication template
		primaryTags.add("62"); // file control info
		primaryTags.add("6F");
		primaryTags.add("70"); // read app data
		primaryTags.add("71"); // issuer script 
		primaryTags.add("72"); // issuer script
		primaryTags.add("73"); // directory discretionary  
		primaryTags.add("77"); // response
		primaryTags.add("80"); // response
		primaryTags.add("81"); // amount authorized 
		primaryTags.add("82");
		primaryTags.add("83"); // command template
		primaryTags.add("84"); // df name
		primaryTags.add("86"); // command
		primaryTags.add("87"); // application priority
		primaryTags.add("88"); // short file id
		primaryTags.add("89"); // authentication code
		primaryTags.add("9A"); // date
		primaryTags.add("8C"); // CDOL 1 
		primaryTags.add("8D");
		primaryTags.add("8E"); 
		primaryTags.add("8F");
		primaryTags.add("90");
		primaryTags.add("91");
		primaryTags.add("92");
		primaryTags.add("93");
		primaryTags.add("94");
		primaryTags.add("95");
		primaryTags.add("97");
		primaryTags.add("99");
		primaryTags.add("9A"); // date
		primaryTags.add("9B");
		primaryTags.add("9C");
		primaryTags.add("9D");

	}

	/**
	 * Two-byte tags; an entry here is only reached when its first two characters are not in
	 * primaryTags.
	 */
	private void initSecondaryTags()
	{
		secondaryTags.add("5F20"); 
		secondaryTags.add("5F24"); 
		secondaryTags.add("5F25");
		secondaryTags.add("5F28");
		secondaryTags.add("5F2A"); // currency code
		secondaryTags.add("5F2D");
		secondaryTags.add("5F30");
		secondaryTags.add("5F34");
		secondaryTags.add("9F01");
		secondaryTags.add("9F02");
		secondaryTags.add("9F03");
		secondaryTags.add("9F06");
		secondaryTags.add("9F07");
		secondaryTags.add("9F09");
		secondaryTags.add("9F0D");
		secondaryTags.add("9F0E");
		secondaryTags.add("9F0F");
		secondaryTags.add("9F10");
		secondaryTags.add("9F11");
		secondaryTags.add("9F12");
		secondaryTags.add("9F15");
		secondaryTags.add("9F1A");
		secondaryTags.add("9F1C");
		secondaryTags.add("9F1D");
		secondaryTags.add("9F1E");
		secondaryTags.add("9F21");
		secondaryTags.add("9F26");
		secondaryTags.add("9F27");
		secondaryTags.add("9F33");
		secondaryTags.add("9F34");
		secondaryTags.add("9F35");
		secondaryTags.add("9F36");
		secondaryTags.add("9F37");
		secondaryTags.add("9F39");
		secondaryTags.add("9F40");
		secondaryTags.add("9F41");
		secondaryTags.add("9F45");
		secondaryTags.add("9F4C");
		secondaryTags.add("9F4E");
		secondaryTags.add("9F53");
		secondaryTags.add("9F6E"); //Form Factor indicator
		secondaryTags.add("9F70");
		secondaryTags.add("9F71");
		secondaryTags.add("9F7C");
		secondaryTags.add("DF01");
		secondaryTags.add("DF28");
		secondaryTags.add("DF29");
		secondaryTags.add("DFE1"); // "Payment System Specific Tag"
		secondaryTags.add("DFE2"); // "Payment System Specific Tag"
		secondaryTags.add("DF79");
		secondaryTags.add("DF78");

	}
	/**
	 * Three-byte tags, including DFAE02, DFAE03, DFAE04 and DFAE05, which parseTlv post-processes.
	 */
	private void initProprietaryTags()
	{
		proprietaryTags.add("DFAE01");
		proprietaryTags.add("DFAE02");
		proprietaryTags.add("DFAE03");
		proprietaryTags.add("DFAE04");
		proprietaryTags.add("DFAE05");
		proprietaryTags.add("DFAE06");
		proprietaryTags.add("DFAE10");
		proprietaryTags.add("DFAE11");
		proprietaryTags.add("DFAE12");
		proprietaryTags.add("DFAE57");
		proprietaryTags.add("DFAE5A");
		proprietaryTags.add("DFAE61");
		proprietaryTags.add("DFBE01");
		proprietaryTags.add("DFBE02");
		proprietaryTags.add("DFBE03");
		proprietaryTags.add("DFBE04");
		proprietaryTags.add("DFBE05");
		proprietaryTags.add("DFBE06");
		proprietaryTags.add("DFBE07");
		proprietaryTags.add("DFBE08");
		proprietaryTags.add("DFBE09");
		proprietaryTags.add("DFBE0A");
		proprietaryTags.add("DFBE0B");
		proprietaryTags.add("DFBE0C");
		proprietaryTags.add("DFBE10");
		proprietaryTags.add("DFBE11");
		proprietaryTags.add("DFBE12");
		proprietaryTags.add("DFBE13");
		proprietaryTags.add("DFBE14");
		proprietaryTags.add("DFBE1A");
		proprietaryTags.add("DFBE21");
		proprietaryTags.add("DFBE22");
		proprietaryTags.add("DFBE23");
		proprietaryTags.add("DFBE24");
		proprietaryTags.add("DFBE25");
		proprietaryTags.add("DFBE26");
		proprietaryTags.add("DFBE27");
		proprietaryTags.add("DFBE28");
		proprietaryTags.add("DFBE29");
		proprietaryTags.add("DFBE2A");
		proprietaryTags.add("DFBE2B");
		proprietaryTags.add("DFBE2C");
		proprietaryTags.add("DFC101");
		proprietaryTags.add("DFC179");
		proprietaryTags.add("DFC201");
		proprietaryTags.add("DFC279");
		proprietaryTags.add("DFCF51");
		proprietaryTags.add("DF8120");
		proprietaryTags.add("DF8121");
		proprietaryTags.add("DF8122");
		proprietaryTags.add("DFAE36");
		proprietaryTags.add("DFAE37");
		proprietaryTags.add("DFAE38");
	}

	/**
	 * Looks up SdkState once and caches it.
	 */
	private SdkState getSettings()
	{
		if(settings == null)
			settings = SdkState.getInstance();
		return settings;
	}	

	/**
	 * Logs through writeLog under this class's simple name, creating the logger on first use.
	 */
	private void logInfo(String message)
	{
		if (logger == null)
			logger = new TraceLogger(getSettings().getLogListener());
		logger.writeLog(getClass().getSimpleName(), message);
	}

	/**
	 * Like logInfo, but logs through logTrace instead.
	 */
	private void logDebug(String message)
	{
		if (logger == null)
			logger = new TraceLogger(getSettings().getLogListener());
		logger.logTrace(getClass().getSimpleName(), message);
	}

	/**
	 * Logs through logTrace with a caller-supplied tag; parseTlv passes the class name held in
	 * tag.
	 */
	private void log(String TAG, String message)
	{
		if (logger == null)
			logger = new TraceLogger(getSettings().getLogListener());
		logger.logTrace(TAG, message);
	}
}
