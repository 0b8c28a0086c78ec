/*
 * Checks how Journey groups travel accounts by journey name and how it totals a journey's trips
 * across home currencies.
 */
package com.alralio.whereitwent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JourneyTest {

    private static AccountEntity account(long id, String type, String journey, String home) {
        AccountEntity a = new AccountEntity();
        a.id = id;
        a.name = "A" + id;
        a.type = type;
        a.journey = journey;
        a.homeCurrency = home;
        return a;
    }

    @Test
    public void membersAndNamesIgnoreCaseAndSpaces() {
        // Account 3 has the right journey but is not of travel type, and account 5's journey is
        // blank, so only accounts 1 and 2 match.
        List<AccountEntity> all = Arrays.asList(account(1, "travel", " South  Asia", null),
                account(2, "travel", "south asia", "EUR"), account(3, "Custom", "South Asia", null),
                account(4, "travel", "Europe", null), account(5, "travel", " ", null));
        assertEquals(Arrays.asList(all.get(0), all.get(1)), Journey.members(all, "SOUTH ASIA "));
        // A blank journey name matches no account.
        assertEquals(0, Journey.members(all, " ").size());
        // Each journey name appears once and the names are sorted, even though "South Asia" is
        // written several ways.
        assertEquals(Arrays.asList("Europe", "South Asia"), Journey.names(all));
    }

    @Test
    public void totalLeavesOtherCurrenciesOut() {
        // Home currencies null and "usd" are counted with the "USD" account, and EUR is left out.
        // Account 4 has no entry in totals but still counts as included, giving 3 included and 1
        // excluded.
        List<AccountEntity> members = Arrays.asList(account(1, "travel", "J", null),
                account(2, "travel", "J", "usd"), account(3, "travel", "J", "EUR"),
                account(4, "travel", "J", "USD"));
        Map<Long, Double> totals = new HashMap<>();
        totals.put(1L, 0.1);
        totals.put(2L, 0.2);
        totals.put(3L, 100.0);
        Journey.Total t = Journey.total(members, totals, "USD", "USD");
        assertEquals(0.3, t.amount, 0);
        assertEquals(3, t.included);
        assertEquals(1, t.excluded);
    }
}
