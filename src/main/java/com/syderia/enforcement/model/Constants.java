package com.syderia.enforcement.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared text helpers: reference codes, yes/no, dates and times, durations and money, plus the
 * printer types the user can choose.
 */
public class Constants {

    /**
     * The printer models a ticket can be printed on. UserApplicationSettings keeps the chosen one
     * through Java serialization, which stores an enum constant by its name, so the names must
     * not change. Unknown is never offered in SelectPrinterTypeActivity.
     */
    public enum PrinterType {
        DataMax,
        MPT,
        MPT2,
        MPTv3,
        Unknown
    }

    private static final int ReferenceCodeGroupLength = 4;
    private static final String ReferenceCodeGroupSeparator = " ";

    /**
     * hh is the 12-hour clock (01 to 12) and a is the AM/PM marker, so 15:05 gives "03:05PM". The
     * AM/PM text and month names follow the device locale.
     */
    private static final String ShortTimeFormat = "hh:mma";
    private static final String LongTimeFormat = "dd MMM yyyy hh:mma";
    private static final String LongTimeWithSecsFormat = "dd MMM yyyy hh:mm:ssa";
    private static final String MediumTimeFormat = "dd MMM yyyy";
    private static final String NoDayMediumTimeFormat = "MMM yyyy";
    private static final String MediumTimeWithSlashFormat = "dd/MM/yyyy";
    private static final String ShortDateFormat = "dd/MM/yy";
    private static final String LongDateFormat = "dd MMMM yyyy";
    private static final String DayOfWeekFormat = "EEEE";

    // region Reference codes

    /**
     * Splits a reference code into groups of four characters for reading, e.g. "SA1700000000"
     * gives "SA17 0000 0000". Text that is not a plain run of letters and digits (a dev code such
     * as "DETAILED-LOC-TICKET", a bay name with spaces) or that is no longer than two groups (a
     * plate or a ticket block number) is returned as it is. Null gives an empty string.
     */
    public static String formatReferenceCode(String referenceCode) {
        if (referenceCode == null) {
            return "";
        }

        // The length test comes first. "ABCD1234" (8 characters) comes back as it is; "ABCDEFGHIJ"
        // (10) goes on to be grouped.
        if (referenceCode.length() <= ReferenceCodeGroupLength * 2 || !referenceCode.matches("[A-Za-z0-9]+")) {
            return referenceCode;
        }

        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < referenceCode.length(); i += ReferenceCodeGroupLength) {
            if (i > 0) {
                formatted.append(ReferenceCodeGroupSeparator);
            }
            // Math.min trims the last group, so "ABCDEFGHIJ" gives "ABCD EFGH IJ" with a short
            // final group.
            formatted.append(referenceCode, i, Math.min(i + ReferenceCodeGroupLength, referenceCode.length()));
        }

        return formatted.toString();
    }

    /**
     * The printed form of a reference code: grouped as in formatReferenceCode and in upper case,
     * since the printers' Code 128 barcode (code set A) carries no lower-case letters.
     */
    public static String formatReferenceCodeForTicket(String referenceCode) {
        // Upper-casing happens after grouping; the single spaces between groups are not affected.
        return formatReferenceCode(referenceCode).toUpperCase();
    }

    /**
     * Undoes formatReferenceCode: removes every whitespace character, so a code typed, scanned or
     * shown in groups is sent to the server and drawn as a barcode in its stored form. Null gives
     * an empty string.
     */
    public static String unformatReferenceCode(String referenceCode) {
        if (referenceCode == null) {
            return "";
        }

        // \s also matches tabs and line breaks, so a code pasted across lines is joined up. A code
        // with no whitespace is returned unchanged.
        return referenceCode.replaceAll("\\s+", "");
    }

    // endregion

    // region Text values

    public static String getLongYesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * A null or empty value gives the default.
     */
    public static String getStringValueOrDefault(String value, String defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Formats the value with the given String.format pattern, e.g. 12.5 and "%1.2f" give "12.50";
     * a null value gives the default.
     */
    public static String getFormattedNullableDoubleOrDefault(Double value, String format, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        // The format uses the device's default locale, so the decimal mark follows it. A pattern
        // that does not fit a Double throws, and nothing here catches it.
        return String.format(format, value);
    }

    /**
     * A money amount with the dollar sign and two decimals, as the printed tickets show it, e.g.
     * 12.5 gives "$12.50".
     */
    public static String getCurrencyStringValueOfDefault(double value) {
        // A negative amount keeps its sign after the dollar sign, e.g. -3 gives "$-3.00".
        return String.format("$%.2f", value);
    }

    // endregion

    // region Dates and times

    /**
     * Time of day, e.g. "03:05PM".
     */
    public static String getShortTimeFormatOrDefault(Date date, String defaultValue) {
        return getDateFormatOrDefault(date, ShortTimeFormat, defaultValue);
    }

    /**
     * Date and time of day, e.g. "05 Mar 2024 03:05PM".
     */
    public static String getLongTimeFormatOrDefault(Date date, String defaultValue) {
        return getDateFormatOrDefault(date, LongTimeFormat, defaultValue);
    }

    /**
     * Date and time of day with seconds, e.g. "05 Mar 2024 03:05:09PM".
     */
    public static String getLongTimeWithSecsFormatOrDefault(Date date, String defaultValue) {
        return getDateFormatOrDefault(date, LongTimeWithSecsFormat, defaultValue);
    }

    /**
     * Date alone, e.g. "05 Mar 2024" (due dates, expiries, dates of birth).
     */
    public static String getMediumTimeFormatOrDefault(Date date, String defaultValue) {
        return getDateFormatOrDefault(date, MediumTimeFormat, defaultValue);
    }

    /**
     * Month and year alone, e.g. "Mar 2024" (WOF expiry).
     */
    public static String getNoDayMediumTimeFormatOrDefault(Date date, String defaultValue) {
        return getDateFormatOrDefault(date, NoDayMediumTimeFormat, defaultValue);
    }

    /**
     * Date alone with slashes, e.g. "05/03/2024".
     */
    public static String getMediumTimeFormatWithSlashOrDefault(Date date, String defaultValue) {
        return getDateFormatOrDefault(date, MediumTimeWithSlashFormat, defaultValue);
    }

    /**
     * Date alone in short form, e.g. "05/03/24".
     */
    public static String getShortDateFormatOrDefault(Date date, String defaultValue) {
        return getDateFormatOrDefault(date, ShortDateFormat, defaultValue);
    }

    /**
     * Date alone with the month's full name, e.g. "05 March 2024".
     */
    public static String getLongDateFormatOrDefault(Date date, String defaultValue) {
        return getDateFormatOrDefault(date, LongDateFormat, defaultValue);
    }

    /**
     * The day's full name, e.g. "Tuesday".
     */
    public static String getDayOfWeekOrDefault(Date date, String defaultValue) {
        return getDateFormatOrDefault(date, DayOfWeekFormat, defaultValue);
    }

    /**
     * A missing date, or one that cannot be formatted, gives the default. A new formatter is built
     * per call because SimpleDateFormat is not thread-safe.
     */
    private static String getDateFormatOrDefault(Date date, String format, String defaultValue) {
        if (date == null) {
            return defaultValue;
        }

        try {
            // The formatter uses the device's default time zone and locale, so the text shows
            // local time.
            return new SimpleDateFormat(format).format(date);
        } catch (Exception e) {
            // This also covers a pattern the SimpleDateFormat constructor refuses.
            return defaultValue;
        }
    }

    // endregion

    // region Durations

    /**
     * Whole minutes as hours and minutes, e.g. 90 gives "1h 30m" and 15 gives "15m".
     */
    public static String getShortTimeFormatFromMinutes(int minutes) {
        // Negative minutes go to the plain form below, e.g. -5 gives "-5m".
        if (minutes >= 60) {
            // Minutes are always shown once there are hours, e.g. 60 gives "1h 0m".
            return String.format("%dh %dm", minutes / 60, minutes % 60);
        }

        return String.format("%dm", minutes);
    }

    /**
     * A span of seconds as hours, minutes and seconds, e.g. 900 gives "15m 0s" and 3725 gives
     * "1h 2m 5s"; hours are left out below one hour.
     */
    public static String getShortTimeFormatFromTimeInterval(long seconds) {
        if (seconds >= 3600) {
            return String.format("%dh %dm %ds", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }

        // Minutes are always shown, e.g. 59 gives "0m 59s".
        return String.format("%dm %ds", seconds / 60, seconds % 60);
    }

    /**
     * A span of seconds that may be negative (a time already past), e.g. 3725 gives "1h 2m 5s
     * left" and -90 gives "1m 30s ago". Without includeSeconds the seconds are dropped ("1h 2m
     * left"); without includeSuffix the "left"/"ago" word is dropped and a past span starts with
     * "-".
     */
    public static String getShortTimeFormatFromSeconds(int seconds, boolean includeSeconds, boolean includeSuffix) {
        // The value is widened to long before abs, because Math.abs(Integer.MIN_VALUE) on an int
        // stays negative.
        long span = Math.abs((long) seconds);
        // Without seconds, the span is cut to whole minutes: 119 gives "1m" and anything under 60
        // gives "0m".
        String text = includeSeconds ? getShortTimeFormatFromTimeInterval(span) : getShortTimeFormatFromMinutes((int) (span / 60));

        if (includeSuffix) {
            return text + (seconds < 0 ? " ago" : " left");
        }

        // Zero counts as not past. It gets no "-", and with the suffix it reads "0m 0s left".
        return seconds < 0 ? "-" + text : text;
    }

    /**
     * A media length as a clock reading, e.g. 65,000 ms gives "1:05" and 3,725,000 ms gives
     * "1:02:05".
     */
    public static String getTimeFormatFromMilliseconds(long milliseconds) {
        // Integer division drops the part second, so 65,999 ms still gives "1:05".
        long seconds = milliseconds / 1000;

        if (seconds >= 3600) {
            // Minutes and seconds are padded to two digits; hours are not padded.
            return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }

        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Whole seconds since 1 January 1970 (UTC), the unique part of a generated reference code.
     */
    public static long getCurrentTimeInSeconds() {
        // Two codes made within the same second get the same value here.
        return System.currentTimeMillis() / 1000;
    }

    // endregion
}
