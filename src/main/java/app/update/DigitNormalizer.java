/*
 * Text helpers for Persian text. normalize gives ASCII digits and the Persian forms of Yeh and
 * Kaf, so stored text, queries and typed numbers compare alike; normalizeDigits and localize give
 * Persian digits for display.
 */
package app.update;

import java.text.Collator;
import java.util.Locale;

public final class DigitNormalizer {

    public static final String[] STOP_WORDS = {
            "و", "در", "به", "از", "که", "را", "با", "این", "آن", "برای", "تا", "یا", "هم", "بر"
    };

    /**
     * Persian-locale collator shared by every compare call.
     */
    private static final Collator COLLATOR = Collator.getInstance(new Locale("fa"));

    public static String normalize(String text) {
        // Null stays null; each char maps to exactly one char, so the length is kept.
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Persian and Arabic-Indic digits become ASCII by offset, e.g. U+06F5 gives '5';
            // Arabic Yeh and Alef Maksura become Persian Yeh, and Arabic Kaf becomes Persian Kaf.
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            else if (c == '\u064A' || c == '\u0649') c = '\u06CC';
            else if (c == '\u0643') c = '\u06A9';
            sb.append(c);
        }
        return sb.toString();
    }

    public static String normalizeDigits(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Reverses the Persian-digit step of normalize: each ASCII digit shifts to its Persian
            // digit, and other chars are kept.
            sb.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return sb.toString();
    }

    public static String localize(String text) {
        return normalizeDigits(text);
    }

    public static CharSequence toErrorText(String text) {
        return text;
    }

    public static int compare(String s1, String s2) {
        // Nulls count as empty strings, so compare(null, "") returns 0.
        return COLLATOR.compare(s1 == null ? "" : s1, s2 == null ? "" : s2);
    }

    public static int compareNormalized(String s1, String s2) {
        // Normalizing first lets text with Arabic Yeh, Kaf or non-ASCII digits match the same text
        // written in the forms normalize produces.
        return compare(normalize(s1), normalize(s2));
    }
}
