/*
 * Unit tests for AccountCurrency. They cover how a foreign amount is converted and kept, how the
 * rate note and label read, and how totals are formatted.
 */
package com.alralio.whereitwent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class AccountCurrencyTest {

    /**
     * Builds only the currency fields that AccountCurrency reads.
     */
    private static AccountEntity trip(String home, String foreign, double rate) {
        AccountEntity a = new AccountEntity();
        a.homeCurrency = home;
        a.foreignCurrency = foreign;
        a.rate = rate;
        return a;
    }

    @Test
    public void captureConvertsAtTheAccountRateAndKeepsIt() {
        AccountEntity a = trip("USD", "THB", 35.5);
        AccountItemEntity item = new AccountItemEntity();
        AccountCurrency.applyForeign(a, item, 1000);
        // 1000 / 35.5 = 28.169…, kept to two decimals as 28.17.
        assertEquals(28.17, item.amount, 0);
        assertEquals(1000.0, item.foreignAmount, 0);
        // The note stays empty while the item's captured rate matches the account's.
        assertEquals("", AccountCurrency.rateNote(a, item));

        a.rate = 40;
        // After the account rate moves to 40, the note shows the item's own captured rate and the
        // label shows the account's.
        assertEquals("1 USD = 36 THB", AccountCurrency.rateNote(a, item));
        assertEquals("1 USD = 40 THB", AccountCurrency.rateLabel(a));

        AccountItemEntity home = new AccountItemEntity();
        home.amount = 5;
        // A zero rate leaves both the amount and foreignAmount untouched.
        AccountCurrency.applyForeign(trip("USD", "THB", 0), home, 1000);
        assertEquals(5, home.amount, 0);
        assertNull(home.foreignAmount);
    }

    @Test
    public void totalsAddForeignOriginalsAndFormatInTheAccountCurrency() {
        AccountEntity a = trip("USD", "THB", 35.5);
        AccountItemEntity x = new AccountItemEntity(), y = new AccountItemEntity();
        AccountCurrency.applyForeign(a, x, 1000.1);
        AccountCurrency.applyForeign(a, y, 0.2);
        // The typed foreign amounts are added, not values derived back from the converted amounts.
        assertEquals(1000.3, AccountCurrency.foreignTotal(a, Arrays.asList(x, y)), 0);
        // One item without a foreign amount makes the whole foreign total null.
        assertNull(AccountCurrency.foreignTotal(a, Arrays.asList(x, new AccountItemEntity())));
        assertEquals("1,000.30 ฿", AccountCurrency.foreign(a, 1000.3));
        // A set home currency overrides the settings symbol passed in; a null home uses it, in
        // front.
        assertEquals("1,234.50 $", AccountCurrency.home(a, 1234.5, "€"));
        assertEquals("€1,234.50", AccountCurrency.home(trip(null, null, 0), 1234.5, "€"));
        assertEquals("1,235 USD", AccountCurrency.homeWhole(trip("USD", "CAD", 1.4), 1234.5, "$"));
        assertEquals("1,235 €", AccountCurrency.homeWhole(trip(null, null, 0), 1234.5, "€"));
    }
}
