/*
 * Formats a settings-currency amount with the symbol in front, grouping commas and two decimals,
 * e.g. format(-3.5, "€") gives "€-3.50".
 */
package com.alralio.whereitwent;

import java.util.Locale;

public final class CurrencyUtils {

    private CurrencyUtils() {}

    /** An amount in the settings currency, e.g. "$1,234.50". Locale.US like TripCurrency. */
    public static String format(double amount, String symbol) {
        return String.format(Locale.US, "%s%,.2f", symbol, amount);
    }
}
