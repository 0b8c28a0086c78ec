/*
 * Converts between the stored ISO date and the "dd MMM uuuu" display form. Both directions go
 * through parse, which returns null instead of throwing, so callers see null for text that is not
 * a real date.
 */
package com.alralio.whereitwent;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Locale;

/** Dates are stored as ISO {@code yyyy-MM-dd} and shown as e.g. "05 Mar 2026". */
public final class DateUtils {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * STRICT rejects impossible days such as 30 Feb, and it needs uuuu rather than yyyy, since
     * yyyy under STRICT would also require an era.
     */
    private static final DateTimeFormatter UI = DateTimeFormatter.ofPattern("dd MMM uuuu",
            Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT);

    private DateUtils() {}

    /** The ISO form of a date written as ISO or in the display form; null when it is neither. */
    public static String toIso(String date) {
        LocalDate d = parse(date, ISO);
        // ISO is tried first, so "2026-03-05" and "05 Mar 2026" both come out as "2026-03-05".
        if (d == null) d = parse(date, UI);
        return d == null ? null : d.format(ISO);
    }

    /** The display form of an ISO date, or null. */
    public static String isoToUi(String iso) {
        LocalDate d = parse(iso, ISO);
        return d == null ? null : d.format(UI);
    }

    private static LocalDate parse(String s, DateTimeFormatter f) {
        if (s == null) return null;
        try {
            // Surrounding spaces are trimmed. ISO_LOCAL_DATE is strict too, so "2026-02-30" gives
            // null.
            return LocalDate.parse(s.trim(), f);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
