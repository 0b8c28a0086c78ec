package com.alralio.whereitwent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A rolling <b>trailing 12-months</b> category summary ending at a chosen month.
 *
 * <p>The period is simply the 12 calendar months ending at {@code endYm}, named by the month
 * range: {@code Jan 2026 – Dec 2026}. {@link #isInProgress} is true while the current month lies
 * inside the window ("5 of 12 months"), false once it has passed.
 */
public final class CategorySummary {

    /** Length of the window. */
    public static final int PERIOD_MONTHS = 12;

    /** One account's slice, with its own categories and subtotal. */
    public static final class AccountGroup {
        public final long accountId;
        public final String name;
        /** Archived accounts still render if they have in-period activity. */
        public final boolean archived;
        /**
         * The account's home code, null when not set. Only used to label a <em>separate</em>
         * account's section; its own rows always render in their original currency.
         */
        public String homeCode;
        /**
         * True when the account keeps its own currency and is left out of the totals.
         */
        public boolean separate;
        public final Map<String, Double> categories = newCategoryMap();
        private double total;

        AccountGroup(long accountId, String name, boolean archived) {
            this.accountId = accountId;
            this.name = name;
            this.archived = archived;
        }

        public double total() { return total; }

        public String displayName() {
            return archived ? name + " (archived)" : name;
        }

        /**
         * Format a value in this account. An account with a recognised home code renders in it;
         * otherwise the value renders in the settings currency.
         */
        public String format(double v, String settingsSymbol) {
            // An unrecognised home code falls back to the settings symbol instead of failing.
            if (homeCode != null && TripCurrency.byCode(homeCode) != null) {
                return TripCurrency.format(v, homeCode);
            }
            return CurrencyUtils.format(v, settingsSymbol);
        }
    }

    /** Inclusive first month, {@code yyyy-MM}. */
    public final String startYm;
    /** Inclusive last month, {@code yyyy-MM}. */
    public final String endYm;
    /** Alphabetically sorted, case-insensitive. */
    public final Map<String, Double> dailyLiving;
    /** Active before archived, each alphabetical; accounts with no in-period activity omitted. */
    public final List<AccountGroup> accounts;
    public final double dailyLivingTotal;
    public final double accountsTotal;

    private CategorySummary(String startYm, String endYm,
                            Map<String, Double> dailyLiving, List<AccountGroup> accounts) {
        this.startYm = startYm;
        this.endYm = endYm;
        this.dailyLiving = dailyLiving;
        this.accounts = accounts;
        this.dailyLivingTotal = sum(dailyLiving);
        // Only accounts in the settings currency count; a separate account keeps its own currency
        // and never inflates a single-currency total.
        double a = 0;
        for (AccountGroup g : accounts) {
            if (!g.separate) a += g.total;
        }
        this.accountsTotal = a;
    }

    /**
     * Separate accounts never reach this figure; only the settings currency is summed.
     */
    public double grandTotal()       { return dailyLivingTotal + accountsTotal; }

    /**
     * Build the 12-month window ending at {@code endYm}.
     *
     * @param expenses        every daily-living expense, all time — filtered to the window here
     * @param accountItems    every account item, all time — filtered to the window here
     * @param accountList     every account (archived included); may be null
     * @param endYm           the month the window ends at, {@code yyyy-MM}
     * @param settingsCode    the settings currency, used to flag separate accounts; may be null
     *                        (then nothing is flagged separate)
     */
    public static CategorySummary build(Collection<Expense> expenses,
                                        Collection<AccountItemEntity> accountItems,
                                        Collection<AccountEntity> accountList,
                                        String endYm,
                                        String settingsCode) {
        // The window spans 12 months inclusive, so the start is 11 months back: an endYm of
        // 2026-12 gives a startYm of 2026-01.
        String startYm = addMonths(endYm, -(PERIOD_MONTHS - 1));

        Map<String, Double> living = newCategoryMap();
        if (expenses != null) {
            for (Expense e : expenses) {
                // Expenses carry no millis, so a date string that yields no month gives null, and
                // inRange then skips the expense.
                String ym = monthOf(e.date, 0L);
                if (!inRange(ym, startYm, endYm)) continue;
                add(living, e.category, e.amount);
            }
        }

        Map<Long, AccountEntity> byId = new HashMap<>();
        if (accountList != null) {
            for (AccountEntity a : accountList) byId.put(a.id, a);
        }

        // Group by stored account id, not joined identity.
        Map<Long, AccountGroup> groups = new HashMap<>();
        if (accountItems != null) {
            for (AccountItemEntity it : accountItems) {
                // The date string wins when it yields a month; dateMillis is only the fallback.
                String ym = monthOf(it.date, it.dateMillis);
                if (!inRange(ym, startYm, endYm)) continue;

                // Items whose account is missing from accountList still share one group per stored
                // id, under "Unknown account".
                AccountGroup g = groups.get(it.accountId);
                if (g == null) {
                    AccountEntity a = byId.get(it.accountId);
                    if (a != null) {
                        g = new AccountGroup(a.id,
                                a.name == null ? "Account" : a.name, a.archived);
                    } else {
                        g = new AccountGroup(it.accountId, "Unknown account", false);
                    }
                    // With no settingsCode or no matching account, the group stays non-separate
                    // and its total counts in accountsTotal.
                    if (a != null && settingsCode != null) {
                        g.homeCode = a.homeCurrency;
                        g.separate = AccountCurrency.isSeparate(a, settingsCode);
                    }
                    groups.put(it.accountId, g);
                }
                add(g.categories, it.category, it.amount);
                // The running total always equals the sum of this group's category values, since
                // both get the same amount.
                g.total += it.amount;
            }
        }

        List<AccountGroup> ordered = new ArrayList<>(groups.values());
        // Archived groups sort after active ones, then by name ignoring case; the id breaks ties
        // so that equal names keep a stable order.
        ordered.sort((p, q) -> {
            if (p.archived != q.archived) return p.archived ? 1 : -1;
            int c = String.CASE_INSENSITIVE_ORDER.compare(p.name, q.name);
            return c != 0 ? c : Long.compare(p.accountId, q.accountId);
        });

        return new CategorySummary(startYm, endYm, living, ordered);
    }

    /** Convenience overload when there is no settings currency to compare. */
    public static CategorySummary build(Collection<Expense> expenses,
                                        Collection<AccountItemEntity> accountItems,
                                        Collection<AccountEntity> accountList,
                                        String endYm) {
        return build(expenses, accountItems, accountList, endYm, null);
    }

    /**
     * Drop account items whose account is not in the given list.
     */
    public static List<AccountItemEntity> withoutOrphans(Collection<AccountItemEntity> items,
                                                         Collection<AccountEntity> liveAccounts) {
        List<AccountItemEntity> out = new ArrayList<>();
        // Null items gives an empty list. Null liveAccounts gives an empty live set, so every item
        // is dropped.
        if (items == null) return out;
        Set<Long> live = new HashSet<>();
        if (liveAccounts != null) {
            for (AccountEntity a : liveAccounts) live.add(a.id);
        }
        for (AccountItemEntity i : items) {
            if (live.contains(i.accountId)) out.add(i);
        }
        return out;
    }

    /** Earliest month with any spend, or null. Used to anchor the period end. */
    public static String earliestMonth(Collection<Expense> expenses,
                                       Collection<AccountItemEntity> accountItems) {
        String min = null;
        if (expenses != null) {
            for (Expense e : expenses) {
                String ym = monthOf(e.date, 0L);
                // Zero-padded yyyy-MM strings compare lexically in date order, so no parsing is
                // needed.
                if (ym != null && (min == null || ym.compareTo(min) < 0)) min = ym;
            }
        }
        if (accountItems != null) {
            for (AccountItemEntity it : accountItems) {
                String ym = monthOf(it.date, it.dateMillis);
                if (ym != null && (min == null || ym.compareTo(min) < 0)) min = ym;
            }
        }
        return min;
    }

    /**
     * Every period end, newest first.
     *
     * <p>The oldest end lies 11 months on from the earliest spend; windows then advance 12
     * months at a time while their start is not after the current month.
     */
    public static List<String> anchoredPeriodEnds(Collection<Expense> expenses,
                                                  Collection<AccountItemEntity> accountItems,
                                                  String currentYm) {
        String earliest = earliestMonth(expenses, accountItems);
        // With no dated spend, or spend only after the current month, the first window starts at
        // the current month.
        if (earliest == null || earliest.compareTo(currentYm) > 0) earliest = currentYm;

        List<String> out = new ArrayList<>();
        // The loop variable holds each window's start; the end is added as start + 11. Earliest
        // 2025-03 and current 2026-05 give [2027-02, 2026-02]. The next start, 2027-03, is past
        // 2026-05.
        String end = earliest;
        while (end.compareTo(currentYm) <= 0) {
            out.add(0, addMonths(end, PERIOD_MONTHS - 1));   // newest first
            end = addMonths(end, PERIOD_MONTHS);
        }
        return out;
    }

    /** True while the current month lies inside the window. */
    public boolean isInProgress(String currentYm) {
        return currentYm.compareTo(startYm) >= 0 && currentYm.compareTo(endYm) <= 0;
    }

    /** Calendar months from the start through the current month, capped at 12. */
    public int monthsElapsed(String currentYm) {
        // Start 2026-01 and current 2026-05 give 4 + 1 = 5. A current month before the start goes
        // negative and clamps to 0.
        int elapsed = monthsBetween(startYm, currentYm) + 1;
        return Math.max(0, Math.min(PERIOD_MONTHS, elapsed));
    }

    /** Months between two {@code yyyy-MM} values, signed. */
    static int monthsBetween(String fromYm, String toYm) {
        // This relies on the fixed yyyy-MM layout; any other shape throws rather than returning a
        // value.
        int fy = Integer.parseInt(fromYm.substring(0, 4));
        int fm = Integer.parseInt(fromYm.substring(5, 7));
        int ty = Integer.parseInt(toYm.substring(0, 4));
        int tm = Integer.parseInt(toYm.substring(5, 7));
        // From 2025-11 to 2026-02 gives 12 + (2 - 11) = 3.
        return (ty - fy) * 12 + (tm - fm);
    }

    /** "In progress · 5 of 12 months · ends Dec 2026", or "Complete". */
    public String statusLabel(String currentYm) {
        if (isInProgress(currentYm)) {
            return "In progress · " + monthsElapsed(currentYm) + " of " + PERIOD_MONTHS
                    + " months · ends " + monthLabel(endYm);
        }
        return "Complete";
    }

    /**
     * The range to display for the current moment.
     *
     * <p>While current we show the elapsed span — "Jan 2026 – May 2026" — the same figure behind
     * "5 of 12 months". Once complete, the full range is shown.
     *
     * <p>The stored range is untouched; this governs presentation only, and {@link #fileTag}
     * keeps the full range.
     */
    public String displayLabel(String currentYm) {
        return isInProgress(currentYm)
                ? rangeLabel(startYm, currentYm)
                : rangeLabel(startYm, endYm);
    }

    /**
     * "Jan 2026 – Dec 2026". A range inside one year reads "Jan – Dec 2026"; one within a single
     * month is just that month.
     */
    public String periodLabel() {
        return rangeLabel(startYm, endYm);
    }

    static String rangeLabel(String startYm, String endYm) {
        if (startYm.equals(endYm)) return monthLabel(startYm);
        String sy = startYm.substring(0, 4);
        String ey = endYm.substring(0, 4);
        if (sy.equals(ey)) {
            // The first three characters of the English "MMM yyyy" label are the month name: "Jan
            // – Dec 2026".
            return monthLabel(startYm).substring(0, 3) + " – " + monthLabel(endYm);
        }
        return monthLabel(startYm) + " – " + monthLabel(endYm);
    }

    /** {@code Jan2026-Dec2026}, safe in a filename. */
    public String fileTag() {
        // Spaces are removed so the tag has none, and it always uses the full range, even
        // mid-period.
        return monthLabel(startYm).replace(" ", "") + "-" + monthLabel(endYm).replace(" ", "");
    }

    public String toCsv(String currentYm) {
        StringBuilder b = new StringBuilder();
        // The header shows the elapsed span while in progress, not the stored range.
        b.append("Category Summary,").append(csv(displayLabel(currentYm))).append(",")
                .append(csv(statusLabel(currentYm))).append("\n");
        b.append("Section,Account,Category,Total\n");
        for (Map.Entry<String, Double> e : dailyLiving.entrySet()) {
            b.append("Daily Living,,").append(csv(e.getKey())).append(",")
                    .append(plain(e.getValue())).append("\n");
        }
        b.append("Daily Living,,TOTAL,").append(plain(dailyLivingTotal)).append("\n");
        for (AccountGroup g : accounts) {
            String acct = csv(g.displayName());
            // A separate account keeps its own currency; the section says so rather than
            // leaving a per-row code to be mistaken for a grand-total figure.
            String section = g.separate ? csv("Accounts (" + g.homeCode + ", not in totals)")
                    : "Accounts";
            for (Map.Entry<String, Double> e : g.categories.entrySet()) {
                b.append(section).append(",").append(acct).append(",")
                        .append(csv(e.getKey())).append(",").append(plain(e.getValue())).append("\n");
            }
            b.append(section).append(",").append(acct).append(",SUBTOTAL,")
                    .append(plain(g.total)).append("\n");
        }
        // Separate accounts are excluded here, so this can be less than the sum of the SUBTOTAL
        // rows above.
        b.append("Accounts,,TOTAL,").append(plain(accountsTotal)).append("\n");
        b.append("All,,GRAND TOTAL,").append(plain(grandTotal())).append("\n");
        return b.toString();
    }

    public String toHtml(String currencySymbol, String currentYm) {
        StringBuilder h = new StringBuilder();
        h.append("<html><head><meta charset='utf-8'></head><body>");
        h.append("<h2>Category Summary</h2>");
        h.append("<p>").append(esc(displayLabel(currentYm))).append("<br><i>")
                .append(esc(statusLabel(currentYm))).append("</i></p>");

        h.append("<h3>Daily Living</h3>");
        table(h, dailyLiving, "Total", dailyLivingTotal, currencySymbol);

        // This heading figure excludes separate accounts, matching accountsTotal.
        h.append("<h3>Accounts: ").append(esc(CurrencyUtils.format(accountsTotal, currencySymbol)))
                .append("</h3>");
        if (accounts.isEmpty()) {
            h.append("<p><i>No records in this period</i></p>");
        }
        for (AccountGroup g : accounts) {
            h.append("<h4>").append(esc(g.displayName()));
            if (g.separate) {
                h.append(" <small>(in ").append(esc(g.homeCode))
                        .append(", not included in totals)</small>");
            }
            h.append("</h4>");
            // A separate account renders in its own home code; the rest in the settings currency.
            if (g.separate) {
                // A group only exists once it has an in-window item, so this table never needs the
                // empty-period row.
                tableIn(h, g.categories, g.total, g.homeCode);
            } else {
                table(h, g.categories, "Subtotal", g.total, currencySymbol);
            }
        }

        h.append("<h3>Grand total: ").append(esc(CurrencyUtils.format(grandTotal(), currencySymbol)))
                .append("</h3>");
        h.append("</body></html>");
        return h.toString();
    }

    /** A section table rendered in {@code code} rather than the settings currency. */
    private static void tableIn(StringBuilder h, Map<String, Double> rows, double total, String code) {
        h.append("<table border='1' cellpadding='4' cellspacing='0'>");
        h.append("<tr><th>Category</th><th>Total</th></tr>");
        for (Map.Entry<String, Double> e : rows.entrySet()) {
            h.append("<tr><td>").append(esc(e.getKey())).append("</td>")
                    .append("<td align='right'>")
                    .append(esc(TripCurrency.format(e.getValue(), code))).append("</td></tr>");
        }
        h.append("<tr><td><b>Subtotal</b></td><td align='right'><b>")
                .append(esc(TripCurrency.format(total, code))).append("</b></td></tr>");
        h.append("</table><br>");
    }

    private static void table(StringBuilder h, Map<String, Double> rows, String totalLabel,
                              double total, String sym) {
        h.append("<table border='1' cellpadding='4' cellspacing='0'>");
        h.append("<tr><th>Category</th><th>Total</th></tr>");
        // The daily-living map can be empty; the total row still follows with 0.
        if (rows.isEmpty()) {
            h.append("<tr><td colspan='2'><i>No records in this period</i></td></tr>");
        }
        for (Map.Entry<String, Double> e : rows.entrySet()) {
            h.append("<tr><td>").append(esc(e.getKey())).append("</td>")
                    .append("<td align='right'>")
                    .append(esc(CurrencyUtils.format(e.getValue(), sym))).append("</td></tr>");
        }
        h.append("<tr><td><b>").append(totalLabel).append("</b></td><td align='right'><b>")
                .append(esc(CurrencyUtils.format(total, sym))).append("</b></td></tr>");
        h.append("</table><br>");
    }

    // --- helpers ------------------------------------------------------------

    static String monthOf(String rawDate, long millis) {
        String iso = DateUtils.toIso(rawDate);
        if (iso != null && iso.length() >= 7) return iso.substring(0, 7);
        // Millis at or below zero count as no date, so such an item falls into no window.
        if (millis > 0) {
            // Millis are formatted in the device's default time zone, which decides the month near
            // a boundary.
            return new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(new Date(millis));
        }
        return null;
    }

    static boolean inRange(String ym, String startYm, String endYm) {
        // An item with no month is outside every range.
        return ym != null && ym.compareTo(startYm) >= 0 && ym.compareTo(endYm) <= 0;
    }

    /** {@code ym} shifted by {@code delta} months. {@code yyyy-MM} sorts lexically as a date. */
    public static String addMonths(String ym, int delta) {
        int y = Integer.parseInt(ym.substring(0, 4));
        // For 2026-01 with delta -1, m = -1, floorDiv gives year 2025 and floorMod gives 11, so
        // the result is 2025-12.
        int m = Integer.parseInt(ym.substring(5, 7)) - 1 + delta;   // 0-based
        int ny = y + Math.floorDiv(m, 12);
        int nm = Math.floorMod(m, 12) + 1;
        // Zero padding keeps lexical order equal to date order, which inRange and the comparisons
        // rely on.
        return String.format(Locale.ENGLISH, "%04d-%02d", ny, nm);
    }

    /** The current month as {@code yyyy-MM}. */
    public static String currentYm() {
        return new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(Calendar.getInstance().getTime());
    }

    /** {@code 2026-05} → "May 2026". Passes an unparseable value through rather than throwing. */
    static String monthLabel(String ym) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).parse(ym);
            return new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(d);
        } catch (Exception e) {
            return ym;
        }
    }

    /** Case-insensitive key; first-seen casing wins. */
    private static Map<String, Double> newCategoryMap() {
        // "food" and "Food" share one entry, stored under whichever casing was added first.
        // Iteration is alphabetical, ignoring case.
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    private static void add(Map<String, Double> m, String category, double amount) {
        // Null or blank categories pool under "Uncategorised", and trimming merges " Food" with
        // "Food".
        String key = (category == null || category.trim().isEmpty())
                ? "Uncategorised" : category.trim();
        Double cur = m.get(key);
        m.put(key, (cur == null ? 0 : cur) + amount);
    }

    private static double sum(Map<String, Double> m) {
        double t = 0;
        for (Double v : m.values()) t += v;
        return t;
    }

    private static String plain(double v) {
        return String.format(Locale.US, "%.2f", v); // Locale.US: '.' decimal, CSV-safe
    }

    private static String csv(String s) {
        if (s == null) return "";
        // Fields holding a comma, quote or newline are wrapped in quotes, with inner quotes
        // doubled.
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    private static String esc(String s) {
        if (s == null) return "";
        // The ampersand goes first, so the entities added after it are not escaped twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
