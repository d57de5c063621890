package com.android.midrive.util;

/**
 * Formats byte counts in binary (1024-based) units.
 */
public class UnitUtil {
    private final static long UNIT_GB = 1024L * 1024 * 1024;
    private final static long UNIT_MB = 1024L * 1024;
    private final static long UNIT_KB = 1024L;
    private final static long UNIT_TB = 1024L * 1024 * 1024 * 1024;
    private final static long UNIT = 1024L;

    /**
     * The number of decimals depends on the scaled value. For example, 1536 is at least 1024, so
     * it becomes 1.5 KB and prints as "1.5 KB". 10240 prints as "10 KB", 500 stays "500 B" and 0
     * gives "0 B". String.format uses the default locale, so the decimal separator can differ.
     */
    public static String convertStorage(long size) {
        String result = null;
        float value = size;
        String suffix = "B";
        // UNIT * UNIT_GB equals one TB; each threshold is one full unit of the suffix chosen.
        if (size >= UNIT * UNIT_GB) {
            value = value / UNIT_TB;
            suffix = "TB";
        } else if (size >= UNIT * UNIT_MB) {
            value = value / UNIT_GB;
            suffix = "GB";
        } else if (size >= UNIT * UNIT_KB) {
            value = value / UNIT_MB;
            suffix = "MB";
        } else if (size >= UNIT) {
            value = value / UNIT_KB;
            suffix = "KB";
        }

        if (value >= 10) {
            result = String.format("%.0f %s", value, suffix);
        } else if (size >= 1) {
            result = String.format("%.1f %s", value, suffix);
        } else if (size > 0) {
            result = String.format("%.2f %s", value, suffix);
        } else {
            result = String.format("%.0f %s", value, suffix);
        }
        return result;
    }


}
