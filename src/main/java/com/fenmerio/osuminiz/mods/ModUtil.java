/*
 * Converts a bitmask of mod flags into a comma-separated list of two-letter mod names, and maps
 * grade letters to normalized grades and to color strings. The two mod methods share the same bit
 * table and decoding loop, differing only in whether each found name is followed by a color. The
 * grade methods stand apart, though every value normalizeGrade maps SH, X or XH to is a key
 * gradeColor recognizes.
 */
package com.fenmerio.osuminiz.mods;

public class ModUtil {
    public static String modsToString(int mods) {
        String s = "";

        if (mods != 0) {
            // The arrays are parallel: bit[i] is the flag position for modNames[i] and results[i].
            // Bits not listed, such as 2 or 7, are ignored, so a mask holding only such bits
            // yields an empty string.
            int[] bit = {0, 1, 3, 4, 5, 6, 8, 9, 10, 12, 14};
            String[] modNames = {"NF", "EZ", "HD", "HR", "SD", "DT", "HT", "NC", "FL", "SO", "PF"};
            boolean[] results = {false, false, false, false, false, false, false, false, false, false, false};

            // Scanning downward and clearing each matched bit does not change which flags are
            // found; output order comes from array order instead. For example mods = 72 (64 + 8)
            // sets bits 6 and 3, giving "HD, DT".
            for (int i = bit.length - 1; i >= 0; i--) {
                // Math.pow is exact for these small exponents, so the cast gives the exact power
                // of two.
                int p = (int) Math.pow(2, bit[i]);
                if ((mods & p) != 0) {
                    mods -= p;
                    results[i] = true;
                }
            }

            // NC implies DT and PF implies SD; only the stronger mod is shown
            if (results[7]) {
                results[5] = false;
            }
            if (results[10]) {
                results[4] = false;
            }

            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < results.length; i++) {
                if (results[i]) {
                    stringBuilder.append(modNames[i]);
                    stringBuilder.append(", ");
                }
            }
            // Trimming drops the trailing ", " separator; the guard keeps substring from failing
            // when no listed mod was found.
            if (stringBuilder.length() > 0) {
                s = stringBuilder.substring(0, stringBuilder.length() - 2);
            }
        }
        return s;
    }

    public static String normalizeGrade(String grade) {
        // A null grade throws NullPointerException here; any grade other than SH, X and XH is
        // returned unchanged.
        if (grade.equals("SH")) {
            grade = "S";
        }
        if (grade.equals("X")) {
            grade = "SS";
        }
        if (grade.equals("XH")) {
            grade = "SS";
        }

        return grade;
    }

    // Entries are formatted as "NAME_#color", separated by ", "
    public static String modsToColoredString(int mods) {
        // Returned when mods is zero or no listed bit is set, so callers get a name-less default
        // entry rather than an empty string.
        String s = "_#000000";

        if (mods != 0) {
            int[] bit = {0, 1, 3, 4, 5, 6, 8, 9, 10, 12, 14};
            String[] modNames = {"NF", "EZ", "HD", "HR", "SD", "DT", "HT", "NC", "FL", "SO", "PF"};
            boolean[] results = {false, false, false, false, false, false, false, false, false, false, false};

            for (int i = bit.length - 1; i >= 0; i--) {
                int p = (int) Math.pow(2, bit[i]);
                if ((mods & p) != 0) {
                    mods -= p;
                    results[i] = true;
                }
            }

            // NC implies DT and PF implies SD; only the stronger mod is shown
            if (results[7]) {
                results[5] = false;
            }
            if (results[10]) {
                results[4] = false;
            }

            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < results.length; i++) {
                if (results[i]) {
                    stringBuilder.append(modNames[i]);
                    stringBuilder.append("_");
                    // SD, SO and PF have no case of their own and take the default color.
                    switch (modNames[i]) {
                        case "NF":
                            stringBuilder.append("#313d85");
                            break;
                        case "EZ":
                            stringBuilder.append("#aaea2d");
                            break;
                        case "HD":
                            stringBuilder.append("#f1d910");
                            break;
                        case "HR":
                            stringBuilder.append("#f46553");
                            break;
                        case "DT":
                            stringBuilder.append("#c17ff7");
                            break;
                        case "HT":
                            stringBuilder.append("#342f39");
                            break;
                        case "NC":
                            stringBuilder.append("#f35ff5");
                            break;
                        case "FL":
                            stringBuilder.append("#4a4747");
                            break;
                        default:
                            stringBuilder.append("#000000");
                    }
                    stringBuilder.append(", ");
                }
            }
            if (stringBuilder.length() > 0) {
                s = stringBuilder.substring(0, stringBuilder.length() - 2);
            }
        }
        return s;
    }

    public static String gradeColor(String s) {
        // Unnormalized grades such as X or SH fall to the default color, and a null grade throws
        // NullPointerException.
        switch (s) {
            case "SS":
                return "#ffbf0c";
            case "S":
                return "#ff8734";
            case "A":
                return "#5ac80a";
            case "B":
                return "#065ee1";
            case "C":
                return "#b217da";
            case "D":
                return "#d40011";
            default:
                return "#000000";
        }
    }
}
