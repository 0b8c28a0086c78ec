package com.alralio.whereitwent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>Display formatting and home-total math for an {@link AccountEntity} in a
 * foreign currency (account mode where {@code foreignCurrency} is set).
 *
 * <p>The math itself lives in {@link TripCurrency} (shared with trips); here
 * we only decide *whether* an account is in foreign currency, plug in the
 * account's {@code rate}, and pick symbol-vs-code display from the pair.
 */
public final class AccountCurrency {

    private AccountCurrency() {}

    /**
     * <p>True when the account carries its own non-empty home currency code
     * that differs (case-insensitively) from the Settings home currency.
     */
    public static boolean isSeparate(AccountEntity a, String settingsHomeCode) {
        // A null settingsHomeCode never equals a code, so an account with its own code counts as
        // separate when Settings has none.
        return a != null
                && a.homeCurrency != null && !a.homeCurrency.isEmpty()
                && !a.homeCurrency.equalsIgnoreCase(settingsHomeCode);
    }

    /** Symbol-vs-code display for the {home, foreign} pair. */
    public static boolean useCodes(AccountEntity a) {
        return a != null && TripCurrency.useCodes(a.homeCurrency, a.foreignCurrency);
    }

    /**
     * <p>Format {@code homeAmount} in the account's <b>home</b> currency for
     * display. Uses {@code a.homeCurrency}, not the live Settings currency.
     * Falls back to the supplied {@code settingsSymbol} when the account
     * carries no known home code.
     */
    public static String home(AccountEntity a, double homeAmount, String settingsSymbol) {
        // Falls back when the account has no home code or one that TripCurrency.byCode does not
        // know, so an unrecognised code still shows with the Settings symbol.
        if (a == null || a.homeCurrency == null || a.homeCurrency.isEmpty()
                || TripCurrency.byCode(a.homeCurrency) == null) {
            return CurrencyUtils.format(homeAmount, settingsSymbol);
        }
        return TripCurrency.format(homeAmount, a.homeCurrency, useCodes(a));
    }

    /** Format a raw {@code foreignAmount} in the account's foreign currency. */
    public static String foreign(AccountEntity a, double foreignAmount) {
        // No null check: the account must be non-null and should have a foreign currency.
        return TripCurrency.format(foreignAmount, a.foreignCurrency, useCodes(a));
    }

    /**
     * <p>Format the account's rate as a caption (account currencies,
     * symbol-or-code display from the pair).
     */
    public static String rateLabel(AccountEntity a) {
        // The account must be non-null; this shows the account rate, not any item's own rate.
        return TripCurrency.rateLabel(a.homeCurrency, a.rate, a.foreignCurrency);
    }

    /**
     * <p>Sum the stored foreign original across the account's items. Items
     * without a foreign original contribute null to the list handed to
     * {@link TripCurrency#foreignTotal}. Returns null when the account is not
     * in a foreign currency or {@code items} is null.
     */
    public static Double foreignTotal(AccountEntity a, Collection<AccountItemEntity> items) {
        if (a == null || !a.hasForeignCurrency() || items == null) return null;
        // Items without a foreign original add a null instead of being skipped, so the list keeps
        // one entry per item; TripCurrency.foreignTotal decides how nulls count.
        List<Double> eligible = new ArrayList<>();
        for (AccountItemEntity e : items) {
            // Every item in the collection must be non-null.
            eligible.add(e.hasForeignAmount() ? e.foreignAmount : null);
        }
        return TripCurrency.foreignTotal(eligible);
    }

    /**
     * <p>The per-item rate caption, or "" when the account isn't foreign, the
     * item has no foreign original, or the item's rate matches the account's
     * rate. Uses the item's stored {@code rate}.
     */
    public static String rateNote(AccountEntity a, AccountItemEntity item) {
        if (a == null || !a.hasForeignCurrency()
                || item == null || !item.hasForeignAmount()) return "";
        // Suppress when this item was taken at the account's own rate —
        // the note is only worth showing where it differs.
        if (TripCurrency.sameRate(a.rate, item.rate)) return "";
        // The caption shows the item's rate, with the account's currency pair around it.
        return TripCurrency.rateLabel(a.homeCurrency, item.rate, a.foreignCurrency);
    }

    /**
     * <p>Format a whole home-currency amount with no minor units for display.
     * Uses the account's own home currency like {@link #home}, falling back to
     * the currency matching the Settings symbol when the account carries no
     * known home code.
     */
    public static String homeWhole(AccountEntity a, double homeAmount, String settingsSymbol) {
        // The fallback turns the Settings symbol back into a code and always shows the symbol
        // form, since there is no account pair to choose from.
        if (a == null || a.homeCurrency == null || TripCurrency.byCode(a.homeCurrency) == null) {
            return TripCurrency.formatWhole(homeAmount, TripCurrency.codeForSymbol(settingsSymbol), false);
        }
        return TripCurrency.formatWhole(homeAmount, a.homeCurrency, useCodes(a));
    }

    /**
     * <p>Apply a foreign-currency capture onto an item in place: store the raw
     * foreign amount + the account's rate, and derive the stored home
     * {@code amount}. No-op when the account is not in a foreign currency.
     */
    public static void applyForeign(AccountEntity a, AccountItemEntity item, double typedForeign) {
        // The item must be non-null once the account is foreign.
        if (a == null || !a.hasForeignCurrency()) return;
        item.foreignAmount = typedForeign;
        // The rate is copied onto the item at capture time, so later changes to the account rate
        // leave this item's stored amount and rate alone.
        item.rate = a.rate;
        item.amount = TripCurrency.toHome(typedForeign, a.rate, a.homeCurrency);
    }

    /**
     * <p>Re-derive a saved item's home {@code amount} when its foreign original
     * is edited: keep the item's {@code rate}, apply it to the new original.
     * No-op when the item carries no foreign original.
     */
    public static void reapplyForeign(AccountEntity a, AccountItemEntity item, double typedForeign) {
        // Gated on the item, not the account: an item with a foreign original can still be
        // re-derived after the account's foreign setting changes.
        if (a == null || item == null || !item.hasForeignAmount()) return;
        item.foreignAmount = typedForeign;
        // Uses the item's stored rate but the account's current home currency.
        item.amount = TripCurrency.toHome(typedForeign, item.rate, a.homeCurrency);
    }
}
