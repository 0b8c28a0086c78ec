/*
 * Exercises TravelActivity under Robolectric: the trip picker, adding foreign-currency items,
 * pinning a day, starting the next country of a journey, journey totals and leaving travel mode.
 * Trips are inserted straight through the account DAO, and travel mode is begun with
 * TravelMode.begin before the activity is built. Dialogs are driven with MainActivityTest's static
 * helpers, and the database singleton is reset after each test.
 */
package com.alralio.whereitwent;

import static com.alralio.whereitwent.MainActivityTest.click;
import static com.alralio.whereitwent.MainActivityTest.dialog;
import static com.alralio.whereitwent.MainActivityTest.find;
import static com.alralio.whereitwent.MainActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TravelActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so this DAO comes from the database opened for that
     * test and closed by TestDb.reset afterwards.
     */
    private final ExpenseDatabase.AccountDao dao = ExpenseDatabase.getDatabase(ctx).accountDao();

    @After
    public void closeDatabase() throws Exception {
        TestDb.reset();
    }

    private AccountEntity trip(String name, String journey, String home, String foreign, double rate) {
        AccountEntity a = new AccountEntity();
        a.name = name;
        a.type = "travel";
        a.journey = journey;
        a.homeCurrency = home;
        a.foreignCurrency = foreign;
        a.rate = rate;
        // Keeps the generated id so that begin, getItems and update act on the stored row.
        a.id = dao.insert(a);
        return a;
    }

    private TravelActivity open(AccountEntity active) {
        // Passing null builds the activity with no active trip, so the trip picker is shown.
        if (active != null) TravelMode.begin(ctx, active);
        return Robolectric.buildActivity(TravelActivity.class).setup().get();
    }

    private static String text(TravelActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(TravelActivity a, String item, String amount) {
        ((EditText) a.findViewById(R.id.item)).setText(item);
        ((EditText) a.findViewById(R.id.amount)).setText(amount);
        a.findViewById(R.id.add).performClick();
    }

    @Test
    public void thePickerListsJourneysFirstAndBeginsTheChosenTrip() {
        // Hanoi and Bangkok share a journey written as "Asia" and " asia"; Zurich has none.
        trip("Zurich", null, null, "CHF", 0.9);
        trip("Hanoi", "Asia", null, "VND", 25900);
        trip("Bangkok", " asia", null, "THB", 35.5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.travel).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        TravelActivity a = Robolectric.buildActivity(TravelActivity.class, opened).setup().get();

        ListView rows = dialog().getListView();
        // Journey rows come before trips without a journey. Row 0 is Bangkok, as the journey check
        // after the click shows.
        assertEquals("Asia  ›  Hanoi  (VND)", rows.getAdapter().getItem(1));
        assertEquals("Zurich  (CHF)", rows.getAdapter().getItem(2));
        rows.performItemClick(null, 0, 0);
        assertEquals(" asia", TravelMode.activeTrip(ctx).journey);
        // The header shows the journey trimmed and the rate 35.5 rounded to 36. Its home currency
        // reads USD although the trip's is null.
        assertEquals("asia  ›  Bangkok  (THB)\n1 USD = 36 THB", text(a, R.id.header));
    }

    @Test
    public void aForeignExpenseIsSavedAtHomeWithItsOriginalAndItsCategoryIsKept() {
        AccountEntity bangkok = trip("Bangkok", null, "USD", "THB", 35.5);
        TravelActivity a = open(bangkok);
        ((EditText) a.findViewById(R.id.category)).setText("Transport");
        type(a, "Taxi", "1000");

        AccountItemEntity taxi = dao.getItems(bangkok.id).get(0);
        // 1000 THB at 35.5 per USD is 28.169…, stored as 28.17, with the foreign amount and rate
        // kept beside it.
        assertEquals(28.17, taxi.amount, 0);
        assertEquals(1000.0, taxi.foreignAmount, 0);
        assertEquals(35.5, taxi.rate, 0);
        assertEquals("Spent: 28.17 $  ·  1,000.00 ฿", text(a, R.id.totals));
        // A newly opened activity shows the category used last.
        assertEquals("Transport", text(open(bangkok), R.id.category));
    }

    @Test
    public void anEmptyAmountIsRefused() {
        AccountEntity bangkok = trip("Bangkok", null, "USD", "THB", 35.5);
        TravelActivity a = open(bangkok);
        // A blank amount sets an error on the field and saves nothing.
        type(a, "Taxi", " ");
        assertNotNull(((EditText) a.findViewById(R.id.amount)).getError());
        assertTrue(dao.getItems(bangkok.id).isEmpty());
    }

    @Test
    public void aPinnedTripDayIsUsedForTheSavedItem() {
        AccountEntity home = trip("Coast", null, null, null, 0);
        TravelActivity a = open(home);
        a.findViewById(R.id.day).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picks 5 March 2026 and confirms it, pinning that day for items added afterwards.
        picker.updateDate(2026, Calendar.MARCH, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Day: 05 Mar 2026", text(a, R.id.day));
        type(a, "Lunch", "12.5");

        AccountItemEntity lunch = dao.getItems(home.id).get(0);
        assertEquals("2026-03-05", lunch.date);
        assertEquals(12.5, lunch.amount, 0);
        // This trip has no foreign currency, so no foreign amount is stored.
        assertNull(lunch.foreignAmount);
    }

    @Test
    public void nextCountryStartsANewTripInTheJourneyAtTheSuggestedRate() {
        TravelActivity a = open(trip("Bangkok", "Asia", null, "THB", 35.5));
        a.findViewById(R.id.trip).performClick();
        // The neutral button of the trip dialog opens the next-country form.
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog next = dialog();
        find(next.getWindow().getDecorView(), EditText.class).setText("Hanoi");
        MainActivityTest.pickCurrency(find(next.getWindow().getDecorView(), Spinner.class), "vnd");
        click(next, AlertDialog.BUTTON_POSITIVE);

        AccountEntity hanoi = TravelMode.activeTrip(ctx);
        assertEquals("Hanoi", hanoi.name);
        assertEquals("Asia", hanoi.journey);
        // The home currency is USD even though Bangkok's was null, and the rate is the ApproxRates
        // suggestion for USD to VND.
        assertEquals("USD", hanoi.homeCurrency);
        assertEquals("VND", hanoi.foreignCurrency);
        assertEquals(ApproxRates.suggest("USD", "VND"), hanoi.rate, 0);
        assertTrue(text(a, R.id.header), text(a, R.id.header).startsWith("Asia  ›  Hanoi  (VND)"));
    }

    @Test
    public void theJourneyTotalLeavesATripInAnotherHomeCurrencyOut() {
        AccountEntity bangkok = trip("Bangkok", "Asia", "USD", "THB", 35.5);
        trip("Tokyo", "asia", "EUR", "JPY", 160);
        trip("Zurich", null, null, "CHF", 0.9);
        TravelActivity a = open(bangkok);
        // 1000 and 355 THB at 35.5 give 28.17 + 10.00 = 38.17 $. Tokyo's home currency is EUR, so
        // it is listed but left out of the total, which is shown rounded to 38. Zurich has no
        // journey and does not appear.
        type(a, "Taxi", "1000");
        type(a, "Tea", "355");
        a.findViewById(R.id.trip).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bangkok: 38.17 $\nTokyo: 0.00 €\n\nTotal: 38 $ (1 trip; 1 in another currency left out)",
                message(dialog()));
    }

    @Test
    public void archivingTheActiveTripOrEndingItLeavesTravelMode() {
        AccountEntity bangkok = trip("Bangkok", null, null, "THB", 35.5);
        trip("Hanoi", null, null, "VND", 25900);
        TravelActivity a = open(bangkok);
        a.findViewById(R.id.end).performClick();
        // End finishes the activity and clears the active trip.
        assertTrue(a.isFinishing());
        assertNull(TravelMode.activeTrip(ctx));

        TravelMode.begin(ctx, bangkok);
        bangkok.archived = true;
        dao.update(bangkok);
        // The archived Bangkok no longer counts as active, so the picker opens and lists only
        // Hanoi.
        open(null);
        ListView rows = dialog().getListView();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Hanoi  (VND)", rows.getAdapter().getItem(0));
    }
}
