/*
 * Room row for the account_items table, linked to its account by accountId; the foreign amount and
 * rate ride along only when it was entered abroad.
 */
package com.alralio.whereitwent;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One entry in an account, in the account's home currency. */
@Entity(tableName = "account_items")
public class AccountItemEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;
    public long accountId;
    /** ISO {@code yyyy-MM-dd}. */
    public String date;
    /**
     * Filled from the same trip-day millis as date in TravelActivity.add.
     */
    public long dateMillis;
    public String item;
    public String category;
    public double amount;
    /** The amount as typed in the account's foreign currency, or null. */
    public Double foreignAmount;
    /** The rate the foreign amount was taken at. */
    public double rate;
    public String note;

    /**
     * A primitive rate cannot mark absence, so only foreignAmount says whether both fields hold a
     * value.
     */
    public boolean hasForeignAmount() {
        return foreignAmount != null;
    }
}
