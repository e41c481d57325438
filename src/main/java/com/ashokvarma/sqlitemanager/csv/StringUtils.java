/*
 * Helpers for character and substring work: containsNone scans a text for any of a set of
 * characters, and replace substitutes each occurrence of one substring with another through
 * overloads that make the limit unlimited and the matching case-sensitive.
 */
package com.ashokvarma.sqlitemanager.csv;

class StringUtils {
    private static final int INDEX_NOT_FOUND = -1;

    /**
     * Returns true when the text or the search set is null, or when no search character occurs in
     * the text. A high-surrogate match counts only if it is the last search entry, or if the next
     * search entry equals the text's next char.
     */
    static boolean containsNone(CharSequence cs, char... searchChars) {
        if (cs != null && searchChars != null) {
            int csLen = cs.length();
            int csLast = csLen - 1;
            int searchLen = searchChars.length;
            int searchLast = searchLen - 1;
            for (int i = 0; i < csLen; ++i) {
                char ch = cs.charAt(i);
                for (int j = 0; j < searchLen; ++j) {
                    if (searchChars[j] == ch) {
                        if (!Character.isHighSurrogate(ch)) {
                            return false;
                        }
                        if (j == searchLast) {
                            return false;
                        }
                        if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    static String replace(String text, String searchString, String replacement) {
        // A max of -1 means no limit: max is only decremented and compared with 0, so the loop
        // runs until no match remains.
        return replace(text, searchString, replacement, -1);
    }

    private static String replace(String text, String searchString, String replacement, int max) {
        return replace(text, searchString, replacement, max, false);
    }

    private static String replace(String text, String searchString, String replacement, int max,
                                  boolean ignoreCase) {
        if (!isEmpty(text) && !isEmpty(searchString) && replacement != null && max != 0) {
            String searchText = text;
            if (ignoreCase) {
                searchText = text.toLowerCase();
                searchString = searchString.toLowerCase();
            }

            int start = 0;
            int end = searchText.indexOf(searchString, start);
            if (end == -1) {
                return text;
            } else {
                int replLength = searchString.length();
                int increase = replacement.length() - replLength;
                // Capacity guess is the extra length per match, floored at 0, times the expected
                // match count, which is 16 when unlimited and at most 64 otherwise. For example,
                // replacing "," with ";;" in "a,b,c" adds 1*16, for a capacity of 21 and the
                // result "a;;b;;c".
                increase = increase < 0 ? 0 : increase;
                increase *= max < 0 ? 16 : (max > 64 ? 64 : max);

                StringBuilder buf;
                for (buf = new StringBuilder(text.length() + increase); end != -1;
                     end = searchText.indexOf(searchString, start)) {
                    buf.append(text, start, end).append(replacement);
                    start = end + replLength;
                    --max;
                    if (max == 0) {
                        break;
                    }
                }

                // Appends the text after the last match, or the rest of the text after stopping at
                // max.
                buf.append(text.substring(start));
                return buf.toString();
            }
        }
        else {
            return text;
        }
    }

    private static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
