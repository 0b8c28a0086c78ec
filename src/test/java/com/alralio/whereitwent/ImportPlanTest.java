/*
 * Checks ImportPlan, which compares a file parsed by BackupFormat with the data already in the
 * app. From that comparison it decides what to add, skip, create, retag or update, and builds the
 * text shown before the import is confirmed. Each test parses a literal file, builds a plan
 * against in-memory lists and maps, then checks the counts and the describe text.
 */
package com.alralio.whereitwent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportPlanTest {

    private static Expense expense(String date, String category, String description, double amount) {
        Expense e = new Expense();
        e.date = date;
        e.category = category;
        e.description = description;
        e.amount = amount;
        return e;
    }

    private static AccountEntity account(long id, String name) {
        AccountEntity a = new AccountEntity();
        a.id = id;
        a.name = name;
        a.type = "travel";
        return a;
    }

    /**
     * Every item gets category "Food", so duplicate matching in these tests depends only on
     * account, date, item and amount.
     */
    private static AccountItemEntity item(long accountId, String date, String item, double amount) {
        AccountItemEntity i = new AccountItemEntity();
        i.accountId = accountId;
        i.date = date;
        i.item = item;
        i.category = "Food";
        i.amount = amount;
        return i;
    }

    @Test
    public void duplicatesAreCountedPerCopyAndNewCategoriesGetTheDefaultTag() {
        // Five data lines follow the header: three Tea rows that differ only in case, spacing and
        // 3.5 vs 3.499, one Books row, and one Tea row with an unreadable amount.
        BackupFormat.Parsed p = BackupFormat.parse(BackupFormat.DL_HEADER + "\n"
                + "Food,Tea,3.5,2026-03-05\nfood, tea ,3.499,2026-03-05\nFood,Tea,3.5,2026-03-05\n"
                + "Books,Novel,12,2026-03-09\nFood,Tea,x,2026-03-05\n");
        // Two Tea expenses already exist, one with its date written differently. Two of the three
        // Tea rows are therefore skipped and the third is added along with Books, so each existing
        // copy cancels only one row in the file.
        List<Expense> existing = Arrays.asList(expense("05 Mar 2026", "Food", "Tea", 3.5),
                expense("2026-03-05", "Food", "Tea", 3.5));
        ImportPlan plan = ImportPlan.build(p, existing, null, null,
                Collections.singletonMap("FOOD", "Essential"), "$", "USD", "Imported");

        assertEquals(2, plan.expensesSkipped);
        assertEquals(2, plan.expensesToAdd.size());
        // "FOOD" already exists under another case, so only Books is new. It gets the default tag
        // passed as the last argument to build.
        assertEquals(Collections.singletonMap("Books", "Imported"), plan.categoriesToAdd);
        assertEquals("Import Daily Living export", plan.title());
        String text = plan.describe("$");
        assertTrue(text, text.startsWith("Dates: 05 Mar 2026 – 09 Mar 2026\n\nNew entries to add: 2\n"
                + "Already in the app (skipped): 2\n"));
        assertTrue(text, text.contains("New categories: Books\n   Tagged Imported for now"));
        assertTrue(text, text.contains("Lines that couldn't be read: 1 (line 6)"));
        assertTrue(text, text.endsWith("Nothing already in the app is changed or deleted."));
    }

    @Test
    public void createsMissingAccountsUpdatesTripsAndRetags() {
        // Bangkok and Paris match existing accounts by name ignoring case. Rome is marked archived
        // and has an empty home currency. The "Lost" item names an account that has no ACCOUNT
        // line.
        BackupFormat.Parsed p = BackupFormat.parse(BackupFormat.BACKUP_MAGIC + ",2,2026-03-10\n"
                + "CATEGORY,Food,Essential\n"
                + "ACCOUNT,Bangkok,travel,0,THB,USD,35.5,Asia\n"
                + "ACCOUNT,Paris,travel,0,EUR,USD,0.9,Europe\n"
                + "ACCOUNT,Rome,travel,1,EUR,,0.9,Europe\n"
                + "ACCOUNT_ITEM,paris,2026-03-02,Tea,Food,3,\n"
                + "ACCOUNT_ITEM,Lost,2026-03-03,Bus,Transport,2,\n");
        List<AccountEntity> accounts = Arrays.asList(account(1, "BANGKOK"), account(2, "Paris"));
        // This existing item differs from the file's Paris item only in the case of "tea", so that
        // file item is skipped and only the Lost item is added.
        List<AccountItemEntity> items = Collections.singletonList(item(2, "2026-03-02", "tea", 3));
        Map<String, String> categories = new HashMap<>();
        categories.put("food", "Fun");
        ImportPlan plan = ImportPlan.build(p, null, accounts, items, categories, "$", "USD", "Imported");

        assertEquals(1, plan.accountItemsSkipped);
        assertEquals(1, plan.accountItemsToAdd.size());
        // Rome and Lost become new accounts, Rome first. Lost has no ACCOUNT line, so it is
        // created with type "Custom".
        assertEquals(2, plan.accountsToCreate.size());
        assertEquals("Rome", plan.accountsToCreate.get(0).name);
        assertEquals("Custom", plan.accountsToCreate.get(1).type);
        // The file's tag Essential replaces the existing Fun, keyed by the app's own spelling
        // "food". Food therefore counts as a retag, not a new category.
        assertEquals(Collections.singletonMap("food", "Essential"), plan.categoriesToRetag);
        assertTrue(plan.categoriesToAdd.isEmpty());
        assertEquals(2, plan.tripUpdates.size());
        ImportPlan.TripUpdate bangkok = plan.tripUpdates.get(0);
        assertEquals(1, bangkok.accountId);
        assertTrue(bangkok.currency && bangkok.journey);
        ImportPlan.TripUpdate paris = plan.tripUpdates.get(1);
        // Bangkok has no items, so both its currency and its journey are updated. Paris already
        // has an item, so only its journey is.
        assertFalse("Paris has items, so its currency stays", paris.currency);
        assertTrue(paris.journey);
        String text = plan.describe("$");
        assertTrue(text, text.contains("New accounts: Rome (archived), Lost\n"));
        // The new Rome comes first, then the matched accounts under their in-app names.
        assertTrue(text, text.contains("Trip currencies and journeys: Rome, BANGKOK, Paris\n"));
        assertTrue(text, text.endsWith("only the details listed above are updated."));
    }

    @Test
    public void currencyIsAppliedOnlyToAnEmptyApp() {
        // This file holds only two settings, so the plan can change nothing but the currency.
        BackupFormat.Parsed p = BackupFormat.parse(BackupFormat.BACKUP_MAGIC + ",2,2026-03-10\n"
                + "SETTING,currency_symbol,€\nSETTING,currency_code,EUR\n");
        // With every app list null the app counts as empty, so the file's symbol and code are
        // taken.
        ImportPlan empty = ImportPlan.build(p, null, null, null, null, "$", "USD", "Imported");
        assertEquals("€", empty.currencyToApply);
        assertEquals("EUR", empty.currencyCodeToApply);
        assertTrue(empty.describe("$").contains("Currency will be set to €"));

        List<Expense> one = Collections.singletonList(expense("2026-01-01", "Food", "Tea", 1));
        // A single existing expense is enough to keep the current currency.
        ImportPlan used = ImportPlan.build(p, one, null, null, null, "$", "USD", "Imported");
        assertNull(used.currencyToApply);
        assertTrue(used.describe("$").contains("Currency in file is €; yours stays $"));

        // The app symbol already equals the file's, so no currency change is planned even though
        // the code passed is null.
        ImportPlan symbolOnly = ImportPlan.build(p, null, null, null, null, "€", null, "Imported");
        assertNull("same symbol, nothing to change", symbolOnly.currencyToApply);
    }
}
