/*
 * Travel screen: entries go to one trip, chosen through TravelMode, on the trip day that
 * TravelMode also keeps. show puts a trip in place and refreshes the header, the category
 * remembered for it and the totals. add saves an item and lets AccountCurrency convert the typed
 * amount. nextCountry creates a following trip in the same journey, and journey sums that
 * journey's trips. Apart from pickTrip and pickDay, every method reads the trip field, so it must
 * be set by show first.
 */
package com.alralio.whereitwent;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The travel screen, opened by {@link TravelMode#open}: expenses go to the active trip on the trip
 * day, typed in the trip's currency, with the category last picked on that trip filled in.
 */
public class TravelActivity extends AppCompatActivity {

    /**
     * Null until show runs, and add stays unusable until then because show enables the button.
     */
    private AccountEntity trip;
    private TextView header, totals;
    private Button day;
    private EditText item, category, amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel);
        header = findViewById(R.id.header);
        totals = findViewById(R.id.totals);
        day = findViewById(R.id.day);
        item = findViewById(R.id.item);
        category = findViewById(R.id.category);
        amount = findViewById(R.id.amount);
        findViewById(R.id.trip).setOnClickListener(v -> pickTrip());
        day.setOnClickListener(v -> pickDay());
        findViewById(R.id.add).setOnClickListener(v -> add());
        findViewById(R.id.end).setOnClickListener(v -> {
            TravelMode.end(this);
            finish();
        });
        // The trip day is shown before any trip, since it comes from TravelMode and not from the
        // trip.
        showDay();
        AccountEntity active = TravelMode.activeTrip(this);
        // With no active trip, the picker opens at once.
        if (active != null) show(active);
        else pickTrip();
    }

    private void pickTrip() {
        if (trip == null) {
            // -1 stands for no current trip, so the picker gets no next-country or journey action.
            TravelMode.pickTrip(this, -1, this::show);
        } else {
            // The journey action is offered only when Journey.clean returns a name for this trip's
            // journey.
            TravelMode.pickTrip(this, trip.id, this::show, this::nextCountry,
                    Journey.clean(trip.journey) != null ? this::journey : null);
        }
    }

    private void show(AccountEntity t) {
        trip = t;
        String j = Journey.clean(t.journey);
        String home = Journey.homeOf(t, AppPrefs.getCurrencyCode(this));
        // Amounts are typed in the foreign currency when the trip has one, otherwise in its home
        // currency.
        String currency = t.hasForeignCurrency() ? t.foreignCurrency : home;
        header.setText((j != null ? j + "  ›  " : "") + t.name + "  (" + currency + ")"
                + (t.hasForeignCurrency() ? "\n" + TripCurrency.rateLabel(home, t.rate, t.foreignCurrency) : ""));
        // Fills in the category last saved for this trip id.
        category.setText(TravelMode.category(this, t.id));
        amount.setHint("Amount in " + currency);
        findViewById(R.id.add).setEnabled(true);
        showTotals();
    }

    /** The trip's totals so far: at home, and in its foreign currency. */
    private void showTotals() {
        List<AccountItemEntity> items =
                ExpenseDatabase.getDatabase(this).accountDao().getItems(trip.id);
        // The home total adds the stored amounts, which are already converted, and
        // AccountCurrency.home formats it.
        String text = "Spent: " + AccountCurrency.home(trip, homeTotal(items),
                AppPrefs.getCurrencySymbol(this));
        // foreignTotal gives null once any item lacks a foreign amount, and then only the home
        // total shows.
        Double foreign = AccountCurrency.foreignTotal(trip, items);
        if (foreign != null) text += "  ·  " + AccountCurrency.foreign(trip, foreign);
        totals.setText(text);
    }

    private static double homeTotal(List<AccountItemEntity> items) {
        double sum = 0;
        for (AccountItemEntity i : items) sum += i.amount;
        return sum;
    }

    private static String iso(long millis) {
        // The device's default time zone decides the day, so a trip-day millis just after local
        // midnight still maps to that local date.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(millis));
    }

    private void showDay() {
        day.setText("Day: " + DateUtils.isoToUi(iso(TravelMode.date(this))));
    }

    private void pickDay() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TravelMode.date(this));
        new DatePickerDialog(this, (view, y, m, d) -> {
            // Month is 0-based in both DatePickerDialog and Calendar. The time of day from the
            // stored millis is kept.
            c.set(y, m, d);
            TravelMode.setDate(this, c.getTimeInMillis());
            showDay();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void add() {
        Double typed = BackupFormat.parseAmount(amount.getText().toString());
        // Unparseable or empty input saves nothing and marks the field.
        if (typed == null) {
            amount.setError("Enter an amount");
            return;
        }
        long date = TravelMode.date(this);
        AccountItemEntity it = new AccountItemEntity();
        it.accountId = trip.id;
        it.date = iso(date);
        it.dateMillis = date;
        it.item = item.getText().toString().trim();
        it.category = category.getText().toString().trim();
        // A foreign trip converts the typed amount at its rate; otherwise it is the home amount.
        it.amount = typed;
        // With THB at 35.5 per USD, a typed 1000 becomes an amount of 28.17 and a foreignAmount of
        // 1000. With a rate of 0, the typed amount stays as it is.
        AccountCurrency.applyForeign(trip, it, typed);
        ExpenseDatabase.getDatabase(this).accountDao().insertItem(it);
        // Remembered per trip, so the next entry on this trip starts with it.
        TravelMode.setCategory(this, trip.id, it.category);
        // Day and category stay set, so several entries in a row need only item and amount.
        item.setText("");
        amount.setText("");
        showTotals();
    }

    /** A new trip in the same journey, in the next country's currency. */
    private void nextCountry() {
        String home = Journey.homeOf(trip, AppPrefs.getCurrencyCode(this));
        // Density turns the 20 and 8 dp paddings into pixels.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * d);
        box.setPadding(pad, Math.round(8 * d), pad, 0);
        EditText name = new EditText(this);
        name.setHint("Name");
        box.addView(name);
        Spinner currency = new Spinner(this);
        currency.setAdapter(CurrencyPicker.adapter(this));
        CurrencyPicker.attach(currency);
        box.addView(currency);
        EditText rate = new EditText(this);
        rate.setHint(home + " 1 = ?");
        rate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        box.addView(rate);
        currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Double s = ApproxRates.suggest(home, TripCurrency.ALL.get(position).code);
                // Clears the field when ApproxRates has no suggestion, so a rate left over from
                // another currency is never kept.
                rate.setText(s != null ? TripCurrency.rateNumber(s) : "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Preselects the home currency, or the first row if home is not listed. That selection
        // fires the listener, which also fills the rate field.
        currency.setSelection(Math.max(0, TripCurrency.indexOf(home)));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Next country")
                .setView(box)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .show();
        // Set here rather than on the builder, so that a refused entry keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = TripCurrency.ALL.get(currency.getSelectedItemPosition()).code;
            // Choosing the home currency makes a trip without a foreign currency, and any typed
            // rate is ignored.
            boolean foreign = !code.equalsIgnoreCase(home);
            Double r = TripCurrency.parseRate(rate.getText().toString());
            if (name.getText().toString().trim().isEmpty()) {
                name.setError("Enter a name");
                return;
            }
            if (r == null && foreign) {
                rate.setError("Enter the rate");
                return;
            }
            AccountEntity next = new AccountEntity();
            next.name = name.getText().toString().trim();
            next.type = "travel";
            // Copying the journey string is what lets Journey.members group the new trip with this
            // one.
            next.journey = trip.journey;
            next.homeCurrency = home;
            if (foreign) {
                next.foreignCurrency = code;
                next.rate = r;
            }
            // The real id is stored before begin and show, since both use it.
            next.id = ExpenseDatabase.getDatabase(this).accountDao().insert(next);
            TravelMode.begin(this, next);
            show(next);
            dialog.dismiss();
        });
    }

    /** The journey's trips with their totals, and what adds up in this trip's home currency. */
    private void journey() {
        ExpenseDatabase.AccountDao dao = ExpenseDatabase.getDatabase(this).accountDao();
        String symbol = AppPrefs.getCurrencySymbol(this), code = AppPrefs.getCurrencyCode(this);
        List<AccountEntity> members = Journey.members(dao.getAll(), trip.journey);
        Map<Long, Double> homeTotals = new HashMap<>();
        StringBuilder b = new StringBuilder();
        for (AccountEntity a : members) {
            double t = homeTotal(dao.getItems(a.id));
            homeTotals.put(a.id, t);
            b.append(a.name).append(": ").append(AccountCurrency.home(a, t, symbol)).append('\n');
        }
        // The total counts only trips that match this trip's home currency and reports how many
        // were counted and how many left out.
        Journey.Total total = Journey.total(members, homeTotals, Journey.homeOf(trip, code), code);
        // homeWhole rounds to whole units, e.g. 1234.5 shows as 1,235.
        b.append("\nTotal: ").append(AccountCurrency.homeWhole(trip, total.amount, symbol))
                .append(" (").append(total.included).append(total.included == 1 ? " trip" : " trips");
        if (total.excluded > 0)
            b.append("; ").append(total.excluded).append(" in another currency left out");
        new AlertDialog.Builder(this)
                .setTitle(Journey.clean(trip.journey))
                .setMessage(b.append(')'))
                .setPositiveButton("OK", null)
                .show();
    }
}
