/*
 * Checks CategorySummary, which totals daily-living expenses and account items by category over a
 * twelve-month window and renders that window as labels, CSV and HTML. The helpers build bare
 * entities that carry only the fields the summary reads. Each test calls the static build or
 * period methods and compares the results with hand-worked values.
 */
package com.alralio.whereitwent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CategorySummaryTest {

    /**
     * Sets only date, category and amount, so every other Expense field keeps its default.
     */
    private static Expense expense(String date, String category, double amount) {
        Expense e = new Expense();
        e.date = date;
        e.category = category;
        e.amount = amount;
        return e;
    }

    private static AccountItemEntity item(long accountId, String date, String category, double amount) {
        AccountItemEntity i = new AccountItemEntity();
        i.accountId = accountId;
        i.date = date;
        i.category = category;
        i.amount = amount;
        return i;
    }

    private static AccountEntity account(long id, String name, String homeCurrency) {
        AccountEntity a = new AccountEntity();
        a.id = id;
        a.name = name;
        a.homeCurrency = homeCurrency;
        return a;
    }

    @Test
    public void theWindowIsTwelveMonthsEndingAtTheEndMonth() {
        // The amounts are powers of two, so the sum shows which rows were kept. The expected 6 is
        // 2 + 4: the "01 Jan 2026" row and the " food" row count, while the two rows outside
        // 2026-01..2026-12 and the unreadable date are dropped.
        List<Expense> expenses = Arrays.asList(expense("2025-12-31", "Food", 1),
                expense("01 Jan 2026", "Food", 2), expense("2026-12-31", " food", 4),
                expense("2027-01-01", "Food", 8), expense("not a date", "Food", 16));
        CategorySummary s = CategorySummary.build(expenses, null, null, "2026-12", "USD");
        assertEquals("2026-01", s.startYm);
        // " food" is counted under "Food", so category names are matched ignoring case and
        // surrounding spaces.
        assertEquals(Collections.singletonMap("Food", 6.0), s.dailyLiving);
        assertEquals("Jan – Dec 2026", s.periodLabel());
        assertEquals("Jan2026-Dec2026", s.fileTag());
        // With "2026-05" as the current month, 5 of the 12 months have started; once the current
        // month is past the window's end, the status is "Complete".
        assertEquals("In progress · 5 of 12 months · ends Dec 2026", s.statusLabel("2026-05"));
        assertEquals("Jan – May 2026", s.displayLabel("2026-05"));
        assertEquals("Complete", s.statusLabel("2027-01"));
    }

    @Test
    public void periodEndsAreAnchoredAtTheEarliestSpend() {
        // One item in 2025-03 and a current month of 2026-05 give the ends 2027-02 and 2026-02.
        // These are twelve-month steps from the earliest spend (2025-03..2026-02, then
        // 2026-03..2027-02), listed latest first.
        List<AccountItemEntity> items = Collections.singletonList(item(1, "2025-03-10", "Food", 1));
        assertEquals(Arrays.asList("2027-02", "2026-02"),
                CategorySummary.anchoredPeriodEnds(null, items, "2026-05"));
        // With no data there is a single end, 2027-04, eleven months after the current month.
        assertEquals(Collections.singletonList("2027-04"),
                CategorySummary.anchoredPeriodEnds(null, null, "2026-05"));
    }

    @Test
    public void separateAccountsAreLeftOutOfTotalsInCsvAndHtml() {
        List<AccountEntity> accounts = Arrays.asList(account(1, "Card", null),
                account(2, "Euro account", "EUR"), account(3, "Gone", null));
        List<AccountItemEntity> items = Arrays.asList(item(1, "2026-02-01", "Food", 10),
                item(2, "2026-02-01", "Food", 1000), item(3, "2026-02-02", "Food", 5));
        // Account 3 is missing from the list passed in, so its item of 5 is dropped before build
        // and never reaches any total.
        List<AccountItemEntity> live = CategorySummary.withoutOrphans(items, accounts.subList(0, 2));
        CategorySummary s = CategorySummary.build(
                Collections.singletonList(expense("2026-02-03", "Rent", 1234.5)), live, accounts,
                "2026-12", "USD");

        assertEquals(2, s.accounts.size());
        // Only the Card item of 10 counts. The EUR account's 1000 is listed but left out, so the
        // grand total is 1234.5 + 10 = 1244.5.
        assertEquals(10, s.accountsTotal, 0);
        assertEquals(1244.5, s.grandTotal(), 0);
        String csv = s.toCsv("2027-01");
        assertTrue(csv, csv.startsWith("Category Summary,Jan – Dec 2026,Complete\n"));
        assertTrue(csv, csv.contains("Daily Living,,Rent,1234.50\n"));
        // The section label is quoted because it contains a comma.
        assertTrue(csv, csv.contains("\"Accounts (EUR, not in totals)\",Euro account,SUBTOTAL,1000.00\n"));
        assertTrue(csv, csv.endsWith("Accounts,,TOTAL,10.00\nAll,,GRAND TOTAL,1244.50\n"));
        String html = s.toHtml("$", "2027-01");
        assertTrue(html, html.contains("<h3>Accounts: $10.00</h3>"));
        assertTrue(html, html.contains("(in EUR, not included in totals)"));
        // The EUR amount is written with its own sign after the number, not with the "$" passed to
        // toHtml.
        assertTrue(html, html.contains("1,000.00 €"));
        assertTrue(html, html.contains("<h3>Grand total: $1,244.50</h3>"));
    }
}
