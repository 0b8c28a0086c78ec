package com.alralio.whereitwent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Travel mode — a trip is a <em>session</em> across many expenses, not a single account.
 * While active, the trip account, the category last picked on each trip and the trip day
 * are remembered in preferences.
 *
 * Built on accounts of type {@code "travel"}; trips may be grouped under a journey
 * (see {@link Journey}).
 */
public final class TravelMode {

    private static final String PREFS = "travel_mode";
    private static final String K_ACTIVE = "active";
    private static final String K_TRIP = "trip_id";
    /**
     * The key is suffixed with the trip id, e.g. "category_42", so each trip keeps its own last
     * category.
     */
    private static final String K_CATEGORY = "category_";   // + trip_id
    private static final String K_DATE = "date_millis";     // the trip day everything files to
    private static final String K_DATE_PINNED = "date_pinned";

    private TravelMode() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The active trip account, or null if travel mode is off (or the trip was archived/removed). */
    public static AccountEntity activeTrip(Context ctx) {
        final SharedPreferences p = prefs(ctx);
        if (!p.getBoolean(K_ACTIVE, false)) return null;
        AccountEntity trip = ExpenseDatabase.getDatabase(ctx).accountDao()
                .getById(p.getLong(K_TRIP, -1));
        // Any of these three cases ends travel mode, so a later call returns null without querying
        // the database again. The stored trip id is left in place.
        if (trip == null || trip.archived || !"travel".equals(trip.type)) {
            end(ctx);                       // trip gone/archived — don't stay stuck in a dead mode
            return null;
        }
        return trip;
    }

    public static void begin(Context ctx, AccountEntity trip) {
        prefs(ctx).edit().putBoolean(K_ACTIVE, true).putLong(K_TRIP, trip.id).apply();
    }

    public static void end(Context ctx) {
        // Only the active flag is cleared. The trip id, the per-trip categories and the trip day
        // all stay, so beginning the same trip again finds its last category.
        prefs(ctx).edit().putBoolean(K_ACTIVE, false).apply();
    }

    /** The category the user last picked on this trip, or null. */
    public static String category(Context ctx, long tripId) {
        return prefs(ctx).getString(K_CATEGORY + tripId, null);
    }

    public static void setCategory(Context ctx, long tripId, String category) {
        prefs(ctx).edit().putString(K_CATEGORY + tripId, category).apply();
    }

    /**
     * The trip day everything files to, resolved from the stored day and whether it was pinned.
     * See {@link TravelDate}.
     */
    public static long date(Context ctx) {
        final SharedPreferences p = prefs(ctx);
        // Before any setDate, the stored day reads as 0 and unpinned.
        return TravelDate.resolve(p.getLong(K_DATE, 0), p.getBoolean(K_DATE_PINNED, false),
                System.currentTimeMillis());
    }

    public static void setDate(Context ctx, long millis) {
        // The day is stored truncated to midnight, and whether it counts as pinned is decided
        // against the current time when it is set.
        long day = TravelDate.midnight(millis);
        prefs(ctx).edit()
                .putLong(K_DATE, day)
                .putBoolean(K_DATE_PINNED, TravelDate.isPinned(day, System.currentTimeMillis()))
                .apply();
    }

    /** Opens the travel screen. */
    public static void open(Activity from) {
        from.startActivity(new Intent(from, TravelActivity.class));
    }

    /** Receives the trip chosen in {@link #pickTrip(Activity, long, OnTrip)}. */
    public interface OnTrip { void onTrip(AccountEntity trip); }

    /** Picks which travel account is the active trip, starts travel mode with it, and hands it to
     *  {@code onTrip}. */
    public static void pickTrip(Activity activity, long currentTripId, OnTrip onTrip) {
        pickTrip(activity, currentTripId, onTrip, null, null);
    }

    /** {@link #pickTrip(Activity, long, OnTrip)} plus optional extra buttons on the picker:
     *  move to the next country, or open the journey. */
    public static void pickTrip(Activity activity, long currentTripId, OnTrip onTrip,
            Runnable onNextCountry, Runnable onJourney) {
        final List<AccountEntity> trips = new ArrayList<>();
        for (AccountEntity a : ExpenseDatabase.getDatabase(activity).accountDao().getActiveAccounts())
            if ("travel".equals(a.type)) trips.add(a);
        if (trips.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Travel mode")
                    .setMessage("Travel mode works with a Travel account. Create one first: "
                            + "tap +, choose Accounts, and add a new account of type Travel.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // Trips that belong to a journey come first, grouped by journey name ignoring case. Trips
        // within a group, and standalone trips, are ordered by name ignoring case.
        Collections.sort(trips, (a, b) -> {
            String ja = Journey.clean(a.journey), jb = Journey.clean(b.journey);
            if (ja == null && jb != null) return 1;     // standalone trips sort after journeys
            if (ja != null && jb == null) return -1;
            if (ja != null) {
                int c = ja.compareToIgnoreCase(jb);
                if (c != 0) return c;
            }
            return a.name.compareToIgnoreCase(b.name);
        });
        final String[] labels = new String[trips.size()];
        // If the current trip is not among the offered accounts, this stays -1 and no row is
        // preselected.
        int checked = -1;
        for (int i = 0; i < trips.size(); i++) {
            final AccountEntity t = trips.get(i);
            final String j = Journey.clean(t.journey);
            // Example label: "Europe  ›  Paris  (EUR)". The foreign currency wins; otherwise the
            // home currency is shown only when it differs from the app's currency.
            labels[i] = (j != null ? j + "  ›  " : "") + t.name
                    + (t.hasForeignCurrency() ? "  (" + t.foreignCurrency + ")"
                    : (t.homeCurrency != null && !t.homeCurrency.equalsIgnoreCase(
                    AppPrefs.getCurrencyCode(activity)) ? "  (" + t.homeCurrency + ")" : ""));
            if (t.id == currentTripId) checked = i;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("Travel mode: which trip?")
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    d.dismiss();
                    // This runs before the callback, so activeTrip() inside onTrip already returns
                    // the chosen trip.
                    begin(activity, trips.get(which));
                    onTrip.onTrip(trips.get(which));
                })
                .setNegativeButton("Cancel", null);
        // The neutral and positive buttons appear only when their callbacks are given.
        if (onNextCountry != null)
            b.setNeutralButton("Next country…", (d, w) -> onNextCountry.run());
        if (onJourney != null)
            b.setPositiveButton("Journey…", (d, w) -> onJourney.run());
        b.show();
    }
}
