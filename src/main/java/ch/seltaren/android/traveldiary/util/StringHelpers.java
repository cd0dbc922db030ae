/*
 * Formats money amounts with a dot decimal separator and exactly two fraction digits, and
 * capitalizes the first letter of a string. Display output groups thousands with an apostrophe,
 * and form-field output has no grouping. Parsing uses the display format, so grouped input is
 * accepted. Each call builds a new formatter.
 */
package ch.seltaren.android.traveldiary.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

public class StringHelpers {
	public static String capitalize(String line) {
		// An empty string throws StringIndexOutOfBoundsException from charAt(0).
		return Character.toUpperCase(line.charAt(0)) + line.substring(1);
	}

	public static String formatAmountForDisplay(Double amount) {
		return getDecimalFormatterForDisplay().format(amount);
	}

	public static String formatAmountForFormfield(Double amount) {
		return getDecimalFormatterForFormfield().format(amount);
	}

	public static Double parseAmount(String amount) {
		Double parsed = Double.NaN;
		try {
			// Parsing reads from the start and may stop before the end, so "1'234.50" gives
			// 1234.5.
			parsed = getDecimalFormatterForDisplay().parse(amount).doubleValue();
		} catch (ParseException e) {
			// unparseable input yields NaN
		}
		return parsed;
	}

	private static DecimalFormat getDecimalFormatterForDisplay() {
		// The symbols start from the default locale, so the separators are set explicitly.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setPerMill('\'');
		symbols.setGroupingSeparator('\'');

		return getDecimalFormatter(symbols);
	}

	private static DecimalFormat getDecimalFormatterForFormfield() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setPerMill(((char) 0));
		symbols.setGroupingSeparator(((char) 0));

		DecimalFormat df = getDecimalFormatter(symbols);
		// With grouping off, 1234.5 is written as "1234.50".
		df.setGroupingUsed(false);
		return df;
	}

	private static DecimalFormat getDecimalFormatter(DecimalFormatSymbols symbols) {
		DecimalFormat df = new DecimalFormat();
		df.setDecimalFormatSymbols(symbols);
		// Fixing both the minimum and maximum at two means 3 displays as "3.00".
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		return df;
	}
}
