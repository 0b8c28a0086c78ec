/*
 * Room row for the categories table, holding a tag per category name.
 */
package com.alralio.whereitwent;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A category name and its tag, as imports and backups carry them. */
@Entity(tableName = "categories")
public class Category {

    /**
     * The name is the key, so putCategory's REPLACE turns a second write into a retag.
     */
    @PrimaryKey
    @NonNull
    public String name = "";
    public String tag;
}
