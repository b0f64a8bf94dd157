package net.lorletix.battlepass.core.util;

import java.util.Locale;

/**
 * Validation of admin-supplied strings before they become paths, SQL identifiers, or metric keys.
 */
public final class Ids {
    /** Upper bound for metric-key fragments and file-safe ids. */
    public static final int MAX_STAT_KEY = 48;

    private Ids() {
    }

    /** True when the string is safe as a single path segment (no traversal, separators, or drive tricks). */
    public static boolean safeSegment(String s) {
        // Null, empty and whitespace-only names are rejected before any character checks.
        if (s == null || s.isBlank()) {
            return false;
        }
        // Both separator styles and the colon are refused, so "a/b", "a\b" and "C:x" all fail. "."
        // and ".." contain no separator, so they need their own test.
        return s.indexOf('/') < 0 && s.indexOf('\\') < 0 && s.indexOf(':') < 0 && s.indexOf('\0') < 0
                && !s.equals(".") && !s.equals("..");
    }

    /** True when the string is a relative path without parent traversal. */
    public static boolean safeRelative(String s) {
        if (s == null || s.isBlank()) {
            return false;
        }
        // Backslashes become forward slashes first, so "..\x" is caught by the same segment check
        // as "../x".
        String normalized = s.replace('\\', '/');
        if (normalized.startsWith("/") || normalized.contains(":") || normalized.indexOf('\0') >= 0) {
            return false;
        }
        // Only a segment that is exactly ".." is refused. "a//b" and "..." pass.
        for (String part : normalized.split("/")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * A file-safe variant of an identifier: lower case, restricted to [a-z0-9_-], bounded in length.
     * Null when nothing usable remains.
     */
    public static String file(String s) {
        if (s == null) {
            return null;
        }
        // Every character outside [a-z0-9_-] becomes an underscore rather than being dropped, so "
        // My Sword! " gives "my_sword_".
        String out = s.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        // A name like "!!!" becomes "___". That holds nothing usable, so it counts as no name.
        if (out.isBlank() || out.chars().allMatch(c -> c == '_' || c == '-')) {
            return null;
        }
        // Truncation runs last, so the result is never longer than 48 characters.
        return out.length() > MAX_STAT_KEY ? out.substring(0, MAX_STAT_KEY) : out;
    }

    /** True only when the supplied string is already in file-ready form. */
    public static boolean isCleanFile(String s) {
        String out = file(s);
        // The input passes only when cleaning changes nothing. Upper case, outer spaces, other
        // characters or a length over 48 all fail.
        return out != null && out.equals(s);
    }

    /** A metric key bounded to {@link #MAX_STAT_KEY}, appending a stable hash when it has to be cut. */
    public static String stat(String key) {
        if (key == null) {
            return null;
        }
        // Keys that fit come back unchanged, so short keys stay readable.
        if (key.length() <= MAX_STAT_KEY) {
            return key;
        }
        // Integer.toHexString gives 1 to 8 characters. Negative hash codes give the 8-character
        // two's-complement form.
        String hash = Integer.toHexString(key.hashCode());
        // With an 8-character hash, keep = 48 - 8 - 1 = 39, and 39 + "~" + 8 is exactly 48.
        int keep = MAX_STAT_KEY - hash.length() - 1;
        return key.substring(0, keep) + "~" + hash;
    }

    /**
     * A SQL table prefix: lowercase alphanumerics and underscores, never starting with a digit, at most
     * 16 characters. Falls back to "bp_" when nothing usable is given.
     */
    public static String tablePrefix(String raw) {
        if (raw == null || raw.isBlank()) {
            return "bp_";
        }
        // Unlike file(), characters outside [a-z0-9_] are dropped, not replaced.
        String p = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (p.isBlank()) {
            return "bp_";
        }
        // A leading digit gets a "t", so "1season" becomes "t1season".
        if (Character.isDigit(p.charAt(0))) {
            p = "t" + p;
        }
        // The cut comes after the "t" is added, so the 16-character limit covers the prefix as
        // well.
        if (p.length() > 16) {
            p = p.substring(0, 16);
        }
        return p;
    }

    /** Strip a string down to a single bounded, console-safe command argument. */
    public static String commandArgument(String s) {
        if (s == null) {
            return "";
        }
        // Only letters, digits, "_", "." and "-" survive. Spaces and quotes are dropped, so the
        // value stays one argument.
        String clean = s.replaceAll("[^A-Za-z0-9_.\\-]", "");
        return clean.length() > 32 ? clean.substring(0, 32) : clean;
    }
}
