package com.alralio.whereitwent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Catalog of 92 currencies. The first {@link #ORIGINAL_SETTINGS_COUNT} entries are the original ones;
 * the rest are additions. Lookup via {@link #byCode} and {@link #search}.
 *
 * <p>Only facts the app needs for arithmetic/formatting live here: code, name, symbol, decimal places.
 * Conversion goes through {@link BigDecimal} with a single division ({@code amount ÷ rate}) and one
 * {@link RoundingMode#HALF_UP} rounding to the home code's decimal places.
 */
public final class TripCurrency {

    /** Number of leading entries that are the original currencies (the rest are additions). */
    public static final int ORIGINAL_SETTINGS_COUNT = 13;

    public static final class Currency {
        public final String code;
        /** English name, also used for search. */
        public final String name;
        public final String symbol;
        /** Minor-unit decimal places (0, 2 or 3). */
        public final int decimals;

        /**
         * Package-private, so instances come only from the catalog in this package.
         */
        Currency(String code, String name, String symbol, int decimals) {
            this.code = code;
            this.name = name;
            this.symbol = symbol;
            this.decimals = decimals;
        }

        /** Label of the form "CODE — Name (symbol)". */
        public String label() { return code + " — " + name + " (" + symbol + ")"; }
    }

    /** Catalog in fixed order. Original entries lead; additions follow. */
    public static final List<Currency> ALL = Collections.unmodifiableList(Arrays.asList(
            // --- the original app currencies ---
            new Currency("USD", "US Dollar", "$", 2),
            new Currency("EUR", "Euro", "€", 2),
            new Currency("GBP", "British Pound", "£", 2),
            new Currency("THB", "Thai Baht", "฿", 2),
            new Currency("JPY", "Japanese Yen", "¥", 0),
            new Currency("CNY", "Chinese Yuan", "¥", 2),
            new Currency("INR", "Indian Rupee", "₹", 2),
            new Currency("AUD", "Australian Dollar", "$", 2),
            new Currency("CAD", "Canadian Dollar", "$", 2),
            new Currency("SGD", "Singapore Dollar", "$", 2),
            new Currency("HKD", "Hong Kong Dollar", "$", 2),
            new Currency("MYR", "Malaysian Ringgit", "RM", 2),
            new Currency("VND", "Vietnamese Dong", "₫", 0),
            // --- additions ---
            new Currency("AED", "UAE Dirham", "AED", 2),
            new Currency("ALL", "Albanian Lek", "L", 2),
            new Currency("AMD", "Armenian Dram", "֏", 0),
            new Currency("ARS", "Argentine Peso", "$", 2),
            new Currency("AZN", "Azerbaijani Manat", "₼", 2),
            new Currency("BAM", "Bosnian Convertible Mark", "KM", 2),
            new Currency("BDT", "Bangladeshi Taka", "৳", 2),
            new Currency("BGN", "Bulgarian Lev", "лв", 2),
            new Currency("BHD", "Bahraini Dinar", "BD", 3),
            new Currency("BND", "Brunei Dollar", "$", 2),
            new Currency("BOB", "Bolivian Boliviano", "Bs", 2),
            new Currency("BRL", "Brazilian Real", "R$", 2),
            new Currency("BWP", "Botswana Pula", "P", 2),
            new Currency("CHF", "Swiss Franc", "CHF", 2),
            new Currency("CLP", "Chilean Peso", "$", 0),
            new Currency("COP", "Colombian Peso", "$", 0),
            new Currency("CRC", "Costa Rican Colón", "₡", 0),
            new Currency("CZK", "Czech Koruna", "Kč", 2),
            new Currency("DKK", "Danish Krone", "kr", 2),
            new Currency("DOP", "Dominican Peso", "RD$", 2),
            new Currency("DZD", "Algerian Dinar", "DA", 2),
            new Currency("EGP", "Egyptian Pound", "E£", 2),
            new Currency("ETB", "Ethiopian Birr", "Br", 2),
            new Currency("FJD", "Fijian Dollar", "$", 2),
            new Currency("GEL", "Georgian Lari", "₾", 2),
            new Currency("GHS", "Ghanaian Cedi", "GH₵", 2),
            new Currency("GTQ", "Guatemalan Quetzal", "Q", 2),
            new Currency("HNL", "Honduran Lempira", "L", 2),
            new Currency("HUF", "Hungarian Forint", "Ft", 0),
            new Currency("IDR", "Indonesian Rupiah", "Rp", 0),
            new Currency("ILS", "Israeli Shekel", "₪", 2),
            new Currency("ISK", "Icelandic Króna", "kr", 0),
            new Currency("JMD", "Jamaican Dollar", "$", 2),
            new Currency("JOD", "Jordanian Dinar", "JD", 3),
            new Currency("KES", "Kenyan Shilling", "KSh", 2),
            new Currency("KHR", "Cambodian Riel", "៛", 0),
            new Currency("KRW", "South Korean Won", "₩", 0),
            new Currency("KWD", "Kuwaiti Dinar", "KD", 3),
            new Currency("KZT", "Kazakhstani Tenge", "₸", 2),
            new Currency("LAK", "Lao Kip", "₭", 0),
            new Currency("LKR", "Sri Lankan Rupee", "Rs", 2),
            new Currency("MAD", "Moroccan Dirham", "MAD", 2),
            new Currency("MMK", "Myanmar Kyat", "K", 0),
            new Currency("MNT", "Mongolian Tögrög", "₮", 0),
            new Currency("MOP", "Macanese Pataca", "MOP$", 2),
            new Currency("MUR", "Mauritian Rupee", "Rs", 2),
            new Currency("MVR", "Maldivian Rufiyaa", "Rf", 2),
            new Currency("MXN", "Mexican Peso", "$", 2),
            new Currency("NGN", "Nigerian Naira", "₦", 2),
            new Currency("NIO", "Nicaraguan Córdoba", "C$", 2),
            new Currency("NOK", "Norwegian Krone", "kr", 2),
            new Currency("NPR", "Nepalese Rupee", "Rs", 2),
            new Currency("NZD", "New Zealand Dollar", "$", 2),
            new Currency("OMR", "Omani Rial", "OMR", 3),
            new Currency("PEN", "Peruvian Sol", "S/", 2),
            new Currency("PHP", "Philippine Peso", "₱", 2),
            new Currency("PKR", "Pakistani Rupee", "Rs", 2),
            new Currency("PLN", "Polish Złoty", "zł", 2),
            new Currency("PYG", "Paraguayan Guaraní", "₲", 0),
            new Currency("QAR", "Qatari Riyal", "QAR", 2),
            new Currency("RON", "Romanian Leu", "lei", 2),
            new Currency("RSD", "Serbian Dinar", "din", 2),
            new Currency("RUB", "Russian Ruble", "₽", 2),
            new Currency("SAR", "Saudi Riyal", "SAR", 2),
            new Currency("SEK", "Swedish Krona", "kr", 2),
            new Currency("TND", "Tunisian Dinar", "DT", 3),
            new Currency("TRY", "Turkish Lira", "₺", 2),
            new Currency("TTD", "Trinidad and Tobago Dollar", "$", 2),
            new Currency("TWD", "New Taiwan Dollar", "NT$", 2),
            new Currency("TZS", "Tanzanian Shilling", "TSh", 0),
            new Currency("UAH", "Ukrainian Hryvnia", "₴", 2),
            new Currency("UGX", "Ugandan Shilling", "USh", 0),
            new Currency("UYU", "Uruguayan Peso", "$", 2),
            new Currency("UZS", "Uzbekistani Som", "soʻm", 0),
            new Currency("XAF", "Central African CFA Franc", "FCFA", 0),
            new Currency("XOF", "West African CFA Franc", "CFA", 0),
            new Currency("XPF", "CFP Franc", "₣", 0),
            new Currency("ZAR", "South African Rand", "R", 2),
            new Currency("ZMW", "Zambian Kwacha", "ZK", 2)));

    /** Search-only country/region cues (lower-case, space-separated). */
    private static final Map<String, String> COUNTRIES = new HashMap<>();
    static {
        // Keys must equal the catalog codes exactly, because matches looks them up by
        // Currency.code. Codes absent here are found only by code and name.
        COUNTRIES.put("USD", "united states america usa");
        COUNTRIES.put("GBP", "united kingdom uk england britain");
        COUNTRIES.put("EUR", "europe germany france italy spain netherlands portugal greece austria belgium ireland finland croatia slovakia slovenia estonia latvia lithuania luxembourg malta cyprus");
        COUNTRIES.put("KRW", "korea");
        COUNTRIES.put("CHF", "switzerland");
        COUNTRIES.put("LAK", "laos");
        COUNTRIES.put("MMK", "burma myanmar");
        COUNTRIES.put("AED", "emirates uae dubai abu dhabi");
        COUNTRIES.put("CZK", "czech republic czechia");
        COUNTRIES.put("XOF", "senegal ivory coast cote d'ivoire mali burkina benin togo niger");
        COUNTRIES.put("XAF", "cameroon gabon congo chad");
        COUNTRIES.put("XPF", "french polynesia tahiti new caledonia");
        COUNTRIES.put("TWD", "taiwan");
        COUNTRIES.put("BAM", "bosnia herzegovina");
        COUNTRIES.put("MOP", "macau macao");
        COUNTRIES.put("TTD", "trinidad tobago");
        COUNTRIES.put("PHP", "philippines");
    }

    /**
     * Static members only; the class is never instantiated.
     */
    private TripCurrency() {}

    /** Case-insensitive ISO lookup; null when unknown. */
    public static Currency byCode(String code) {
        if (code == null) return null;
        for (Currency c : ALL) {
            // First match wins over a linear scan of the 92 entries. Surrounding spaces in the
            // argument are ignored.
            if (c.code.equalsIgnoreCase(code.trim())) return c;
        }
        return null;
    }

    /**
     * Catalog indices whose code/name/cue starts with — or, for multi-word queries, contains — the
     * query; whole list on blank. Catalog order, so no ranking.
     */
    public static List<Integer> search(String query) {
        List<Integer> out = new ArrayList<>();
        // Locale.ROOT keeps lower-casing independent of the device locale, so "I" lower-cases to
        // plain "i" under any locale. A null query is treated like a blank one and returns every
        // index.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < ALL.size(); i++) {
            if (q.isEmpty() || matches(ALL.get(i), q)) out.add(i);
        }
        return out;
    }

    private static boolean matches(Currency c, String q) {
        if (c.code.toLowerCase(Locale.ROOT).startsWith(q)) return true;
        String blob = c.name.toLowerCase(Locale.ROOT);
        String cues = COUNTRIES.get(c.code);
        // Cues are appended only for searching and are never shown in a label.
        if (cues != null) blob = blob + " " + cues;
        // Words split on spaces and hyphens, and each must start with the query. "d'ivoire" stays
        // one word, so "ivoire" alone does not match it.
        for (String word : blob.split("[\\s-]+")) {
            if (word.startsWith(q)) return true;
        }
        // Multi-word query ("south afr") matched as a contiguous substring of the searchable blob.
        return q.contains(" ") && blob.contains(q);
    }

    /** Position of a code in {@link #ALL}, or -1 when unknown. */
    public static int indexOf(String code) {
        Currency c = byCode(code);
        // Currency does not override equals, so this finds the same instance byCode returned from
        // ALL.
        return c == null ? -1 : ALL.indexOf(c);
    }

    /** ISO code of the first currency whose symbol matches {@code symbol}; USD for null/unknown. */
    public static String codeForSymbol(String symbol) {
        if (symbol != null) {
            for (Currency c : ALL) {
                // Several currencies share a symbol, so catalog order decides the result: "$"
                // gives USD, "¥" gives JPY, "kr" gives DKK and "Rs" gives LKR. Reordering ALL
                // changes these results.
                if (c.symbol.equals(symbol.trim())) return c.code;
            }
        }
        // A blank symbol also falls through to USD.
        return "USD";
    }

    /**
     * Convert a foreign-currency amount to the home currency: {@code homeAmount = foreignAmount ÷ rate},
     * {@code rate} being foreign units per home unit. A single division using {@link BigDecimal} and one
     * {@link RoundingMode#HALF_UP} step to the home code's decimal places (2 when unknown). The amount is
     * signed: a negative input yields a negative result.
     *
     * @throws IllegalArgumentException if rate is not positive
     */
    public static double toHome(double foreignAmount, double rate, String homeCode) {
        if (rate <= 0) throw new IllegalArgumentException("rate must be positive");
        Currency home = byCode(homeCode);
        int decimals = home == null ? 2 : home.decimals;
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 stays 0.1
        // rather than its binary expansion. Giving a scale lets the division end on
        // non-terminating quotients. Example: 1000 ÷ 35.5 to 2 places is 28.17.
        return BigDecimal.valueOf(foreignAmount)
                .divide(BigDecimal.valueOf(rate), decimals, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Parse a rate as the user typed it. Strips commas; rejects blanks, junk,
     * non-positive and non-finite values. Returns null rather than throwing.
     */
    public static Double parseRate(String s) {
        if (s == null) return null;
        // Commas are dropped as grouping only, so "1,234.5" parses as 1234.5 and "1,5" parses as
        // 15.
        String t = s.trim().replace(",", "");
        if (t.isEmpty()) return null;
        try {
            double value = Double.parseDouble(t);
            // parseDouble also accepts "NaN" and "Infinity", so those are rejected here, along
            // with zero and negatives.
            if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0) return null;
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Compare two positive rates with a relative epsilon; false if either is not positive. */
    public static boolean sameRate(double a, double b) {
        // Non-positive rates never compare equal, even to themselves.
        if (a <= 0 || b <= 0) return false;
        // The tolerance scales with the larger rate. Example: 35.5 and 35.50003 differ by 0.00003,
        // which is under 35.50003 × 1e-6 ≈ 0.0000355, so they count as the same.
        return Math.abs(a - b) <= Math.max(a, b) * 1e-6;
    }

    /**
     * Exact BigDecimal sum of the foreign amounts. Null when the collection is null or empty, or when any
     * amount is null.
     */
    public static Double foreignTotal(Collection<Double> foreignAmounts) {
        if (foreignAmounts == null || foreignAmounts.isEmpty()) return null;
        BigDecimal sum = BigDecimal.ZERO;
        for (Double f : foreignAmounts) {
            if (f == null) return null;
            // Summing in BigDecimal keeps 0.1 + 0.2 at exactly 0.3 before the single conversion
            // back to double.
            sum = sum.add(BigDecimal.valueOf(f));
        }
        return sum.doubleValue();
    }

    /** Same as {@link #format(double, String, boolean)} with the symbol shown. */
    public static String format(double amount, String code) {
        return format(amount, code, false);
    }

    /**
     * Display an amount thousands-grouped with the currency's minor-unit precision (2 when unknown),
     * followed by the symbol, or the ISO code when {@code useCode} is set (e.g. {@code "1,234.56 THB"}).
     * Unknown codes are shown as given.
     */
    public static String format(double amount, String code, boolean useCode) {
        Currency c = byCode(code);
        int decimals = c == null ? 2 : c.decimals;
        // An unknown code is echoed untrimmed, and a null code prints as "null".
        String symbolOrCode = c == null ? String.valueOf(code) : (useCode ? c.code : c.symbol);
        return number(amount, decimals, decimals) + " " + symbolOrCode;
    }

    /**
     * True when the symbol alone would be ambiguous for these two codes — i.e. they're different
     * currencies that share a symbol (e.g. USD and CAD). False when either is unknown, or both are the
     * same currency.
     */
    public static boolean useCodes(String homeCode, String foreignCode) {
        Currency a = byCode(homeCode);
        Currency b = byCode(foreignCode);
        // Comparing codes rather than raw strings makes "usd" and " USD " count as the same
        // currency.
        return a != null && b != null && !a.code.equals(b.code) && a.symbol.equals(b.symbol);
    }

    /** A rate in quote form: {@code qty} of {@code base} = {@code value} of the other currency. */
    public static final class Quote {
        public final String base;
        public final String other;
        /** Power-of-ten qty of base, chosen so the value is at least 20 (up to a cap). */
        public final long qty;
        public final double value;

        /**
         * Package-private, so quotes are built by quote().
         */
        Quote(String base, String other, long qty, double value) {
            this.base = base;
            this.other = other;
            this.qty = qty;
            this.value = value;
        }

        public boolean homeIsBase(String homeCode) {
            // The comparison ignores case because the stored codes are kept as the caller passed
            // them.
            return base.equalsIgnoreCase(homeCode);
        }
    }

    /**
     * Express a rate as a power-of-ten quote. When {@code rate >= 1} the home currency is the base,
     * otherwise the rate is inverted and the foreign currency is the base. The qty is multiplied by 10
     * until the value reaches 20 or the qty reaches 1,000,000,000.
     *
     * @throws IllegalArgumentException if rate is not positive
     */
    public static Quote quote(String homeCode, double rate, String foreignCode) {
        if (rate <= 0) throw new IllegalArgumentException("rate must be positive");
        boolean homeIsBase = rate >= 1;
        // Inverting keeps the base side at 1 or more. Example: rate 0.027 becomes about 37.04, and
        // the foreign code becomes the base.
        if (!homeIsBase) rate = 1 / rate;
        // After the inversion above the rate is always at least 1, so this loop stops at qty 1, 10
        // or 100 and the 1,000,000,000 cap is never the limit for a finite rate. Example: 1.35
        // gives 1.35, then 13.5, then qty 100 with value 135.
        long qty = 1;
        while (qty * rate < 20 && qty < 1_000_000_000L) qty *= 10;
        return homeIsBase ? new Quote(homeCode, foreignCode, qty, qty * rate) : new Quote(foreignCode, homeCode, qty, qty * rate);
    }

    /**
     * Derive the rate from one quote figure, taking into account which side of the quote is the home
     * currency.
     *
     * @throws IllegalArgumentException if value is not positive
     */
    public static double rateFromQuote(String homeCode, Quote shape, double value) {
        if (value <= 0) throw new IllegalArgumentException("value must be positive");
        // This is the inverse of quote. With home as base, qty 100 and value 135 give 1.35. With
        // foreign as base, qty 1 and value 37.04 give about 0.027.
        return shape.homeIsBase(homeCode) ? value / shape.qty : shape.qty / value;
    }

    /**
     * The quote label with codes, thousands-grouped and the value rounded to a whole number, e.g.
     * {@code "1 THB = 38 USD"}-shaped {@code "qty BASE = value OTHER"}.
     */
    public static String rateLabel(String homeCode, double rate, String foreignCode) {
        Quote q = quote(homeCode, rate, foreignCode);
        // Since the value is at least 20 whenever qty is above 1, rounding it to a whole number
        // shifts the shown rate by at most 0.5 in 20, or 2.5%.
        return number(q.qty, 0, 0) + " " + q.base + " = " + number(Math.round(q.value), 0, 0) + " " + q.other;
    }

    /**
     * An amount thousands-grouped and rounded to a whole number, e.g.
     * {@code formatWhole(6_300_000, "VND", true)} = {@code "6,300,000 VND"}. {@code useCode} shows the ISO
     * code instead of the symbol, as in {@link #format}.
     */
    public static String formatWhole(double amount, String code, boolean useCode) {
        Currency c = byCode(code);
        String token = c == null ? String.valueOf(code) : (useCode ? c.code : c.symbol);
        // Always rounds to a whole number, even for currencies with 2 or 3 decimal places.
        return number(amount, 0, 0) + " " + token;
    }

    /** A rate with up to 6 decimal places and no trailing zeroes. */
    public static String rateNumber(double rate) {
        // Example: 35.5 gives "35.5", and 1/3 gives "0.333333".
        return number(rate, 0, 6);
    }

    private static String number(double v, int minDp, int maxDp) {
        // Fixing the US symbols gives ',' grouping and '.' decimals on any device locale. A fresh
        // formatter per call means none is shared between threads.
        DecimalFormat f = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMinimumFractionDigits(minDp);
        f.setMaximumFractionDigits(maxDp);
        // HALF_UP turns 2.5 into "3" at 0 places, where DecimalFormat's default HALF_EVEN would
        // give "2".
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f.format(v);
    }
}
