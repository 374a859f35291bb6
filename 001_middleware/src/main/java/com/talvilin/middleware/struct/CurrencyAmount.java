package com.talvilin.middleware.struct;

import android.support.annotation.Keep;
import android.util.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * TODO: Add additional MATH functions and comparisons
 */
@Keep
public class CurrencyAmount implements Serializable
{
	private static final long serialVersionUID = -466674137417556671L;
	private long amount;
	private int precision;
	
	/*
	 * Constructor accepts a dollar-formatted string
	 * Everything but the decimal point and numerics are
	 * stripped from the string, then converted to a long.
	 * 
	 * If the string is not a valid number it will convert
	 * to zero (no error is thrown).
	 */
	public CurrencyAmount(String sAmount)
	{
		// Keeps only digits, dots and minus signs, so "$1,234.5" becomes "1234.5".
		Pattern p = Pattern.compile("[^0-9\\.-]");
		Matcher m = p.matcher(sAmount);

		String strAmount = m.replaceAll("");
		
		// Precision is the count of characters after the first dot: for "1234.5" the dot is at
		// index 4, giving 6 - 4 - 1 = 1.
		int index = strAmount.indexOf(".");
		if (index == -1)
			this.precision = 0;
		else
			this.precision = strAmount.length() - index - 1;
		
		try {
			// Removing the dots gives the minor units, 12345 here; text such as "1-2" that still
			// is no integer sets amount to 0 with no error, while precision keeps its computed
			// value.
			this.amount = Long.parseLong(strAmount.replace(".", ""));
		} catch (NumberFormatException ex) {
			this.amount = 0;
		}
	}

	public BigDecimal toBigDecimal()
	{
		return BigDecimal.valueOf(amount, precision);
	}

	public CurrencyAmount(long intamount, int intprecision)
	{
		this.amount = intamount;
		this.precision = intprecision;
	}

	public long getAmount()
	{
		return amount;
	}

	public int getPrecision()
	{
		return precision;
	}

	public void setPrecision(int newprecision)
	{
		if (precision == newprecision)
			return;
		// Lowering precision divides by a power of ten and rounds half up: 12345 at precision 3
		// moved to 2 gives 1234.5, rounded to 1235; raising precision multiplies, so 1235 at 2
		// moved to 3 becomes 12350.
		if (newprecision < precision)
			this.amount = Math.round(amount/Math.pow(10, precision-newprecision));
		else
			this.amount = (long)(amount*Math.pow(10, newprecision-precision));
		precision = newprecision;
	}

	public CurrencyAmount add(CurrencyAmount other)
	{
		int precision = this.precision > other.precision ? this.precision : other.precision;
		
		if (this.precision != other.precision)
		{
			// Both this and other are rescaled in place, so callers see their operands change
			// precision; for 1.5 + 2.25, this becomes 150 at precision 2 and the result is 375 at
			// precision 2.
			this.setPrecision(precision);
			other.setPrecision(precision);
		}
		
		return new CurrencyAmount(amount + other.amount, precision);
	}

	public CurrencyAmount add(int value)
	{
		CurrencyAmount other = new CurrencyAmount(value, 0);
		// The int counts whole units and is scaled to this precision, so 12.34 + 1 adds 100 to
		// 1234.
		other.setPrecision(precision);

		return new CurrencyAmount(amount + other.amount, precision);
	}

	public CurrencyAmount subtract(CurrencyAmount other)
	{
		int precision = this.precision > other.precision ? this.precision : other.precision;
		
		if (this.precision != other.precision)
		{
			this.setPrecision(precision);
			other.setPrecision(precision);
		}
		
		return new CurrencyAmount(amount - other.amount, precision);
	}

	public CurrencyAmount subtract(int value)
	{
		CurrencyAmount other = new CurrencyAmount(value, 0);
		other.setPrecision(precision);

		return new CurrencyAmount(amount - other.amount, precision);
	}

	// result precision is sum of precision for each object
	public CurrencyAmount multiply(CurrencyAmount other)
	{
		return new CurrencyAmount(amount * other.amount, precision + other.precision);
	}

	// result precision is set to provided precision
	public CurrencyAmount multiply(CurrencyAmount other, int precision)
	{
		// The raw product carries the summed precision and is then rounded to the requested one:
		// 1.5 x 2.25 gives 3375 at precision 3, rounded to 338 at precision 2.
		CurrencyAmount result = new CurrencyAmount(amount * other.amount, this.precision + other.precision); 
		result.setPrecision(precision);
		return result;
	}
	
	public CurrencyAmount multiply(int value)
	{
		return new CurrencyAmount(amount * value, precision);
	}

	public CurrencyAmount multiply(long value)
	{
		return new CurrencyAmount(amount * value, precision);
	}

	public CurrencyAmount divide(CurrencyAmount other)
	{
		// Divides the exact decimals, keeping this object's precision with half-up rounding: 10.00
		// / 4 gives 2.50, whose unscaled value 250 becomes the new amount.
		return new CurrencyAmount(toBigDecimal().divide(other.toBigDecimal(), precision, RoundingMode.HALF_UP).unscaledValue().longValue(), precision);
	}

	public CurrencyAmount divide(int value)
	{
		// Divides the minor units and rounds half up to a whole unit: 1000 at precision 2 divided
		// by 3 gives 333, that is 3.33.
		return new CurrencyAmount(BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(value), 0, RoundingMode.HALF_UP).longValue(), precision);
	}

	private void log(String string) 
	{
		Log.d("CURRENCYAMOUNT", string);
	}

	public String toString()
	{
		if (precision == 0)
			return Long.toString(amount);
		
		StringBuilder sb = new StringBuilder("##0.");
		
		for (int j=0; j<precision; j++)
			sb.append("0");
		
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		dfs.setDecimalSeparator('.');
		dfs.setGroupingSeparator(',');
		DecimalFormat formatter = new DecimalFormat(sb.toString(), dfs);
		
		return formatter.format(amount/Math.pow(10,  precision));
	}

	public String toCurrencyString()
	{
		// Rescales this object itself to two places before formatting, so 12.345 becomes 12.35 and
		// prints as $12.35.
		this.setPrecision(2);
		String currencyAmount = NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(this.toString()));
		return currencyAmount;
	}

	public double toDouble()
	{
		return amount / Math.pow(10, precision);
	}
}
