package com.alralio.whereitwent;

import java.util.Calendar;

/** Keeps a journey entry's date from drifting across sessions. A chosen date
 *  on another day sticks; an untouched date refreshes to today.
 */
public final class TravelDate {

    private TravelDate() {}

    /**
     * Midnight of the day {@code timeMillis} falls on.
     */
    public static long midnight(long timeMillis) {
        // Calendar uses the default time zone, so this gives local midnight.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * True when the chosen date falls on a different day than {@code now}.
     * Compared by day rather than millis, so a change of time within the
     * same day does not count.
     */
    public static boolean isPinned(long chosen, long now) {
        // Both sides are truncated to local midnight, so 09:00 and 23:00 on one day are not
        // pinned.
        return midnight(chosen) != midnight(now);
    }


    /**
     * The date an entry will actually be saved with.
     * A pinned entry keeps its stored date, at midnight; otherwise today
     * at midnight is used.
     *
     * @param selected the stored date ({@code <= 0} means none)
     * @param pinned   from {@link #isPinned}
     */
    public static long resolve(long selected, boolean pinned, long now) {
        // A selected value of zero or less falls back to today even when pinned.
        return pinned && selected > 0 ? midnight(selected) : midnight(now);
    }
}
