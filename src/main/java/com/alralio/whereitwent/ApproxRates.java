package com.alralio.whereitwent;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A small table of <b>approximate</b> USD-pegged exchange rates, used to
 * suggest a rate for a currency pair ({@code suggest(home, trip)}).
 *
 * <ul>
 *   <li><b>Shape:</b> each entry is "USD is worth N {@code XYZ}";
 *       cross rates derive by ratio, so the set stays internally consistent.
 *   <li><b>Privacy:</b> pure local arithmetic; no network, no identifier, no server.
 * </ul>
 */
public final class ApproxRates {

    /** Human-readable month the rates were taken. */
    public static final String AS_OF_LABEL = "Oct 2026";

    /** ISO date the rates were taken; machine-readable companion of {@link #AS_OF_LABEL}. */
    public static final String AS_OF = "2026-10-14";

    // USD-pegged approximation (USD = 1.0).
    private static final Map<String, Double> PER_USD;

    static {
        // Keys must be upper-case ISO codes, since every lookup upper-cases its input first.
        Map<String, Double> m = new HashMap<>();
        // USD is the anchor; every other entry means units of that currency per one USD.
        m.put("USD", 1.0);
        m.put("EUR", 0.891987);
        m.put("GBP", 0.753304);
        m.put("THB", 33.566);
        m.put("JPY", 158.189);
        m.put("CNY", 6.69182);
        m.put("INR", 94.9475);
        m.put("AUD", 1.42868);
        m.put("CAD", 1.41979);
        m.put("SGD", 1.28042);
        m.put("HKD", 7.84816);
        m.put("MYR", 4.08204);
        m.put("VND", 25900.5);
        m.put("AED", 3.6725);
        m.put("ALL", 81.5795);
        m.put("AMD", 361.73);
        m.put("ARS", 1513.23);
        m.put("AZN", 1.7);
        m.put("BAM", 1.74458);
        m.put("BDT", 123.225);
        m.put("BGN", 1.74458);
        m.put("BHD", 0.376);
        m.put("BND", 1.28042);
        m.put("BOB", 11.715);
        m.put("BRL", 5.02743);
        m.put("BWP", 13.4811);
        m.put("CHF", 0.831824);
        m.put("CLP", 981.904);
        m.put("COP", 3185.2);
        m.put("CRC", 455.741);
        m.put("CZK", 21.7344);
        m.put("DKK", 6.66744);
        m.put("DOP", 61.2685);
        m.put("DZD", 134.472);
        m.put("EGP", 52.8191);
        m.put("ETB", 161.401);
        m.put("FJD", 2.24467);
        m.put("GEL", 2.59896);
        m.put("GHS", 11.691);
        m.put("GTQ", 7.64196);
        m.put("HNL", 26.8495);
        m.put("HUF", 324.522);
        m.put("IDR", 17894.7);
        m.put("ILS", 3.06769);
        m.put("ISK", 121.491);
        m.put("JMD", 158.348);
        m.put("JOD", 0.709);
        m.put("KES", 129.682);
        m.put("KHR", 4067.63);
        m.put("KRW", 1337.68);
        m.put("KWD", 0.311745);
        m.put("KZT", 448.909);
        m.put("LAK", 22323.8);
        m.put("LKR", 330.635);
        m.put("MAD", 9.8069);
        m.put("MMK", 2100.22);
        m.put("MNT", 3598.01);
        m.put("MOP", 8.0836);
        m.put("MUR", 47.6985);
        m.put("MVR", 15.46);
        m.put("MXN", 18.3706);
        m.put("NGN", 1324.27);
        m.put("NIO", 36.7923);
        m.put("NOK", 9.49743);
        m.put("NPR", 151.987);
        m.put("NZD", 1.77777);
        m.put("OMR", 0.385031);
        m.put("PEN", 3.44158);
        m.put("PHP", 62.8029);
        m.put("PKR", 276.843);
        m.put("PLN", 3.89775);
        m.put("PYG", 5715.14);
        m.put("QAR", 3.64);
        m.put("RON", 4.76066);
        m.put("RSD", 105.039);
        m.put("RUB", 83.8652);
        m.put("SAR", 3.75);
        m.put("SEK", 9.94672);
        m.put("TND", 2.99997);
        m.put("TRY", 49.3859);
        m.put("TTD", 6.80055);
        m.put("TWD", 32.1808);
        m.put("TZS", 2622.8);
        m.put("UAH", 45.0934);
        m.put("UGX", 4149.18);
        m.put("UYU", 40.2296);
        m.put("UZS", 11907.8);
        m.put("XAF", 585.105);
        m.put("XOF", 585.105);
        m.put("XPF", 106.442);
        m.put("ZAR", 16.462);
        m.put("ZMW", 19.9182);
        // Wrapped as unmodifiable, so the table cannot change after class initialisation.
        PER_USD = Collections.unmodifiableMap(m);
    }

    private ApproxRates() {}

    /**
     * <p>Suggest the {@code tripPerHome} rate for the pair: how many trip-currency
     * units one unit of the home currency buys. Derived by ratio of the USD-pegged
     * table: {@code tripPerHome = tripPerUsd / homePerUsd}, rounded to 4
     * significant digits.
     *
     * <p>Returns null when either code is null or unknown, a rate is not positive,
     * or the pair is identical.
     */
    public static Double suggest(String homeCode, String tripCode) {
        if (homeCode == null || tripCode == null) return null;
        Double homePerUsd = PER_USD.get(homeCode.toUpperCase());
        Double tripPerUsd = PER_USD.get(tripCode.toUpperCase());
        // Rejecting zero and negative entries keeps the ratio below finite and positive.
        if (homePerUsd == null || tripPerUsd == null
                || homePerUsd <= 0 || tripPerUsd <= 0) return null;
        // The same code on both sides gives null, not 1.0, so callers can tell there is nothing to
        // suggest.
        if (homeCode.equalsIgnoreCase(tripCode)) return null;
        // EUR home, THB trip: 33.566 / 0.891987 ≈ 37.6306, rounded to 37.63. JPY home, USD trip: 1
        // / 158.189 ≈ 0.0063216, rounded to 0.006322, since the rounding is to significant digits,
        // not decimal places.
        BigDecimal r = new BigDecimal(tripPerUsd / homePerUsd)
                .round(new MathContext(4));
        return r.doubleValue();
    }

    /** True when this code has an approximate entry. */
    public static boolean has(String code) {
        // A true result for both codes still gives null from suggest when the two codes match.
        return code != null && PER_USD.containsKey(code.toUpperCase());
    }
}
