/*
 * Keeps the settings currency in one private preferences file as two strings, a symbol and a code.
 * setCurrency is the only writer, and it always stores both together.
 */
package com.alralio.whereitwent;

import android.content.Context;
import android.content.SharedPreferences;

/** The settings currency, as a symbol for display and an ISO code for comparing. */
public final class AppPrefs {

    private static final String PREFS = "settings";
    private static final String K_SYMBOL = "currency_symbol";
    private static final String K_CODE = "currency_code";

    private AppPrefs() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getCurrencySymbol(Context ctx) {
        // The "$" default pairs with the USD default below, so a fresh install has a matching
        // symbol and code.
        return prefs(ctx).getString(K_SYMBOL, "$");
    }

    /** Defaults to USD, as TripCurrency.codeForSymbol does for "$". */
    public static String getCurrencyCode(Context ctx) {
        return prefs(ctx).getString(K_CODE, "USD");
    }

    public static void setCurrency(Context ctx, String code, String symbol) {
        // Both keys go in one edit. apply updates the in-memory values at once and writes to disk
        // later, so the next read already sees them.
        prefs(ctx).edit().putString(K_CODE, code).putString(K_SYMBOL, symbol).apply();
    }
}
