/*
 * Round-trip and detection tests for BackupFormat. They check which file kind the header selects,
 * how bad rows are numbered by physical line, how accounts and their foreign columns are rebuilt
 * from item rows, and that a written full backup parses back unchanged. Expected values are worked
 * from the literal text given to parse.
 */
package com.alralio.whereitwent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alralio.whereitwent.BackupFormat.AccountItemRec;
import com.alralio.whereitwent.BackupFormat.AccountRec;
import com.alralio.whereitwent.BackupFormat.ExpenseRec;
import com.alralio.whereitwent.BackupFormat.Kind;
import com.alralio.whereitwent.BackupFormat.Parsed;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BackupFormatTest {

    @Test
    public void recognisesEachKindOfFile() {
        // The header is still found after a blank line, a leading space and lower case.
        assertEquals(Kind.DAILY_LIVING_CSV, BackupFormat.parse("\n category,item,amount,date\n").kind);
        // A leading byte-order mark does not hide the header.
        assertEquals(Kind.ACCOUNTS_CSV, BackupFormat.parse("\uFEFF" + BackupFormat.ACC_HEADER).kind);
        assertEquals(Kind.ACCOUNTS_CSV, BackupFormat.parse(BackupFormat.ACC_HEADER_V2).kind);
        // A full backup is recognised from its first line, which starts with the magic word
        // followed by further fields.
        assertEquals(Kind.FULL_BACKUP, BackupFormat.parse(BackupFormat.BACKUP_MAGIC + ",2,2026-01-01").kind);
        // A summary export is recognised but gives nothing to import.
        Parsed summary = BackupFormat.parse("Category Summary,Jan 2026,Complete\nDaily Living,,Food,3\n");
        assertEquals(Kind.SUMMARY_CSV, summary.kind);
        assertTrue(summary.expenses.isEmpty());
        assertEquals(Kind.UNKNOWN, BackupFormat.parse("Date,Amount\n2026-01-01,3\n").kind);
    }

    @Test
    public void dailyLivingRowsKeepCommasInTheItemAndNumberBadLines() {
        // Line numbers count physical lines: 1 blank, 2 header, 3 a good row, 4 blank, 5 a bad
        // amount, 6 the impossible 30 Feb, 7–8 one quoted item spanning a newline, and 9 too few
        // columns.
        Parsed p = BackupFormat.parse("\nCategory,Item,Amount,Date\nFood,Tea,milk,3.5,05 Mar 2026\n\n"
                + "Food,Tea,abc,2026-03-05\nFood,Tea,1,2026-02-30\n,\"Bus\nfare\",2,2026-03-01\nFood,2\n");
        assertEquals(Arrays.asList(5, 6, 9), p.badLines);
        assertEquals(2, p.expenses.size());
        // The extra comma stays in the item, because the last two fields are read as amount and
        // date.
        assertEquals("Tea,milk", p.expenses.get(0).item);
        assertEquals("2026-03-05", p.expenses.get(0).isoDate);
        // An empty category becomes "Other".
        assertEquals("Other", p.expenses.get(1).category);
        assertEquals("Bus\nfare", p.expenses.get(1).item);
    }

    @Test
    public void accountsV2ReadsForeignColumnsAndTheLatestRate() {
        // The "(archived)" suffix marks the account as archived and is dropped from the name. The
        // third row's foreign amount is empty, so its rate of 40 is not kept.
        Parsed p = BackupFormat.parse(BackupFormat.ACC_HEADER_V2 + "\n"
                + "travel,Bangkok,Old Town (archived),2026-03-05,Tea,Food,28.17,,1000,THB,35.5,USD,Asia\n"
                + "travel,Bangkok,Old Town,2026-03-01,Taxi,Transport,10,,350,THB,36,,\n"
                + "travel,Bangkok,Old Town,2026-03-06,Tip,Food,5,n,,THB,40,,\n"
                + "travel,Bangkok,2026-03-06,Tip,Food,5,\n");
        // Only the short fifth line is bad; the other three rows merge into one account.
        assertEquals(Collections.singletonList(5), p.badLines);
        assertEquals(1, p.accounts.size());
        AccountRec a = p.accounts.get(0);
        assertEquals("Bangkok,Old Town", a.name);
        assertTrue(a.archived);
        // The account keeps 35.5, not the 36 or the 40 of its other rows.
        assertEquals(35.5, a.rate, 0);
        assertEquals("THB", a.foreignCurrency);
        assertEquals("USD", a.homeCurrency);
        assertEquals("Asia", a.journey);
        assertEquals(1000.0, p.accountItems.get(0).foreignAmount, 0);
        assertEquals(36.0, p.accountItems.get(1).rate, 0);
        assertNull(p.accountItems.get(2).foreignAmount);
        assertNull(p.accountItems.get(2).rate);
    }

    @Test
    public void aWrittenFullBackupParsesBackWhole() {
        // The name's comma and space must survive quoting on both write and read.
        AccountRec trip = new AccountRec("Bangkok, Old Town", "travel", true);
        trip.foreignCurrency = "THB";
        trip.homeCurrency = "USD";
        trip.rate = 35.5;
        trip.journey = "Asia";
        AccountItemRec taxi = new AccountItemRec(trip.name, "2026-03-06", "Taxi", "Transport", 28.17,
                " at night ");
        taxi.foreignAmount = 1000.0;
        taxi.rate = 35.5;
        List<AccountItemRec> items = Arrays.asList(taxi,
                new AccountItemRec("Card", "2026-03-07", "Book", "Other", 12, ""));
        // writeBackup takes the symbol, code, category tags, accounts, expenses, items and a
        // timestamp.
        String text = BackupFormat.writeBackup("฿", "THB", Collections.singletonMap("Food", "Essential"),
                Arrays.asList(trip, new AccountRec("Card", "Custom", false)),
                Collections.singletonList(new ExpenseRec("2026-03-05", "Food", "Tea \"green\"", 3.5)),
                items, new Date());

        Parsed p = BackupFormat.parse(text);
        assertEquals(Kind.FULL_BACKUP, p.kind);
        assertTrue(p.badLines.isEmpty());
        assertEquals("฿", p.currencySymbol);
        assertEquals("THB", p.currencyCode);
        assertEquals("Essential", p.categories.get("Food"));
        AccountRec a = p.accounts.get(0);
        assertEquals(trip.name, a.name);
        assertTrue(a.archived);
        assertEquals("THB", a.foreignCurrency);
        assertEquals(35.5, a.rate, 0);
        assertEquals("Asia", a.journey);
        assertEquals("Card", p.accounts.get(1).name);
        // Embedded double quotes round-trip inside the item.
        assertEquals("Tea \"green\"", p.expenses.get(0).item);
        assertEquals(" at night ", p.accountItems.get(0).note);
        assertEquals(1000.0, p.accountItems.get(0).foreignAmount, 0);
        // An item written without a foreign amount reads back with null.
        assertNull(p.accountItems.get(1).foreignAmount);
        assertEquals(12, p.accountItems.get(1).amount, 0);
    }
}
