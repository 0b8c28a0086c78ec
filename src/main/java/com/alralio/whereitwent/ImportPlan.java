package com.alralio.whereitwent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Diffs a parsed backup against the current database and presents the result
 * before anything is written.
 *
 * <p>New accounts are whatever the file names that the phone doesn't have.
 * Duplicates are counted per key rather than as booleans, so three of the same
 * expense in the file against two on the phone leaves one.
 */
public final class ImportPlan {

    public final BackupFormat.Kind kind;
    public final List<BackupFormat.ExpenseRec> expensesToAdd  = new ArrayList<>();
    public int expensesSkipped;

    /** Accounts that need creating, including the shell that owns orphan items. */
    public final List<BackupFormat.AccountRec> accountsToCreate = new ArrayList<>();
    public final List<BackupFormat.AccountItemRec> accountItemsToAdd = new ArrayList<>();
    public int accountItemsSkipped;

    /** Categories to create, name to tag. */
    public final Map<String, String> categoriesToAdd = new LinkedHashMap<>();

    /** Existing categories whose tag differs from the file's, keyed by the
     *  existing name, mapped to the file's tag. */
    public final Map<String, String> categoriesToRetag = new LinkedHashMap<>();

    /** Travel accounts that already exist here but the file knows more about. */
    public final List<TripUpdate> tripUpdates = new ArrayList<>();

    /** Non-null when the file's currency should replace yours. */
    public String currencyToApply;
    /** What the file calls it, whether or not we apply it, so the dialog can
     *  say "file says X, you say Y" instead of only describing the change. */
    public String currencyInFile;
    /** ISO code the file carries, applied alongside the symbol. */
    public String currencyCodeToApply;

    /**
     * Dates of all parsed expenses and account items, skipped ones included, feed firstDate and
     * lastDate. Those fields stay null only when the file has no rows of either kind.
     */
    public String firstDate;
    public String lastDate;
    public final List<Integer> badLines;

    private ImportPlan(BackupFormat.Parsed p) {
        this.kind = p.kind;
        this.badLines = p.badLines;
    }

    public int totalToAdd() { return expensesToAdd.size() + accountItemsToAdd.size(); }
    /**
     * Counts only rows that parsed. Bad lines are not included.
     */
    public int totalInFile() { return totalToAdd() + expensesSkipped + accountItemsSkipped; }

    /** Existing accounts that are being edited rather than created. */
    public static final class TripUpdate {
        public final long accountId;
        public final String name;
        public final BackupFormat.AccountRec from;
        /** Which details are missing here, so the dialog can name them. */
        public final boolean currency, journey;
        TripUpdate(long accountId, String name, BackupFormat.AccountRec from,
                   boolean currency, boolean journey) {
            this.accountId = accountId; this.name = name; this.from = from;
            this.currency = currency; this.journey = journey;
        }
    }

    public static ImportPlan build(BackupFormat.Parsed p,
                                   Collection<Expense> existingExpenses,
                                   Collection<AccountEntity> accounts,
                                   Collection<AccountItemEntity> existingItems,
                                   Map<String, String> existingCategories,
                                   String currentCurrencySymbol,
                                   String importedCategoryType) {
        return build(p, existingExpenses, accounts, existingItems, existingCategories,
                currentCurrencySymbol, null, importedCategoryType);
    }

    public static ImportPlan build(BackupFormat.Parsed p,
                                   Collection<Expense> existingExpenses,
                                   Collection<AccountEntity> accounts,
                                   Collection<AccountItemEntity> existingItems,
                                   Map<String, String> existingCategories,
                                   String currentCurrencySymbol,
                                   String currentCurrencyCode,
                                   String importedCategoryType) {
        ImportPlan plan = new ImportPlan(p);

        // --- Daily Living, keyed by date, category, item and amount. ---
        HashMap<String, Integer> exKeys = new HashMap<>();
        if (existingExpenses != null) {
            for (Expense e : existingExpenses) {
                String iso = DateUtils.toIso(e.date);
                // Existing expenses whose date can't be converted are never counted, so a matching
                // file row is added rather than skipped.
                if (iso != null) bump(exKeys, expenseKey(iso, e.category, e.description, e.amount));
            }
        }
        for (BackupFormat.ExpenseRec r : p.expenses) {
            plan.noteDate(r.isoDate);
            // take() uses up one existing copy per match. With three identical rows in the file
            // and two on the phone, the first two are skipped and the third is added.
            if (take(exKeys, expenseKey(r.isoDate, r.category, r.item, r.amount))) plan.expensesSkipped++;
            else plan.expensesToAdd.add(r);
        }

        // --- Categories. Anything new is added with the file's tag. ---
        Set<String> seenCat = new HashSet<>();
        Map<String, String> orig = new HashMap<>(), existingTags = new HashMap<>();
        if (existingCategories != null) {
            for (Map.Entry<String, String> e : existingCategories.entrySet()) {
                String k = norm(e.getKey());
                seenCat.add(k);
                orig.put(k, e.getKey());
                existingTags.put(k, e.getValue());
            }
        }
        for (Map.Entry<String, String> e : p.categories.entrySet()) {
            String k = norm(e.getKey());
            // Existing names are seeded first, so a true result means the name is new, ignoring
            // case and outer spaces. A second file entry with the same normalised name is dropped,
            // and the first spelling and tag win.
            if (seenCat.add(k)) {
                plan.categoriesToAdd.put(e.getKey(), e.getValue());
                continue;
            }
            // Already here. Take the file's tag if it differs; a case change is
            // left alone.
            if (existingTags.containsKey(k) && !norm(existingTags.get(k)).equals(norm(e.getValue())))
                plan.categoriesToRetag.put(orig.get(k), e.getValue());
        }
        // Categories used by new expenses but not known yet get the default tag.
        for (BackupFormat.ExpenseRec e : plan.expensesToAdd) {
            // This runs after the file's own categories, so a tag from the file takes precedence
            // over importedCategoryType.
            if (seenCat.add(norm(e.category)))
                plan.categoriesToAdd.put(e.category, importedCategoryType);
        }

        // --- Accounts, now with their trip details and journey. ---
        // Existing accounts may be *updated* with trip details the file
        // knows that the phone doesn't; everything else that already exists
        // is left alone.
        Map<Long, String> accountName = new HashMap<>();
        Set<String> accountKeys = new HashSet<>();
        Map<String, AccountEntity> byKey = new HashMap<>();
        if (accounts != null) {
            for (AccountEntity a : accounts) {
                accountName.put(a.id, a.name);
                accountKeys.add(norm(a.name));
                byKey.put(norm(a.name), a);
            }
        }
        Set<Long> hasItems = new HashSet<>();
        if (existingItems != null)
            for (AccountItemEntity it : existingItems) hasItems.add(it.accountId);

        for (BackupFormat.AccountRec a : p.accounts) {
            // Registering the key here keeps the item loop below from creating a second shell for
            // the same account. A repeated name in the file falls through to the lookup below.
            if (accountKeys.add(norm(a.name))) { plan.accountsToCreate.add(a); continue; }
            AccountEntity cur = byKey.get(norm(a.name));
            // A null here means the name came from an earlier record in the file, not from the
            // phone.
            if (cur == null || !a.hasTripDetails()) continue;
            // Currency is only filled in where the account has none and no
            // recorded items yet.
            boolean currency = (notBlank(a.foreignCurrency) || notBlank(a.homeCurrency))
                    && !notBlank(cur.foreignCurrency) && !notBlank(cur.homeCurrency)
                    && !hasItems.contains(cur.id);
            boolean journey = notBlank(a.journey) && !notBlank(cur.journey);
            if (currency || journey)
                plan.tripUpdates.add(new TripUpdate(cur.id, cur.name, a, currency, journey));
        }

        // --- Account items ---
        HashMap<String, Integer> itKeys = new HashMap<>();
        if (existingItems != null) {
            for (AccountItemEntity ai : existingItems) {
                // Items are keyed by account name because the file has only names. Items with an
                // unknown account id or an unconvertible date are not counted.
                String an = accountName.get(ai.accountId), iso = DateUtils.toIso(ai.date);
                if (an != null && iso != null)
                    bump(itKeys, itemKey(an, iso, ai.item, ai.category, ai.amount));
            }
        }
        for (BackupFormat.AccountItemRec r : p.accountItems) {
            plan.noteDate(r.isoDate);
            if (take(itKeys, itemKey(r.accountName, r.isoDate, r.item, r.category, r.amount)))
                plan.accountItemsSkipped++;
            else plan.accountItemsToAdd.add(r);
            // Ensure the account exists if we add items referencing it
            if (accountKeys.add(norm(r.accountName)))
                plan.accountsToCreate.add(new BackupFormat.AccountRec(r.accountName, "Custom", false));
        }

        // --- Currency: only applied when nothing would be relabelled. ---
        plan.currencyInFile = p.currencySymbol;
        // Currency only changes when the phone has no expenses and no items, because switching
        // would relabel amounts already stored.
        boolean emptyTarget = (existingExpenses == null || existingExpenses.isEmpty())
                && (existingItems == null || existingItems.isEmpty());
        // If either side lacks a code, the symbol branch is used instead, and currencyCodeToApply
        // stays null.
        if (p.currencyCode != null && currentCurrencyCode != null) {
            // Compared by code when both sides carry one.
            if (emptyTarget && !p.currencyCode.equalsIgnoreCase(currentCurrencyCode)) {
                plan.currencyCodeToApply = p.currencyCode;
                // When the file has a code but no symbol, the code itself is used as the symbol.
                plan.currencyToApply = p.currencySymbol != null ? p.currencySymbol : p.currencyCode;
            }
        } else if (p.currencySymbol != null) {
            // No code to compare; fall back to the symbol.
            if (emptyTarget && !p.currencySymbol.equals(currentCurrencySymbol))
                plan.currencyToApply = p.currencySymbol;
        }

        return plan;
    }

    // --- Presentation ----------------------------------------------------------------

    public String title() {
        switch (kind) {
            case FULL_BACKUP:     return "Restore from full backup";
            case DAILY_LIVING_CSV: return "Import Daily Living export";
            case ACCOUNTS_CSV:    return "Import Accounts export";
            default:              return "Import";
        }
    }

    /** The whole dialog message, ready to show. */
    public String describe(String currentCurrency) {
        StringBuilder b = new StringBuilder();
        if (firstDate != null)
            b.append("Dates: ").append(ui(firstDate)).append(" – ").append(ui(lastDate)).append("\n\n");

        b.append("New entries to add: ").append(fmt(totalToAdd())).append('\n');
        // The breakdown appears only when both kinds are present, since otherwise it would repeat
        // the total.
        if (!expensesToAdd.isEmpty() && !accountItemsToAdd.isEmpty())
            b.append("   Daily Living ").append(fmt(expensesToAdd.size()))
             .append(" · Accounts ").append(fmt(accountItemsToAdd.size())).append('\n');

        int skipped = expensesSkipped + accountItemsSkipped;
        if (skipped > 0)
            b.append("Already in the app (skipped): ").append(fmt(skipped)).append('\n');

        if (!accountsToCreate.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (BackupFormat.AccountRec a : accountsToCreate)
                names.add(a.archived ? a.name + " (archived)" : a.name);
            b.append("\nNew accounts: ").append(list(names)).append('\n');
        }
        List<String> trips = new ArrayList<>();
        for (BackupFormat.AccountRec a : accountsToCreate)
            if (a.hasTripDetails()) trips.add(a.name);
        for (TripUpdate u : tripUpdates) trips.add(u.name);
        if (!trips.isEmpty())
            b.append("\nTrip currencies and journeys: ").append(list(trips)).append('\n');

        if (!categoriesToAdd.isEmpty()) {
            List<String> cats = new ArrayList<>();
            for (Map.Entry<String, String> c : categoriesToAdd.entrySet())
                cats.add(kind == BackupFormat.Kind.FULL_BACKUP
                        ? c.getKey() + " (" + c.getValue() + ")" : c.getKey());
            b.append("\nNew categories: ").append(list(cats)).append('\n');
            // Names the tag of the first new category in insertion order.
            if (kind != BackupFormat.Kind.FULL_BACKUP)
                b.append("   Tagged ").append(categoriesToAdd.values().iterator().next())
                 .append(" for now; change in Edit Categories.\n");
        }
        if (!categoriesToRetag.isEmpty()) {
            List<String> ret = new ArrayList<>();
            for (Map.Entry<String, String> c : categoriesToRetag.entrySet())
                ret.add(c.getKey() + " → " + c.getValue());
            b.append("\nTags restored from backup: ").append(list(ret)).append('\n');
        }

        if (currencyToApply != null)
            b.append("\nCurrency will be set to ").append(currencyToApply).append('\n');
        else if (currencyInFile != null && !currencyInFile.equals(currentCurrency))
            b.append("\nCurrency in file is ").append(currencyInFile)
             .append("; yours stays ").append(currentCurrency).append('\n');

        if (!badLines.isEmpty()) {
            b.append("\nLines that couldn't be read: ").append(badLines.size()).append(" (line ");
            // Only the first five line numbers are listed. With eight bad lines it reads "(line a,
            // b, c, d, e, …)".
            for (int i = 0; i < Math.min(5, badLines.size()); i++) {
                if (i > 0) b.append(", ");
                b.append(badLines.get(i));
            }
            if (badLines.size() > 5) b.append(", …");
            b.append(")\n");
        }

        // The closing line reads "tags" when only retags apply and "details" when any trip update
        // is present.
        b.append(categoriesToRetag.isEmpty() && tripUpdates.isEmpty()
                ? "\nNothing already in the app is changed or deleted."
                // Name what is actually being edited.
                : "\nNo entries are changed or deleted; only the "
                  + (tripUpdates.isEmpty() ? "tags" : "details") + " listed above are updated.");
        return b.toString();
    }

    private static String ui(String iso) {
        String s = DateUtils.isoToUi(iso);
        return s != null ? s : iso;
    }
    /**
     * Groups thousands with commas, so 12345 becomes "12,345".
     */
    private static String fmt(int n) { return String.format(Locale.US, "%,d", n); }

    private static String list(List<String> names) {
        StringBuilder b = new StringBuilder();
        // At most six names are shown. Nine names give six followed by "and 3 more".
        int max = 6, n = Math.min(max, names.size());
        for (int i = 0; i < n; i++) {
            if (i > 0) b.append(", ");
            b.append(names.get(i));
        }
        if (names.size() > n) b.append(" and ").append(names.size() - n).append(" more");
        return b.toString();
    }

    private void noteDate(String iso) {
        // This relies on the ISO strings sorting as text in date order.
        if (firstDate == null || iso.compareTo(firstDate) < 0) firstDate = iso;
        if (lastDate == null || iso.compareTo(lastDate) > 0)   lastDate = iso;
    }

    // --- Keys ------------------------------------------------------------------------

    static String expenseKey(String iso, String category, String item, double amount) {
        return iso + "|" + norm(category) + "|" + norm(item) + "|" + amountKey(amount);
    }
    static String itemKey(String account, String iso, String item, String category, double amount) {
        return norm(account) + "|" + iso + "|" + norm(item) + "|" + norm(category) + "|" + amountKey(amount);
    }
    /**
     * Amounts match to the cent, so 12.5 and 12.499999 both give "12.50". Locale.US keeps a dot
     * whatever the device locale.
     */
    private static String amountKey(double v) { return String.format(Locale.US, "%.2f", v); }

    private static boolean notBlank(String s) { return s != null && !s.trim().isEmpty(); }
    private static String norm(String s) {
        if (s == null) return "";
        String t = s.trim();
        // The literal word "null" counts as blank, the same as a null value.
        if ("null".equals(t)) return "";
        return t.toLowerCase(Locale.ROOT);
    }

    private static void bump(Map<String, Integer> m, String k) {
        Integer c = m.get(k);
        m.put(k, c == null ? 1 : c + 1);
    }

    /** @return true if an existing row consumed this entry. */
    private static boolean take(Map<String, Integer> m, String k) {
        Integer c = m.get(k);
        // A zero count means every existing copy has already been matched.
        if (c == null || c == 0) return false;
        m.put(k, c - 1);
        return true;
    }
}
