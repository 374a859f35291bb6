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
import java.util.regex.Pattern;

/**
 *
 * Class to keep track of a monetary value, typically useful for displaying to a receipt or printing amounts
 * in the "human" sense, therefore dollars and cents where the decimal is after the 2nd precision digit.
 *
 * The amount will be internally stored as a long, together with the number of digits after the decimal place.
 *
 * Methods for adding and subtracting two amounts.
 * If precisions don't match, it will be converted up so nothing is lost.
 *
 * Multiplication and division supported.
 *
 */
@Keep
public class CurrencyAmount implements Serializable
{

	private static final long serialVersionUID = -466674137417556671L;
	private long amount;
	private int precision;

	/**
	 * Keeps only digits, '.' and '-', then parses the rest as an unscaled long: "$1,250.50" gives
	 * 125050 at precision 2. If parsing still fails, for a stray '-' or a value beyond long range,
	 * amount becomes 0 while precision stays.
	 */
	public CurrencyAmount(String number)
	{
		//Clean up the string so we can read the decimal places, then convert the full amount to a long
		number = Pattern.compile("[^0-9\\.-]").matcher(number).replaceAll("");
		int decimaPosition = number.indexOf(".");
		precision = decimaPosition == -1 ? 0 : number.length() - decimaPosition - 1;  //0 if no decimal, else the count starting after the decimal

		try
		{
			this.amount = Long.parseLong(number.replace(".", ""));
		} catch (NumberFormatException ex)
		{
			this.amount = 0;
		}

	}

	/**
	 * Returns the value as a big decimal. This should be used when building a transactionrequest for the middleware
	 * @return BigDecimal
	 */
	public BigDecimal toBigDecimal()
	{
		return BigDecimal.valueOf(this.amount, precision);
	}

	/**
	 *
	 * Create a currency amount object
	 *
	 * @param amount        - long value to the number, ie $12.50 would be 1250
	 * @param precision     - number of digits after teh decimal place, ie $12.50 would be 2
	 */
	public CurrencyAmount(long amount, int precision)
	{
		this.amount = amount;
		this.precision = precision;
	}

	public long getAmount()
	{
		return this.amount;
	}

	public int getPrecision()
	{
		return this.precision;
	}

	/**
	 * Rescales the unscaled value: 1250 at precision 2 becomes 125 at 1 or 12500 at 3. Lowering
	 * uses Math.round, so 1255 becomes 126; raising multiplies through a double.
	 */
	public void setPrecision(int p)
	{
		if (this.precision == p) return;

		if (p < this.precision)
			this.amount = Math.round(this.amount / Math.pow(10, (this.precision - p)));
		else
			this.amount = (long) (this.amount * Math.pow(10, (p - this.precision)));

		this.precision = p;

	}

	/**
	 * Basic arithmetic functions
	 */
	public CurrencyAmount add(CurrencyAmount a)
	{
		int prec = this.precision > a.precision ? this.precision : a.precision;
		if (this.precision != a.precision)
		{
			this.setPrecision(prec);
			a.setPrecision(prec);
		}

		return new CurrencyAmount(this.amount + a.amount, prec);
	}

	/**
	 * The int counts whole units: 5 added to 1250 at precision 2 gives 1750.
	 */
	public CurrencyAmount add(int a)
	{
		CurrencyAmount b = new CurrencyAmount(a, 0);
		b.setPrecision(this.precision);
		return new CurrencyAmount(this.amount + b.amount, this.precision);
	}

	public CurrencyAmount subtract(CurrencyAmount a)
	{
		int prec = this.precision > a.precision ? this.precision : a.precision;
		if (this.precision != a.precision)
		{
			this.setPrecision(prec);
			a.setPrecision(prec);
		}

		return new CurrencyAmount(this.amount - a.amount, prec);
	}

	public CurrencyAmount subtract(int a)
	{
		CurrencyAmount b = new CurrencyAmount(a, 0);
		b.setPrecision(this.precision);
		return new CurrencyAmount(this.amount - b.amount, this.precision);
	}

	/**
	 * Precisions add: 12.50 times 1.5 is 1250 x 15 = 18750 at precision 3; an overflowing product
	 * wraps silently.
	 */
	public CurrencyAmount multiply(CurrencyAmount a)
	{
		return new CurrencyAmount(this.amount * a.amount, this.precision + a.precision);
	}

	public CurrencyAmount multiply(CurrencyAmount a, int precision)
	{
		CurrencyAmount cAmount = new CurrencyAmount(this.amount * a.amount, this.precision + a.precision);
		cAmount.setPrecision(precision);

		return cAmount;
	}

	public CurrencyAmount multiply(int a)
	{
		return new CurrencyAmount(this.amount * a, this.precision);
	}

	public CurrencyAmount multiply(long a)
	{
		return new CurrencyAmount(this.amount * a, this.precision);
	}

	/**
	 * Keeps this precision, rounding half up: 10.00 / 3 gives 333 at precision 2. A zero divisor
	 * throws ArithmeticException.
	 */
	public CurrencyAmount divide(CurrencyAmount a)
	{
		return new CurrencyAmount(this.toBigDecimal().divide(a.toBigDecimal(), this.precision, RoundingMode.HALF_UP).unscaledValue().longValue(), this.precision);
	}

	/**
	 * Divides in double; dividing by 0 returns Long.MAX_VALUE or Long.MIN_VALUE by sign, and 0 / 0
	 * returns 0, without an exception.
	 */
	public CurrencyAmount divide(int a)
	{
		return new CurrencyAmount(Math.round((double) this.amount / a), this.precision);
	}

	private void log(String text)
	{
		Log.d("CURRENCYAMOUNT", text);
	}

	/**
	 *  Return a string version of the amount with decimal places added, ie $12.50 would be 12.50
	 *  With no decimal places, -50 would come back as -50
	 */
	public String toString()
	{
		if (this.precision == 0) return Long.toString(this.amount);

		StringBuilder pattern = new StringBuilder("##0.");
		for (int i = 0; i < this.precision; i++)
			pattern.append("0");

		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
		decimalFormatSymbols.setDecimalSeparator('.');
		decimalFormatSymbols.setGroupingSeparator(',');

		DecimalFormat df = new DecimalFormat(pattern.toString(), decimalFormatSymbols);
		return df.format(this.amount / Math.pow(10, this.precision));
	}

	public String toCurrencyString()
	{
		// Rescales this object itself to precision 2 before formatting.
		this.setPrecision(2);
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
		return numberFormat.format(Double.parseDouble(this.toString()));
	}

	public double toDouble()
	{
		return this.amount / Math.pow(10, this.precision);
	}



}
