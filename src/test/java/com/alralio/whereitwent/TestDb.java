/*
 * Reaches ExpenseDatabase's private static field "instance" by reflection, closes any database it
 * holds and sets it to null. The next getDatabase call then opens a new one.
 */
package com.alralio.whereitwent;

import java.lang.reflect.Field;

/** Closes the database singleton so that each Robolectric test starts on an empty one. */
final class TestDb {

    private TestDb() {}

    static void reset() throws Exception {
        Field f = ExpenseDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        ExpenseDatabase db = (ExpenseDatabase) f.get(null);
        // Skips the close when the test never opened the database.
        if (db != null) db.close();
        f.set(null, null);
    }
}
