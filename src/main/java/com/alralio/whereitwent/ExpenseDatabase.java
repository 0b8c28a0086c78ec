/*
 * Room database holding accounts, account items, expenses and categories in one file behind a
 * single lazily built instance. Callers obtain it from getDatabase, then go through AccountDao for
 * accounts and their items or ExpenseDao for expenses and categories. All DAO calls are
 * synchronous and return plain lists.
 */
package com.alralio.whereitwent;

import android.content.Context;

import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.Update;

import java.util.List;

/**
 * Room checks the entity columns against this version, so any column change needs a version bump
 * and a migration.
 */
@Database(entities = {AccountEntity.class, AccountItemEntity.class, Expense.class, Category.class},
        version = 1, exportSchema = false)
public abstract class ExpenseDatabase extends RoomDatabase {

    // volatile makes the double-checked locking in getDatabase publish a fully built instance to
    // other threads.
    private static volatile ExpenseDatabase instance;

    public abstract AccountDao accountDao();

    public abstract ExpenseDao expenseDao();

    /** The one database; queries may run on the main thread, as the screens make them there. */
    public static ExpenseDatabase getDatabase(Context ctx) {
        if (instance == null) {
            synchronized (ExpenseDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding on to whichever
                    // Activity asked first.
                    instance = Room.databaseBuilder(ctx.getApplicationContext(),
                            ExpenseDatabase.class, "expenses.db").allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    /** Accounts and their items. */
    @Dao
    public interface AccountDao {
        @Query("SELECT * FROM accounts WHERE id = :id")
        AccountEntity getById(long id);

        /**
         * Room stores the boolean as 0 or 1, so 0 means not archived.
         */
        @Query("SELECT * FROM accounts WHERE archived = 0")
        List<AccountEntity> getActiveAccounts();

        @Query("SELECT * FROM accounts")
        List<AccountEntity> getAll();

        /**
         * Returns the new row id; TravelActivity.nextCountry stores it back on the entity.
         */
        @Insert
        long insert(AccountEntity account);

        @Update
        void update(AccountEntity account);

        @Query("SELECT * FROM account_items")
        List<AccountItemEntity> getAllItems();

        @Query("SELECT * FROM account_items WHERE accountId = :accountId")
        List<AccountItemEntity> getItems(long accountId);

        @Insert
        long insertItem(AccountItemEntity item);
    }

    /** Daily-living expenses and the categories. */
    @Dao
    public interface ExpenseDao {
        @Query("SELECT * FROM expenses")
        List<Expense> getAll();

        @Insert
        void insert(Expense expense);

        @Query("SELECT * FROM categories")
        List<Category> getCategories();

        /**
         * A category with an existing name replaces that row, which is how imported retags take
         * effect.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void putCategory(Category category);
    }
}
