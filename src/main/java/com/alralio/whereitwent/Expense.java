/*
 * Room row for the expenses table, one daily-living spend that imports insert and backups write
 * out.
 */
package com.alralio.whereitwent;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A daily-living expense. */
@Entity(tableName = "expenses")
public class Expense {

    @PrimaryKey(autoGenerate = true)
    public long id;
    /** ISO {@code yyyy-MM-dd}. */
    public String date;
    public String category;
    public String description;
    public double amount;
}
