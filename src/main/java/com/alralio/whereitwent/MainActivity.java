/*
 * Start screen: it binds the settings-currency spinner to AppPrefs, and its buttons open travel
 * mode, export a summary, import a file and save a backup. Import and backup go through the system
 * document picker, and the result returns to onActivityResult. There SummaryExport gets the first
 * look, then an import is read whole, parsed by BackupFormat and shown as an ImportPlan for the
 * user to confirm. apply writes that plan in an order chosen so that items can find the accounts
 * created in the same run. backup reads the database into BackupFormat records keyed by account
 * name rather than id.
 */
package com.alralio.whereitwent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The start screen: the settings currency, travel mode, the summary export, importing a file and
 * writing a full backup.
 */
public class MainActivity extends AppCompatActivity {

    /** Request codes of this screen; SummaryExport.REQ_SAVE_CSV is 3101. */
    private static final int REQ_IMPORT = 3102;
    /**
     * Kept distinct from SummaryExport's code, so each result reaches only one handler.
     */
    private static final int REQ_BACKUP = 3103;
    /** The tag that imported categories get until the user changes it. */
    private static final String IMPORTED_TAG = "Imported";

    /**
     * Rows are read by position as indexes into TripCurrency.ALL, so the adapter must list
     * currencies in that order.
     */
    private Spinner currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        currency = findViewById(R.id.currency);
        currency.setAdapter(CurrencyPicker.adapter(this));
        showCurrency();
        CurrencyPicker.attach(currency);
        currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TripCurrency.Currency c = TripCurrency.ALL.get(position);
                // The first layout reports the preselected row too; that one keeps its symbol.
                if (!c.code.equalsIgnoreCase(AppPrefs.getCurrencyCode(MainActivity.this)))
                    AppPrefs.setCurrency(MainActivity.this, c.code, c.symbol);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        findViewById(R.id.travel).setOnClickListener(v -> TravelMode.open(this));
        findViewById(R.id.export).setOnClickListener(v -> exportSummary());
        findViewById(R.id.import_file).setOnClickListener(v -> pick(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), REQ_IMPORT));
        findViewById(R.id.backup).setOnClickListener(v -> pick(
                new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/csv")
                        .putExtra(Intent.EXTRA_TITLE, "Backup.csv"), REQ_BACKUP));
    }

    private void showCurrency() {
        int i = TripCurrency.indexOf(AppPrefs.getCurrencyCode(this));
        // A stored code that TripCurrency does not list returns -1, and the spinner then stays on
        // its default row.
        if (i >= 0) currency.setSelection(i);
    }

    private void pick(Intent intent, int req) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
        startActivityForResult(intent.addCategory(Intent.CATEGORY_OPENABLE), req);
    }

    /** The current period's summary, handed to SummaryExport. */
    private void exportSummary() {
        ExpenseDatabase db = ExpenseDatabase.getDatabase(this);
        List<Expense> expenses = db.expenseDao().getAll();
        List<AccountItemEntity> items = db.accountDao().getAllItems();
        List<AccountEntity> accounts = db.accountDao().getAll();
        String end = CategorySummary.anchoredPeriodEnds(expenses, items,
                CategorySummary.currentYm()).get(0);
        SummaryExport.show(this, CategorySummary.build(expenses,
                CategorySummary.withoutOrphans(items, accounts), accounts, end,
                AppPrefs.getCurrencyCode(this)));
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // A true result means the request belonged to SummaryExport, so this screen does not touch
        // it.
        if (SummaryExport.onActivityResult(this, req, result, data)) return;
        // A cancelled picker or a result without a URI returns quietly, with no toast.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            if (req == REQ_IMPORT) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // Reads until read returns -1, holding the whole file in memory before
                    // parsing.
                    for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
                    // Decoded as UTF-8 with any leading byte-order mark left in place;
                    // BackupFormat.parse accepts one, as its test shows.
                    showImport(text.toString(StandardCharsets.UTF_8.name()));
                }
            } else if (req == REQ_BACKUP) {
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    os.write(backup().getBytes(StandardCharsets.UTF_8));
                }
                Toast.makeText(this, "Backup saved", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static Map<String, String> categories(ExpenseDatabase db) {
        // Insertion order keeps the DAO's row order, and names cannot repeat because the name is
        // the key.
        Map<String, String> m = new LinkedHashMap<>();
        for (Category c : db.expenseDao().getCategories()) m.put(c.name, c.tag);
        return m;
    }

    private void showImport(String content) {
        ExpenseDatabase db = ExpenseDatabase.getDatabase(this);
        String symbol = AppPrefs.getCurrencySymbol(this);
        // The plan compares the parsed file with what is stored now, so rows that are already
        // present are not proposed again. IMPORTED_TAG is handed in as the tag for new categories.
        ImportPlan plan = ImportPlan.build(BackupFormat.parse(content), db.expenseDao().getAll(),
                db.accountDao().getAll(), db.accountDao().getAllItems(), categories(db), symbol,
                AppPrefs.getCurrencyCode(this), IMPORTED_TAG);
        // Nothing is written before the user taps Import, and Cancel drops the plan.
        new AlertDialog.Builder(this)
                .setTitle(plan.title())
                .setMessage(plan.describe(symbol))
                .setPositiveButton("Import", (d, w) -> apply(plan))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Writes exactly what the plan lists. */
    private void apply(ImportPlan plan) {
        ExpenseDatabase db = ExpenseDatabase.getDatabase(this);
        ExpenseDatabase.AccountDao accounts = db.accountDao();
        for (BackupFormat.ExpenseRec r : plan.expensesToAdd) {
            Expense e = new Expense();
            e.date = r.isoDate;
            e.category = r.category;
            e.description = r.item;
            e.amount = r.amount;
            db.expenseDao().insert(e);
        }
        for (BackupFormat.AccountRec r : plan.accountsToCreate) {
            AccountEntity a = new AccountEntity();
            a.name = r.name;
            a.type = r.type;
            a.archived = r.archived;
            a.foreignCurrency = r.foreignCurrency;
            a.homeCurrency = r.homeCurrency;
            a.rate = r.rate;
            a.journey = r.journey;
            accounts.insert(a);
        }
        for (ImportPlan.TripUpdate u : plan.tripUpdates) {
            AccountEntity a = accounts.getById(u.accountId);
            // The currency flag copies the foreign code, home code and rate together, so a trip
            // never mixes a new rate with an old code.
            if (u.currency) {
                a.foreignCurrency = u.from.foreignCurrency;
                a.homeCurrency = u.from.homeCurrency;
                a.rate = u.from.rate;
            }
            if (u.journey) a.journey = u.from.journey;
            accounts.update(a);
        }
        // Items find their account by name, ignoring case, as the plan matched them.
        Map<String, Long> ids = new HashMap<>();
        // putIfAbsent keeps the first account per key, so when two accounts share a name apart
        // from case, items go to the one listed first.
        for (AccountEntity a : accounts.getAll()) ids.putIfAbsent(key(a.name), a.id);
        for (BackupFormat.AccountItemRec r : plan.accountItemsToAdd) {
            AccountItemEntity it = new AccountItemEntity();
            it.accountId = ids.get(key(r.accountName));
            it.date = r.isoDate;
            it.item = r.item;
            it.category = r.category;
            it.amount = r.amount;
            it.note = r.note;
            // Foreign details are kept only as a pair. Otherwise foreignAmount stays null and rate
            // stays 0, and hasForeignAmount reports false.
            if (r.foreignAmount != null && r.rate != null) {
                it.foreignAmount = r.foreignAmount;
                it.rate = r.rate;
            }
            accounts.insertItem(it);
        }
        Map<String, String> tags = new LinkedHashMap<>(plan.categoriesToAdd);
        // putAll runs after the copy, so a name in both maps takes the retag value; REPLACE then
        // writes one row per name.
        tags.putAll(plan.categoriesToRetag);
        for (Map.Entry<String, String> t : tags.entrySet()) {
            Category c = new Category();
            c.name = t.getKey();
            c.tag = t.getValue();
            db.expenseDao().putCategory(c);
        }
        if (plan.currencyToApply != null) {
            // Without a code from the plan, the code is derived from the symbol by
            // TripCurrency.codeForSymbol.
            AppPrefs.setCurrency(this, plan.currencyCodeToApply != null ? plan.currencyCodeToApply
                    : TripCurrency.codeForSymbol(plan.currencyToApply), plan.currencyToApply);
            // Moves the spinner to the new currency; its listener then sees the stored code and
            // writes nothing.
            showCurrency();
        }
        Toast.makeText(this, "Imported", Toast.LENGTH_SHORT).show();
    }

    private static String key(String name) {
        // Trimming plus Locale.ROOT lowercasing makes " Bangkok" and "bangkok" one key whatever
        // the device locale is.
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** Everything in the database, as BackupFormat writes a full backup. */
    private String backup() {
        ExpenseDatabase db = ExpenseDatabase.getDatabase(this);
        Map<Long, String> names = new HashMap<>();
        List<BackupFormat.AccountRec> accounts = new ArrayList<>();
        for (AccountEntity a : db.accountDao().getAll()) {
            names.put(a.id, a.name);
            BackupFormat.AccountRec r = new BackupFormat.AccountRec(a.name, a.type, a.archived);
            r.foreignCurrency = a.foreignCurrency;
            r.homeCurrency = a.homeCurrency;
            r.rate = a.rate;
            r.journey = a.journey;
            accounts.add(r);
        }
        List<BackupFormat.ExpenseRec> expenses = new ArrayList<>();
        for (Expense e : db.expenseDao().getAll())
            expenses.add(new BackupFormat.ExpenseRec(DateUtils.toIso(e.date), e.category,
                    e.description, e.amount));
        List<BackupFormat.AccountItemRec> items = new ArrayList<>();
        for (AccountItemEntity i : db.accountDao().getAllItems()) {
            BackupFormat.AccountItemRec r = new BackupFormat.AccountItemRec(names.get(i.accountId),
                    DateUtils.toIso(i.date), i.item, i.category, i.amount, i.note);
            // Without a foreign amount, the item's rate is left off the record as well.
            if (i.hasForeignAmount()) {
                r.foreignAmount = i.foreignAmount;
                r.rate = i.rate;
            }
            items.add(r);
        }
        // new Date() is the moment the backup is written.
        return BackupFormat.writeBackup(AppPrefs.getCurrencySymbol(this),
                AppPrefs.getCurrencyCode(this), categories(db), accounts, expenses, items, new Date());
    }
}
