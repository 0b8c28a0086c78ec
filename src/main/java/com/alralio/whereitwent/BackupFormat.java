/*
 * Reads and writes the app's CSV-style text files: two export layouts (daily-living and accounts
 * CSV) and a tagged full backup. parse splits the input into records with lines, picks a Kind from
 * the first non-blank record and sends every later non-blank record to one row parser. The row
 * parsers fill one shared Parsed object and return false for rows they reject, which parse records
 * as bad line numbers. The writers build rows with row and quote, which produce the quoting that
 * split and lines read back.
 */
package com.alralio.whereitwent;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BackupFormat {

    /**
     * SUMMARY_CSV is recognised by its first cell but yields no rows; UNKNOWN is the result for
     * null, blank or unrecognised input.
     */
    public enum Kind {
        DAILY_LIVING_CSV,
        ACCOUNTS_CSV,
        FULL_BACKUP,
        SUMMARY_CSV,
        UNKNOWN
    }

    public static final class ExpenseRec {
        public final String isoDate;
        public final String category;
        public final String item;
        public final double amount;

        public ExpenseRec(String isoDate, String category, String item, double amount) {
            this.isoDate = isoDate;
            this.category = category;
            this.item = item;
            this.amount = amount;
        }
    }

    public static final class AccountRec {
        public final String name;
        public final String type;
        public final boolean archived;
        /**
         * These four fields are not final because account rows are merged: later rows fill in
         * values that earlier rows left null, and rate stays 0 while no positive rate has been
         * seen.
         */
        public String foreignCurrency;
        public String homeCurrency;
        public double rate;
        public String journey;

        public AccountRec(String name, String type, boolean archived) {
            this.name = name;
            this.type = type;
            this.archived = archived;
        }

        /**
         * Whitespace-only values count as absent; rate is not checked here, so writeBackup tests
         * it separately.
         */
        public boolean hasTripDetails() {
            return notBlank(foreignCurrency) || notBlank(homeCurrency) || notBlank(journey);
        }
    }

    public static final class AccountItemRec {
        public final String accountName;
        public final String isoDate;
        public final String item;
        public final String category;
        public final double amount;
        public final String note;
        /**
         * Both stay null unless a row gave a parseable foreign amount and a rate above zero.
         */
        public Double foreignAmount;
        public Double rate;

        public AccountItemRec(String accountName, String isoDate, String item, String category,
                       double amount, String note) {
            this.accountName = accountName;
            this.isoDate = isoDate;
            this.item = item;
            this.category = category;
            this.amount = amount;
            this.note = note;
        }
    }

    public static final class Parsed {
        /**
         * Stays UNKNOWN, with all lists empty, when the header is not recognised.
         */
        public Kind kind = Kind.UNKNOWN;
        public final List<ExpenseRec> expenses = new ArrayList<>();
        public final List<AccountRec> accounts = new ArrayList<>();
        public final List<AccountItemRec> accountItems = new ArrayList<>();
        public final Map<String, String> categories = new LinkedHashMap<>();
        /**
         * Null when no matching SETTING row was read; the symbol is kept untrimmed and may be
         * empty, unlike the code.
         */
        public String currencySymbol = null;
        public String currencyCode = null;
        /**
         * One-based positions in the whole input, blank lines included.
         */
        public final List<Integer> badLines = new ArrayList<>();
    }

    /**
     * Written as the second cell of the backup's first row.
     */
    public static final int BACKUP_VERSION = 2;
    public static final String BACKUP_MAGIC = "Where It Went backup";
    private static final String ARCHIVED_SUFFIX = " (archived)";

    public static final String DL_HEADER = "Category,Item,Amount,Date";
    public static final String ACC_HEADER = "AccountType,AccountName,Date,Item,Category,Amount,Note";
    public static final String ACC_HEADER_V2 = "AccountType,AccountName,Date,Item,Category,Amount,Note,"
            + "ForeignAmount,ForeignCurrency,Rate,HomeCurrency,Journey";

    private BackupFormat() {}

    public static Parsed parse(String content) {
        Parsed p = new Parsed();
        if (content == null) return p;
        // A leading byte-order mark would otherwise become part of the header and stop it
        // matching.
        if (content.startsWith("\uFEFF")) content = content.substring(1);
        // Trailing empty lines are kept, so badLines numbers stay 1-based positions in the whole
        // input, counting blank lines.
        String[] lines = lines(content);

        int start = 0;
        while (start < lines.length && lines[start].trim().isEmpty()) start++;
        // Input made only of blank lines gives UNKNOWN with no rows.
        if (start >= lines.length) return p;

        String headerLine = lines[start].trim();
        List<String> hf = split(headerLine);
        String firstCell = hf.isEmpty() ? "" : hf.get(0);

        int rowKind = 0;
        boolean accV2 = false;
        // CSV headers must match exactly apart from case; the backup and summary forms only check
        // the first cell, because their later cells vary.
        if (headerLine.equalsIgnoreCase(DL_HEADER)) {
            p.kind = Kind.DAILY_LIVING_CSV; rowKind = 1;
        } else if (headerLine.equalsIgnoreCase(ACC_HEADER)) {
            p.kind = Kind.ACCOUNTS_CSV; rowKind = 2;
        } else if (headerLine.equalsIgnoreCase(ACC_HEADER_V2)) {
            p.kind = Kind.ACCOUNTS_CSV; rowKind = 2; accV2 = true;
        } else if (firstCell.equals(BACKUP_MAGIC)) {
            p.kind = Kind.FULL_BACKUP; rowKind = 3;
        } else if (firstCell.equals("Category Summary")) {
            p.kind = Kind.SUMMARY_CSV; return p;
        } else {
            return p;
        }

        for (int i = start + 1; i < lines.length; i++) {
            String line = lines[i];
            if (line.trim().isEmpty()) continue;
            boolean handled;
            // rowKind is fixed by the header, so a file never mixes row layouts.
            if (rowKind == 1) handled = parseDailyLivingRow(line, p);
            else if (rowKind == 2) handled = parseAccountsRow(line, p, accV2);
            else handled = parseBackupRow(line, p);
            // i is the zero-based index, so i + 1 is the line number users see.
            if (!handled) p.badLines.add(i + 1);
        }
        return p;
    }

    /**
     * Category is the first cell, date the last and amount the one before it; every cell in
     * between is rejoined as the item. Unquoted commas in an item are kept that way: "Food,Tea,
     * milk,3.50,D" gives item "Tea, milk".
     */
    private static boolean parseDailyLivingRow(String line, Parsed p) {
        List<String> f = split(line);
        if (f.size() < 4) return false;
        int n = f.size();
        String category = f.get(0).trim();
        String isoDate = DateUtils.toIso(f.get(n - 1).trim());
        Double amount = parseAmount(f.get(n - 2));
        String item = cleanText(joinRange(f, 1, n - 2));
        if (isoDate == null || amount == null) return false;
        // Rows with an empty category are filed under "Other" instead of being rejected.
        if (category.isEmpty()) category = "Other";
        p.expenses.add(new ExpenseRec(isoDate, category, item, amount));
        return true;
    }

    /**
     * Adds one AccountItemRec per row and merges the account data into a single AccountRec per
     * name, compared without case.
     */
    private static boolean parseAccountsRow(String line, Parsed p, boolean v2) {
        List<String> f = split(line);
        List<String> extras = null;
        if (v2) {
            // The last five columns hold the foreign-currency details.
            if (f.size() < 12) return false;
            // In order, the extras are foreign amount, foreign currency, rate, home currency and
            // journey.
            extras = new ArrayList<>(f.subList(f.size() - 5, f.size()));
            f = new ArrayList<>(f.subList(0, f.size() - 5));
        }
        if (f.size() < 7) return false;
        int n = f.size();
        // Unquoted account names may contain commas, so the date column is found by scanning.
        String isoDate = null;
        int dateIdx = -1;
        // The date must leave room after it for an item, category, amount and note. For [Trip,
        // Rome, Italy, D, Lunch, Food, 12, ""], n is 8, d runs from 2 to 3, D is taken, and the
        // name becomes "Rome,Italy". The first cell that parses as a date wins.
        for (int d = 2; d <= n - 5; d++) {
            String v = DateUtils.toIso(f.get(d).trim());
            if (v != null) { isoDate = v; dateIdx = d; break; }
        }
        if (dateIdx < 0) return false;
        Double amount = parseAmount(f.get(n - 2));
        if (amount == null) return false;
        String type = f.get(0).trim();
        String rawName = joinRange(f, 1, dateIdx).trim();
        String item = cleanText(joinRange(f, dateIdx + 1, n - 3));
        String category = f.get(n - 3).trim();
        String note = cleanText(f.get(n - 1));
        // The suffix is what accountsCsvRow callers add to the display name. Stripping it gives
        // the same name for archived and active rows of one account.
        boolean archived = rawName.endsWith(ARCHIVED_SUFFIX);
        String name = archived ? rawName.substring(0, rawName.length() - ARCHIVED_SUFFIX.length()).trim() : rawName;
        if (name.isEmpty()) return false;

        AccountRec a = new AccountRec(name, type, archived);
        AccountItemRec r = new AccountItemRec(name, isoDate, item, category, amount, note);
        if (extras != null) {
            r.foreignAmount = parseAmount(extras.get(0));
            r.rate = parseAmount(extras.get(2));
            a.foreignCurrency = blankToNull(extras.get(1));
            a.homeCurrency = blankToNull(extras.get(3));
            a.journey = blankToNull(extras.get(4));
            // The foreign amount and rate are kept only as a pair with a positive rate; otherwise
            // both are dropped together.
            if (r.foreignAmount == null || r.rate == null || r.rate <= 0) {
                r.foreignAmount = null; r.rate = null;
            }
        }
        AccountRec dest = addAccountOnce(p, a);
        // Runs before r is added, so it is compared only with earlier rows. The account takes this
        // rate when it has none yet, or when no earlier rated row of the account has a later date.
        // A row with the same date as an earlier one therefore replaces its rate.
        if (r.rate != null && (dest.rate <= 0 || newerThanAll(p, name, isoDate))) {
            dest.rate = r.rate;
        }
        // Trip fields come from the first row that has each one; later values are ignored.
        if (dest.foreignCurrency == null) dest.foreignCurrency = a.foreignCurrency;
        if (dest.homeCurrency == null) dest.homeCurrency = a.homeCurrency;
        if (dest.journey == null) dest.journey = a.journey;
        p.accountItems.add(r);
        return true;
    }

    /**
     * Compares the date strings as text. Rows with no rate are ignored, so only rated rows can
     * block a newer rate.
     */
    private static boolean newerThanAll(Parsed p, String accountName, String isoDate) {
        for (AccountItemRec r : p.accountItems) {
            if (r.accountName.equalsIgnoreCase(accountName)
                    && r.rate != null && r.isoDate.compareTo(isoDate) > 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean parseBackupRow(String line, Parsed p) {
        List<String> f = split(line);
        if (f.isEmpty()) return false;
        try {
            // Each tag has a minimum cell count; extra cells beyond those read are ignored.
            switch (f.get(0)) {
                case "SETTING":
                    if (f.size() < 3) return false;
                    // A SETTING row with an unknown name is still accepted and simply changes
                    // nothing.
                    if ("currency_symbol".equals(f.get(1))) p.currencySymbol = f.get(2);
                    if ("currency_code".equals(f.get(1))) p.currencyCode = blankToNull(f.get(2));
                    return true;
                case "CATEGORY":
                    if (f.size() < 3 || f.get(1).trim().isEmpty()) return false;
                    // A repeated category name replaces the value but keeps the place of its first
                    // appearance in the LinkedHashMap.
                    p.categories.put(f.get(1).trim(), f.get(2).trim());
                    return true;
                case "ACCOUNT":
                    if (f.size() < 4 || f.get(1).trim().isEmpty()) return false;
                    // Only the exact text "1" marks an account archived. A repeated name is
                    // dropped by addAccountOnce, so the first ACCOUNT row wins with no merging.
                    AccountRec a = new AccountRec(f.get(1).trim(), f.get(2).trim(), "1".equals(f.get(3).trim()));
                    if (f.size() >= 8) {
                        a.foreignCurrency = blankToNull(f.get(4));
                        a.homeCurrency = blankToNull(f.get(5));
                        Double rate = parseAmount(f.get(6));
                        // A missing or non-positive rate is stored as 0, the value for no rate.
                        a.rate = rate != null && rate > 0 ? rate : 0;
                        a.journey = blankToNull(f.get(7));
                    }
                    addAccountOnce(p, a);
                    return true;
                case "EXPENSE":
                    if (f.size() < 5) return false;
                    String d = DateUtils.toIso(f.get(1).trim());
                    Double am = parseAmount(f.get(4));
                    if (d == null || am == null) return false;
                    String c = f.get(2).trim(); if (c.isEmpty()) c = "Other";
                    // The item is kept exactly as written, spaces included, unlike the category.
                    p.expenses.add(new ExpenseRec(d, c, f.get(3), am));
                    return true;
                case "ACCOUNT_ITEM":
                    if (f.size() < 7) return false;
                    String dt = DateUtils.toIso(f.get(2).trim());
                    Double amt = parseAmount(f.get(5));
                    if (dt == null || amt == null) return false;
                    if (f.get(1).trim().isEmpty()) return false;
                    AccountItemRec r = new AccountItemRec(f.get(1).trim(), dt, f.get(3), f.get(4).trim(), amt, f.get(6));
                    if (f.size() >= 9) {
                        Double fa = parseAmount(f.get(7));
                        Double rr = parseAmount(f.get(8));
                        // As in the accounts CSV, foreign amount and rate are kept only together
                        // and with a positive rate.
                        if (fa != null && rr != null && rr > 0) {
                            r.foreignAmount = fa; r.rate = rr;
                        }
                    }
                    p.accountItems.add(r);
                    return true;
                default:
                    return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the existing account with the same name, compared without case, so callers update
     * that record; a new record is added only when no name matches.
     */
    private static AccountRec addAccountOnce(Parsed p, AccountRec a) {
        for (AccountRec x : p.accounts) if (x.name.equalsIgnoreCase(a.name)) return x;
        p.accounts.add(a);
        return a;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String blankToNull(String s) {
        return notBlank(s) ? s.trim() : null;
    }

    private static String opt(String s) {
        return s == null ? "" : s;
    }

    /**
     * Unlike plainAmount, null becomes an empty cell, so optional foreign values can be written
     * directly.
     */
    private static String exact(Double v) {
        if (v == null) return "";
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    public static String writeBackup(String currencySymbol,
                                     Map<String, String> categories,
                                     List<AccountRec> accounts,
                                     List<ExpenseRec> expenses,
                                     List<AccountItemRec> accountItems,
                                     Date now) {
        // Passing a null code means no currency_code row is written.
        return writeBackup(currencySymbol, null, categories,
                accounts, expenses, accountItems, now);
    }

    public static String writeBackup(String currencySymbol, String currencyCode,
                                     Map<String, String> categories,
                                     List<AccountRec> accounts,
                                     List<ExpenseRec> expenses,
                                     List<AccountItemRec> accountItems,
                                     Date now) {
        StringBuilder sb = new StringBuilder();
        // The date is formatted in the JVM's default time zone.
        sb.append(row(BACKUP_MAGIC, String.valueOf(BACKUP_VERSION),
                new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(now)));
        if (currencySymbol != null) sb.append(row("SETTING", "currency_symbol", currencySymbol));
        if (currencyCode != null) sb.append(row("SETTING", "currency_code", currencyCode));
        for (Map.Entry<String, String> it : categories.entrySet())
            sb.append(row("CATEGORY", it.getKey(), it.getValue()));
        for (AccountRec a : accounts) {
            // The eight-cell form is used only when there is something to carry, and
            // parseBackupRow reads trip details only from rows with at least eight cells.
            if (a.hasTripDetails() || a.rate > 0) {
                sb.append(row("ACCOUNT", a.name, a.type, a.archived ? "1" : "0",
                        opt(a.foreignCurrency), opt(a.homeCurrency),
                        a.rate > 0 ? exact(a.rate) : "", opt(a.journey)));
            } else {
                sb.append(row("ACCOUNT", a.name, a.type, a.archived ? "1" : "0"));
            }
        }
        for (ExpenseRec e : expenses)
            sb.append(row("EXPENSE", e.isoDate, e.category, e.item, plainAmount(e.amount)));
        for (AccountItemRec r : accountItems) {
            // Writes the nine-cell form only when both values exist; parseBackupRow needs both
            // before keeping either.
            if (r.foreignAmount != null && r.rate != null) {
                sb.append(row("ACCOUNT_ITEM", r.accountName, r.isoDate, r.item, r.category,
                        plainAmount(r.amount), r.note, exact(r.foreignAmount), exact(r.rate)));
            } else {
                sb.append(row("ACCOUNT_ITEM", r.accountName, r.isoDate, r.item, r.category,
                        plainAmount(r.amount), r.note));
            }
        }
        return sb.toString();
    }

    /**
     * Produces the twelve cells of ACC_HEADER_V2. The foreign amount and rate are left blank
     * unless both are present, matching the pairing rule in parseAccountsRow.
     */
    public static String accountsCsvRow(String type, String displayName, String date,
                                        String item, String category, double amount, String note,
                                        Double foreignAmount, Double rate, String foreignCurrency,
                                        String homeCurrency, String journey) {
        boolean fx = foreignAmount != null && rate != null;
        return row(type, displayName, date, opt(item), opt(category), plainAmount(amount), opt(note),
                fx ? exact(foreignAmount) : "", opt(foreignCurrency),
                fx ? exact(rate) : "", opt(homeCurrency), opt(journey));
    }

    /**
     * Null cells become empty, and each row ends with a single '\n'.
     */
    public static String row(String... cells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(quote(cells[i]));
        }
        sb.append('\n');
        return sb.toString();
    }

    public static String quote(String value) {
        if (value == null) return "";
        // Leading or trailing spaces force quotes so they are visibly kept. Embedded quotes are
        // doubled: say "hi" becomes "say ""hi""" in quotes.
        boolean needs = value.contains(",") || value.contains("\"")
                || value.contains("\n") || value.contains("\r")
                || (!value.isEmpty() && (value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' '));
        if (!needs) return value;
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    public static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A quote opens quoting only at the start of a cell. Inside quotes, a doubled quote
            // yields one quote, and any text after the closing quote is added to the same cell.
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                    else inQuotes = false;
                } else cur.append(c);
            } else {
                if (c == '"' && cur.length() == 0) inQuotes = true;
                else if (c == ',') { out.add(cur.toString()); cur.setLength(0); }
                else cur.append(c);
            }
        }
        // The final cell is always added, so an empty line gives one empty cell and "a,,b" gives
        // a, an empty cell and b.
        out.add(cur.toString());
        return out;
    }

    /**
     * Splits at line breaks outside quoted cells, with split's quote rule, so a quoted note or item
     * keeps its line breaks. A record that spans lines is followed by one blank entry for each
     * line break it holds, so each record stays at the position of its first line.
     */
    private static String[] lines(String content) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        // cell counts characters in the current cell so a quote opens quoting only at a cell
        // start, as in split; held counts line breaks inside quotes.
        int cell = 0, held = 0;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // CRLF is a single break, whether it separates records or sits inside a quoted cell.
            boolean crlf = c == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n';
            if (!inQuotes && (c == '\n' || c == '\r')) {
                if (crlf) i++;
                out.add(cur.toString()); cur.setLength(0); cell = 0;
                for (; held > 0; held--) out.add("");
                continue;
            }
            cur.append(c);
            if (inQuotes) {
                if (c == '"') {
                    // Both quotes of a doubled pair are kept raw, because split decodes them
                    // later.
                    if (i + 1 < content.length() && content.charAt(i + 1) == '"') { cur.append('"'); i++; cell++; }
                    else inQuotes = false;
                } else {
                    cell++;
                    // Inside quotes, the \r of a CRLF pair is not counted, so each break adds
                    // exactly one to held.
                    if (c == '\n' || (c == '\r' && !crlf)) held++;
                }
            } else if (c == '"' && cell == 0) inQuotes = true;
            else if (c == ',') cell = 0;
            else cell++;
        }
        out.add(cur.toString());
        // Flushes any blank entries for a final record that spans lines and has no trailing break.
        for (; held > 0; held--) out.add("");
        return out.toArray(new String[0]);
    }

    public static String plainAmount(double amount) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so 2.50 gives "2.5",
        // 0.1 gives "0.1" and 1500.0 gives "1500".
        BigDecimal bd = BigDecimal.valueOf(amount).stripTrailingZeros();
        if (bd.scale() < 0) bd = bd.setScale(0);
        return bd.toPlainString();
    }

    static Double parseAmount(String s) {
        if (s == null) return null;
        // Every comma is removed as a thousands separator, so "1,234.5" parses as 1234.5.
        String t = s.trim().replace(",", "");
        if (t.isEmpty()) return null;
        try {
            double v = Double.parseDouble(t);
            // Double.parseDouble accepts "NaN" and "Infinity" text, so these are refused
            // explicitly.
            if (Double.isNaN(v) || Double.isInfinite(v)) return null;
            return v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Puts back the commas that split removed between cells; it gives an empty string when start
     * is not below endExclusive.
     */
    private static String joinRange(List<String> f, int start, int endExclusive) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < endExclusive; i++) {
            if (i > start) sb.append(',');
            sb.append(f.get(i));
        }
        return sb.toString();
    }

    private static String cleanText(String s) {
        if (s == null) return "";
        String t = s.trim();
        // A cell whose whole text is the word null is read as empty.
        return "null".equals(t) ? "" : t;
    }
}
