/*
 * Checks TravelMode's stored active trip and chosen day under Robolectric, along with TravelDate's
 * rules for midnight, pinning and resolving a day.
 */
package com.alralio.whereitwent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TravelModeTest {

    /**
     * One day in milliseconds; the long suffix keeps the multiplication out of int overflow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() throws Exception {
        TestDb.reset();
    }

    @Test
    public void archivingTheActiveTripEndsTravelMode() {
        ExpenseDatabase.AccountDao dao = ExpenseDatabase.getDatabase(ctx).accountDao();
        AccountEntity trip = new AccountEntity();
        trip.name = "Bangkok";
        trip.type = "travel";
        trip.id = dao.insert(trip);
        // A trip that has just been inserted is not active until begin is called.
        assertNull(TravelMode.activeTrip(ctx));

        TravelMode.begin(ctx, trip);
        assertEquals(trip.id, TravelMode.activeTrip(ctx).id);
        trip.archived = true;
        dao.update(trip);
        // Archiving the active trip makes activeTrip return null, and unarchiving does not restore
        // it.
        assertNull(TravelMode.activeTrip(ctx));
        trip.archived = false;
        dao.update(trip);
        assertNull("travel mode stays off until a trip is begun again", TravelMode.activeTrip(ctx));
    }

    @Test
    public void aPinnedDayStaysAndAnUnpinnedDayFollowsToday() {
        long now = System.currentTimeMillis();
        // With no day set, the date is today's midnight.
        assertEquals(TravelDate.midnight(now), TravelMode.date(ctx));
        TravelMode.setDate(ctx, now - 3 * DAY);
        assertEquals(TravelDate.midnight(now - 3 * DAY), TravelMode.date(ctx));
        // Setting today's midnight gives today again, so the date follows the calendar.
        TravelMode.setDate(ctx, TravelDate.midnight(now));
        assertEquals(TravelDate.midnight(now), TravelMode.date(ctx));

        // Tuesday is one minute past Tuesday's midnight.
        long monday = TravelDate.midnight(now - 7 * DAY), tuesday = monday + DAY + 60_000;
        boolean pinned = TravelDate.isPinned(monday, monday + 12 * 60 * 60 * 1000L);
        // A Monday day chosen on Monday itself is not pinned, so by Tuesday it resolves to
        // Tuesday's midnight.
        assertEquals(TravelDate.midnight(tuesday), TravelDate.resolve(monday, pinned, tuesday));
        // A pinned day resolves to its own midnight, whatever the current time.
        assertEquals(monday, TravelDate.resolve(monday + 60_000, true, tuesday));
    }
}
