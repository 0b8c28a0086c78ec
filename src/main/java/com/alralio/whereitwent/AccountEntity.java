/*
 * Room row for the accounts table. A trip keeps a home currency, a foreign currency and a rate,
 * and hasForeignCurrency decides whether that pair is used at all.
 */
package com.alralio.whereitwent;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** An account. Trips are accounts of type {@code "travel"}, with their currencies and journey. */
@Entity(tableName = "accounts")
public class AccountEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;
    public String name;
    public String type;
    public boolean archived;
    /** ISO code the account is kept in; null means the settings currency. */
    public String homeCurrency;
    public String foreignCurrency;
    /** Foreign units per home unit. */
    public double rate;
    public String journey;

    /** A foreign currency is set and the rate is positive, since amounts are divided by it. */
    public boolean hasForeignCurrency() {
        // A row with a code but no rate counts as home-only, because rate then keeps its default
        // of 0.0.
        return foreignCurrency != null && !foreignCurrency.isEmpty() && rate > 0;
    }
}
