/*
 * Drives MainActivity under Robolectric against the real database, covering the currency picker,
 * summary export, file imports and backup round trips. Each test launches the app through its
 * launch intent and works through its views and dialogs. It idles the main looper so posted work
 * and dialogs settle, and it answers document-picker intents with content URIs backed by in-memory
 * streams. The static helpers are reused by TravelActivityTest.
 */
package com.alralio.whereitwent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context, shared by ExpenseDatabase, AppPrefs and the content resolver
     * shadows.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ExpenseDatabase db;

    /** Starts the app as a launcher does, through the manifest's launch intent. */
    @Before
    public void launch() throws Exception {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The class comes from the launch intent, so the cast to MainActivity fails if the
        // manifest launches a different activity.
        activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // This is the same singleton the activity uses, so rows inserted here are visible to it.
        db = ExpenseDatabase.getDatabase(ctx);
    }

    @After
    public void closeDatabase() throws Exception {
        // Drops the singleton so that the next test's getDatabase call opens a fresh database.
        TestDb.reset();
    }

    /**
     * Idles first so that a dialog shown by posted work already exists when the latest one is
     * read.
     */
    static AlertDialog dialog() {
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view of the type in child order, or null if there
     * is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the currency spinner and picks the first row the search leaves. */
    static void pickCurrency(Spinner spinner, String search) {
        // Sends a single ACTION_UP at 0,0 as the tap. The picker then shows as the latest dialog,
        // whose search box and list are found by type.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        View box = dialog().getWindow().getDecorView();
        find(box, EditText.class).setText(search);
        // Position 0 is the first row left after the search filters the list.
        find(box, ListView.class).performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the next activity the click started for a result, or null if it started none.
     */
    private ShadowActivity.IntentForResult tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void importText(String text) {
        // Import opens a document picker, which is answered below with a URI whose stream holds
        // the text in UTF-8.
        ShadowActivity.IntentForResult pick = tap(R.id.import_file);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://files/import.csv");
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * The output stream is registered before the result is delivered, so everything the activity
     * writes to the chosen URI is captured. It is then decoded with the platform default charset.
     */
    private String written(ShadowActivity.IntentForResult save) {
        Uri uri = Uri.parse("content://files/saved.csv");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return out.toString();
    }

    @Test
    public void theCurrencyPickedThroughThePickerIsSaved() {
        Spinner spinner = activity.findViewById(R.id.currency);
        assertEquals(0, spinner.getSelectedItemPosition());
        pickCurrency(spinner, "thai");
        assertEquals("THB", AppPrefs.getCurrencyCode(ctx));
        assertEquals("฿", AppPrefs.getCurrencySymbol(ctx));
        assertEquals(TripCurrency.indexOf("THB"), spinner.getSelectedItemPosition());
    }

    @Test
    public void theSummaryIsSavedAsCsvOrEmailedAsHtml() {
        Expense e = new Expense();
        // The first day of the current month falls inside the default summary window.
        e.date = CategorySummary.currentYm() + "-01";
        e.category = "Rent";
        e.amount = 500;
        db.expenseDao().insert(e);

        tap(R.id.export);
        // The positive button saves the summary as CSV; the negative button below shares it as
        // HTML.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SummaryExport.REQ_SAVE_CSV, save.requestCode);
        String csv = written(save);
        assertTrue(csv, csv.startsWith("Category Summary,"));
        assertTrue(csv, csv.contains("Daily Living,,Rent,500.00\n"));

        tap(R.id.export);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri html = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", html.getScheme());
        // The HTML is shared as a content URI through the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.alralio.whereitwent.fileprovider", html.getAuthority());
        assertTrue(html.getPath(), html.getPath().endsWith(".html"));
    }

    /**
     * The second row leaves the foreign amount and rate empty. The third row has only four fields
     * and cannot be read.
     */
    private static final String ACCOUNTS = BackupFormat.ACC_HEADER_V2 + "\n"
            + "travel,Bangkok,2026-03-05,Taxi,Transport,28.17,late,1000,THB,35.5,USD,Asia\n"
            + "travel,Bangkok,2026-03-06,Tea,Food,2,,,THB,,USD,Asia\n"
            + "travel,Bangkok,2026-03-06,Tea\n";
    /**
     * A backup whose settings are EUR, whose account name "bangkok" differs in case, and whose
     * last item note is quoted with an embedded newline.
     */
    private static final String BACKUP = BackupFormat.BACKUP_MAGIC + ",2,2026-03-10\n"
            + "SETTING,currency_symbol,€\nSETTING,currency_code,EUR\n"
            + "CATEGORY,Food,Essential\n"
            + "ACCOUNT,bangkok,travel,0,THB,USD,35.5,Asia\nACCOUNT,Card,Custom,0\n"
            + "EXPENSE,2026-03-01,Rent,March,900\n"
            + "ACCOUNT_ITEM,BANGKOK,2026-03-05,Taxi,Transport,28.17,late,1000,35.5\n"
            + "ACCOUNT_ITEM,Card,2026-03-07,Book,Other,12,\"gift\nfor Ann\"\n";

    @Test
    public void importsFillTheDatabaseAsThePlanSaysAndOnlyOnce() {
        importText(ACCOUNTS);
        AlertDialog plan = dialog();
        assertEquals("Import Accounts export", ((TextView) plan.findViewById(
                androidx.appcompat.R.id.alertTitle)).getText().toString());
        String text = message(plan);
        assertTrue(text, text.contains("New entries to add: 2\n"));
        assertTrue(text, text.contains("New accounts: Bangkok\n"));
        assertTrue(text, text.contains("Lines that couldn't be read: 1 (line 4)"));
        click(plan, AlertDialog.BUTTON_POSITIVE);

        AccountEntity trip = db.accountDao().getAll().get(0);
        assertEquals("travel", trip.type);
        assertEquals("THB", trip.foreignCurrency);
        assertEquals(35.5, trip.rate, 0);
        assertEquals("Asia", trip.journey);
        List<AccountItemEntity> items = db.accountDao().getItems(trip.id);
        assertEquals(1000.0, items.get(0).foreignAmount, 0);
        assertEquals("late", items.get(0).note);
        // An empty foreign amount in the file stays null rather than becoming zero.
        assertNull(items.get(1).foreignAmount);

        // "bangkok" matches the Bangkok created above and its Taxi item already exists, so it is
        // skipped. Rent and the Card item are added, and Card is created, giving 2 accounts and 3
        // items. The currency stays USD because the app already holds data.
        importText(BACKUP);
        text = message(dialog());
        assertTrue(text, text.contains("New entries to add: 2\n"));
        assertTrue(text, text.contains("Already in the app (skipped): 1\n"));
        assertTrue(text, text.contains("Currency in file is €; yours stays $"));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, db.accountDao().getAll().size());
        assertEquals(3, db.accountDao().getAllItems().size());
        assertEquals("March", db.expenseDao().getAll().get(0).description);
        assertEquals("Essential", db.expenseDao().getCategories().get(0).tag);
        assertEquals("USD", AppPrefs.getCurrencyCode(ctx));

        // A second import of the same backup adds nothing and leaves every count unchanged.
        importText(BACKUP);
        assertTrue(message(dialog()).contains("New entries to add: 0\n"));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, db.accountDao().getAll().size());
        assertEquals(3, db.accountDao().getAllItems().size());
        assertEquals(1, db.expenseDao().getAll().size());
    }

    @Test
    public void aBackupWrittenByTheAppRestoresIntoAnEmptyApp() throws Exception {
        // The currency is set before the import so that the backup written afterwards carries EUR.
        AppPrefs.setCurrency(ctx, "EUR", "€");
        importText(BACKUP);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult save = tap(R.id.backup);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        String backup = written(save);

        // Closes and deletes the database and resets the currency to USD, so the restore below
        // runs against an empty app.
        TestDb.reset();
        ctx.deleteDatabase("expenses.db");
        AppPrefs.setCurrency(ctx, "USD", "$");
        db = ExpenseDatabase.getDatabase(ctx);
        importText(backup);
        assertTrue(message(dialog()).contains("Currency will be set to €"));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals("EUR", AppPrefs.getCurrencyCode(ctx));
        // The quoted multi-line note survives both the write and the restore.
        assertEquals("gift\nfor Ann", db.accountDao().getAllItems().get(1).note);
        assertEquals(TripCurrency.indexOf("EUR"),
                ((Spinner) activity.findViewById(R.id.currency)).getSelectedItemPosition());
        String again = written(tap(R.id.backup));
        // The header line is left out of the comparison; every line after it must match exactly,
        // so the restore loses nothing.
        assertEquals(backup.substring(backup.indexOf('\n')), again.substring(again.indexOf('\n')));
    }
}
