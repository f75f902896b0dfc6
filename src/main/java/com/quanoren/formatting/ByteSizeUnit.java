/*
 * Formats byte counts with a binary unit from B to PB, where each unit's factor is 1024 raised to
 * its ordinal. formatWithUnit keeps the caller's unit while the magnitude stays in range, and
 * otherwise converts through bytes to the largest unit that fits. formatValue prints at most one
 * decimal and, when a locale is given, a localized unit label.
 */
package com.quanoren.formatting;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public enum ByteSizeUnit {
    B(0), KB(1) {
    }, MB(2) {
    }, GB(3) {
    }, TB(4) {
    }, PB(5) {
    };

    private final double factor;
    private static final double logBase = Math.log(1024);

    private ByteSizeUnit(int exp) {
        this.factor = Math.pow(1024, exp);
    }

    public static String formatBytes(double valueInBytes, Locale locale) {
        return formatWithUnit(valueInBytes, B, locale);
    }

    /**
     * Formats a given value with the given unit. Converts the unit if
     * the apparent order of magnitude of the value does not seem to
     * match the given unit anymore.
     *
     * @return A string containing the value in the most appropriate unit
     */
    public static String formatWithUnit(double value, ByteSizeUnit unit, Locale locale) {
        double absValue = Math.abs(value);
        String result;
        // Example: 1536 KB is out of range, so it becomes 1572864 bytes; log base 1024 gives 2.06,
        // iUnit 2 picks MB, and convert yields "1.5 MB". Likewise 0.5 MB becomes "512 KB", and
        // anything of 1024 bytes or less falls back to B. The sign is kept because convert
        // receives the original value.
        if (absValue >= 0.9 && absValue < 1024) {
            result = unit.formatValue(value, locale);
        } else { // find best-matching unit
            double valueInBytes = unit.toBytes(absValue);
            int iUnit = 0;
            if (valueInBytes > 1024) {
                iUnit = (int) (Math.log(valueInBytes) / logBase);
            }
            // Capped at the last constant, so sizes of 1024 PB and above stay in PB.
            ByteSizeUnit bestUnit = values()[Math.min(iUnit, values().length - 1)];
            double newValue = unit.convert(value, bestUnit);
            result = bestUnit.formatValue(newValue, locale);
        }
        return result;
    }

    public String formatValue(double value, Locale locale) {
        String result;
        if (locale == null) {
            result = new DecimalFormat("0.#").format(value) + " " + name();
        } else {
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(locale);
            format.applyPattern("0.#");
            result = format.format(value) + " " + localize(name(), locale);
        }
        return result;
    }

    public double convert(double value, ByteSizeUnit targetUnit) {
        return value * factor / targetUnit.factor;
    }

    public long toBytes(double value) {
        return (long) (value * factor);
    }

    /**
     * Falls back to the untranslated unit name when either the bundle or its key is missing.
     */
    public String localize(String message, Locale locale) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("com.quanoren.commons.util.LocalStrings", locale);
            return bundle.getString(message);
        } catch (MissingResourceException e) {
            return message;
        }
    }
}
