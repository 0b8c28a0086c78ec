package com.alralio.whereitwent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a journey is, and how a journey's accounts add up to one number.
 *
 * <p>A journey name is typed by hand, so capitalisation and stray spaces are
 * ignored when matching. Totals only add accounts in one home currency; the
 * rest are counted but left out.
 */
public final class Journey {

    private Journey() {}

    /** Normalised for display and for matching; blank becomes "no journey". */
    public static String clean(String s) {
        if (s == null) return null;
        String t = s.trim().replaceAll("\\s+", " ");
        return t.isEmpty() ? null : t;
    }

    /** Case-insensitive, because nobody means two journeys by capitalising one. */
    public static boolean same(String a, String b) {
        String x = clean(a), y = clean(b);
        // Returns false whenever the first name is blank, so two accounts without a journey never
        // count as the same journey.
        return x != null && x.equalsIgnoreCase(y);
    }

    /** Travel accounts that share a journey. */
    public static List<AccountEntity> members(List<AccountEntity> all, String name) {
        List<AccountEntity> out = new ArrayList<>();
        if (clean(name) == null) return out;
        for (AccountEntity a : all)
            if ("travel".equals(a.type) && same(a.journey, name)) out.add(a);
        return out;
    }

    /** Distinct journey names for the picker, sorted case-insensitively. */
    public static List<String> names(List<AccountEntity> all) {
        Set<String> seen = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        for (AccountEntity a : all) {
            String j = clean(a.journey);
            // Duplicates are found by lower-casing, and the first spelling seen is the one shown.
            if (j != null && seen.add(j.toLowerCase())) out.add(j);
        }
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * The currency an account is denominated in. Blank means the app's setting.
     */
    public static String homeOf(AccountEntity a, String fallback) {
        // Only null or empty falls back. A whitespace-only value is returned as it is.
        return a.homeCurrency != null && !a.homeCurrency.isEmpty() ? a.homeCurrency : fallback;
    }

    public static final class Total {
        public final double amount;
        public final int included, excluded;
        Total(double amount, int included, int excluded) {
            this.amount = amount; this.included = included; this.excluded = excluded;
        }
    }

    /**
     * Adds in {@code homeCode}, nothing else. Accounts in other currencies are
     * counted but left out, because summing two currencies is not arithmetic.
     */
    public static Total total(List<AccountEntity> members,
                              Map<Long, Double> homeTotals,
                              String homeCode, String fallback) {
        BigDecimal sum = BigDecimal.ZERO;
        int in = 0, out = 0;
        for (AccountEntity a : members) {
            // The currency comparison ignores case.
            if (!homeOf(a, fallback).equalsIgnoreCase(homeCode)) { out++; continue; }
            Double t = homeTotals.get(a.id);
            // BigDecimal.valueOf goes through the decimal string form, so 0.1 plus 0.2 sums to
            // exactly 0.3 before converting back.
            if (t != null) sum = sum.add(BigDecimal.valueOf(t));
            // A matching account with no total still counts as included and adds nothing.
            in++;
        }
        return new Total(sum.doubleValue(), in, out);
    }

}
