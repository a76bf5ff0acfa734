package com.quaratec.bioguide.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quaratec.bioguide.R;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UnknownFormatConversionException;

/**
 * Measurement system selection, unit conversion for lengths and weights, and formatting of file
 * sizes, durations and numbers.
 */
public class Quantity {
    public final static String TAG = "Quantity";

    /**
     * Preferences store these values as strings through intToStr/strToInt. convertQuantity treats
     * values ≤ 0 as "use the default".
     */
    public final static int SYSTEM_METRIC = 1;
    public final static int SYSTEM_US = 2;
    public final static int SYSTEM_IMPERIAL = 3;

    public static final String UNIT_LENGTH = "m";
    public static final String UNIT_WEIGHT = "kg";

    public static int getSystemFromLocale() {
        // * Uses United States customary units for the US.
        // * Uses Imperial system for Liberia (LR) and Myanmar (MM).
        // * Uses metric system otherwise.
        String country = Locale.getDefault().getCountry();
        switch (country) {
            case "US":

                return SYSTEM_US;

            case "LR":  // Liberia
            case "MM":  // Myanmar

                return SYSTEM_IMPERIAL;

            default:
                return SYSTEM_METRIC;
        }
    }

    public static int strToInt(String system) {
        // Null maps to metric, and an unknown string throws.
        if (system == null) system = "metric";
        switch (system) {
            case "metric":  return SYSTEM_METRIC;
            case "us":      return SYSTEM_US;
            case "imperial":return SYSTEM_IMPERIAL;
        }
        throw new NoSuchElementException("Unknown measurement system: " + system);
    }

    public static String intToStr(int system) {
        switch (system) {
            case SYSTEM_METRIC:  return "metric";
            case SYSTEM_US:      return "us";
            case SYSTEM_IMPERIAL:return "imperial";
        }
        throw new NoSuchElementException("Unknown measurement system: " + system);
    }

    public static int getDefaultSystem(Context context) {
        // Get user's system of measurement
        String system = PreferenceManager.getDefaultSharedPreferences(context).
                getString("pref_ui_system_of_measurement", null);
        // With no stored preference, the system follows the locale's country.
        if (system == null) {
            return getSystemFromLocale();
        }
        return strToInt(system);
    }

    /***
     * Find the appropriate unit and express the quantity in that unit.
     *  units = {factor1, unit1, change_unit_below1, factor2, unit2, ..., factorN, unitN}
     *  * factor: Double or Integer - size of the unit.
     *  * unit: String.
     *  * change_unit_below: Double or null (= 0.95). The unit is used if number is at least
     *    change_unit_below times factor; otherwise the next unit is tried.
     *  The last unit has no change_unit_below and is used if no previous unit was.
     * Returns [quantity, unit]. Or null if no units are given.
     */
    private static String[] convertOne(double number, Object... units) {
        // Units are read in triples (factor, unit, threshold), and the last unit has only two
        // entries. Example in metric length: 0.005 m is below 0.95 m and below 2 × 0.01 = 0.02 m,
        // but at least 0.1 × 0.001 m, so the result is "5 mm".
        for (int i=0; i<units.length; i+=3) {
            double factor;
            if (units[i] instanceof Double||units[i] instanceof Float)
                factor = (Double) units[i];
            else if (units[i] instanceof Integer)
                factor = (Integer) units[i];
            else
                throw new UnknownFormatConversionException("Number must be double, float or int - not " + units[i].getClass());
            String unit = (String) units[i + 1];

            // Last unit: always used
            if (i + 3 >= units.length) {
                return new String[] {formatFloat(number / factor,3), unit};
            }

            // The threshold must be a Double or null. Literals like 2.0d autobox to Double.
            Double change_below = (Double) units[i + 2];
            if (change_below == null)
                change_below = 0.95;

            if (number>=change_below*factor) {
                return new String[] {formatFloat(number / factor,3), unit};
            }
        }
        return null;
    }

    /***
     * Format a pair of float numbers. Optionally, number2 is shown if it exists,
     * is different from 0 and >0.1% larger.
     * If the two numbers are in different units, show each number with its unit.
     */
    private static String convert(Double number1, Double number2, Object... units) {
        // number2 is shown only if it is more than 0.1% above number1. For example, 1.0 and 1.0005
        // give "1 m", while 1.0 and 1.5 give "1–1.5 m".
        String result = null;
        String[] conv = convertOne(number1, units);
        if (conv != null) {
            if (conv.length != 2) {
                Log.e(TAG, "convertOne function A returned array of length " + conv.length);
            }
            else if (number2 == null || number2 == 0.0d || number2 < number1 * 1.001d) {
                // Show only number 1
                result = conv[0] + " " + conv[1];
            }
            else {
                // Show both numbers
                String[] conv2 = convertOne(number2, units);
                if (conv2 != null) {
                    if (conv2.length != 2) {
                        Log.e(TAG, "convertOne function B returned array of length " + conv.length);
                    }
                    else if (conv[1].equals(conv2[1])) {
                        // Show format "1-2 units"
                        result = conv[0] + "\u2013" + conv2[0] + " " + conv2[1];
                    }
                    else {
                        // Show format "1 unit - 2 units" (prevents statements such as "1 gram to 2 kilograms")
                        result = conv[0] + " " + conv[1] + " - " + conv2[0] + " " + conv2[1];
                    }
                }
            }
        }
        return result;
    }

    /**
     * A system not listed here returns null.
     */
    private static String convertLength(Double m1, Double m2, int system) {
        String res = null;
        switch (system) {
            case SYSTEM_METRIC:
                // m from 0.95m, then cm from 2cm, mm from 0.1mm, else um.
                res = convert(m1, m2,
                        1.0d, UNIT_LENGTH, null,
                        1e-2d, "cm", 2.0d,
                        1e-3d, "mm", 0.1d,
                        1e-6d, "\u00b5m");
                break;

            case SYSTEM_US:
            case SYSTEM_IMPERIAL:
                // ft from 0.95ft, else in.
                res = convert(m1, m2,
                        0.3048d, "ft", null,
                        0.0254d, "in");
                break;
        }
        return res;
    }

    private static String convertWeight(Double kg1, Double kg2, int system) {
        String res = null;
        switch (system) {
            case SYSTEM_METRIC:
                // t from 10t, then kg from 0.95kg, else g.
                res = convert(kg1, kg2,
                        1e3d, "t", 10.0d, 1.0d, UNIT_WEIGHT, null,
                        1e-3d, "g");
                break;

            case SYSTEM_US:
                // short tons from 30 short tons, then lb from 0.95lb, else oz.
                res = convert(kg1, kg2,
                        907.18474d, "short tons", 30.0d,
                        0.45359237d, "lb", null,
                        0.028349523125d, "oz");
                break;

            case SYSTEM_IMPERIAL:
                // long tons from 30 long tons, then lb from 0.95lb, else oz.
                res = convert(kg1, kg2,
                        1016.0469088d, "long tons", 30.0d,
                        0.45359237d, "lb", null,
                        0.028349523125d, "oz");
                break;
        }
        return res;
    }

    public static String convertQuantity(Context context, Double min, Double max, String unit, int system) {
        // Only "m" and "kg" are supported. An unknown unit returns "", while an unknown system
        // returns null.
        if (system <= 0) {
            // System given is wrong - get default system from preferences.
            system = getDefaultSystem(context);
        }
        switch(unit) {
            case UNIT_LENGTH:
                // Length
                return convertLength(min, max, system);

            case UNIT_WEIGHT:
                // Weight
                return convertWeight(min, max, system);

            default:
                Log.e(TAG, "Unknown unit:" + unit);
                return "";
        }
    }

    public static String formatFileSize(Context context, long size) {
        String str;
        // Each unit is kept below 10 × 1024 of itself, and every step truncates. For example,
        // 15,000,000 B becomes 14648 KB, which is too large, so it becomes 14 MB.
        if (size < (10 * 1024)) {
            str = context.getString(R.string.uni_filesize_b, size);
        } else if ((size /= 1024) < (10 * 1024)) {
            str = context.getString(R.string.uni_filesize_kb, size);
        } else if ((size /= 1024) < (10 * 1024)) {
            str = context.getString(R.string.uni_filesize_mb, size);
        } else {
            size /= 1024;
            str = context.getString(R.string.uni_filesize_gb, size);
        }
        return str;
    }

    public static String millisecondsToHumanTime(int milliseconds) {
        String time, sec_str;
        // Example: 3,725,000 ms gives "1:02:05", and 65,000 ms gives "1:05". Minutes are
        // zero-padded only when hours are shown.
        int sec = milliseconds / 1000 % 60;
        sec_str = String.valueOf(sec);
        if (sec <= 9)
            sec_str = "0" + sec_str;
        int min = milliseconds / 1000 / 60 % 60;
        time = String.valueOf(min) + ":" + sec_str;
        int hrs = milliseconds / 1000 / 60 / 60;
        if (hrs > 0) {
            if (min <= 9)
                time = "0" + time;
            time = String.valueOf(hrs) + ":" + time;
        }
        return time;
    }

    /***
     * Formats a float with given number of significant digits.
     * Trailing zeros in the fraction are dropped.
     */
    public static String formatFloat(double number, int sig_digits) {
        // Expects a positive number, since log10 of 0 or a negative number is not finite. digits
        // is the decimal exponent: 123.4 gives 2, 0.01234 gives −2.
        int digits = (int) Math.floor(Math.log10(number));

        int frac_digits = sig_digits - 1 - digits;
        // Numbers with more integer digits than sig_digits are not rounded to significant digits.
        // For example, 12345 prints as "12345".
        if (frac_digits < 0) {
            frac_digits = 0;
        }
        else if (frac_digits > 0) {
            // Round to requested fraction digits
            double multiplier = Math.pow(10.0,frac_digits);
            int number_rounded = (int) Math.round(number * multiplier);

            // Remove trailing digits that are zero
            while ((number_rounded % 10) == 0 && number_rounded > 0 && frac_digits > 0) {
                number_rounded /= 10;
                frac_digits--;
                sig_digits--;
            }
            number = number_rounded / Math.pow(10.0,frac_digits);
        }
        // sig_digits is only a minimum field width here. String.format uses the default locale, so
        // the decimal separator may be a comma.
        String format = "%" + String.valueOf(sig_digits) + "." + String.valueOf(frac_digits) + "f";
        return String.format(format, number);
    }
}
