/*
 * Static helpers for strings and collections. A null collection gives an empty result instead of
 * an exception.
 */
package com.pelderia.harveyscarecrowtrail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Utils {
    public static boolean isNullOrBlank(String str) {
        // Whitespace-only counts as blank, so "  " gives true.
        return str == null || str.trim().isEmpty();
    }

    public static String joinCollection(Collection<?> c) {
        // Uses ", " and skips nulls: [a, null, b] gives "a, b".
        return joinCollection(c, ", ", true);
    }

    public static String joinCollection(Collection<?> c, String separator, boolean skipNull) {
        StringBuilder joined = new StringBuilder();
        String constructedSeparator = separator != null ? separator : ", ";
        if (c != null) {
            for (Object o : c) {
                if (skipNull && o == null) {
                    continue;
                }
                // The separator goes only before items after a non-empty start. So skipped nulls
                // leave no doubled separators, but a leading "" also drops it: ["", "b"] gives
                // "b".
                if (joined.length() > 0) {
                    joined.append(constructedSeparator);
                }
                // When skipNull is false, a null item is appended as the text "null".
                joined.append(o);
            }
        }
        return joined.toString();
    }
    public static <T> Collection<T> getCommonItems(Collection<T> a, Collection<T> b) {
        List<T> common = new ArrayList<>();
        if (a != null && b != null) {
            for (T item : a) {
                // Keeps a's order and duplicates, matching by b's contains: a=[x, x, y] and b=[x]
                // give [x, x].
                if (b.contains(item)) {
                    common.add(item);
                }
            }
        }
        return common;
    }
}
