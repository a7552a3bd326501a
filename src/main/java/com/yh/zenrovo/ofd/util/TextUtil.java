/*
 * Null-safe string helpers for blank checks and joining values with a separator.
 */
package com.yh.zenrovo.ofd.util;

import java.util.Iterator;
import java.util.Objects;

public class TextUtil {
    /**
     * True for any text containing at least one non-whitespace character.
     */
    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    public static int length(CharSequence cs) {
        // Null counts as length 0, which lets isBlank treat null like an empty string.
        return cs == null ? 0 : cs.length();
    }

    /**
     * Null, empty and whitespace-only text (per Character.isWhitespace) are blank, so "  \t" is
     * blank and " a" is not.
     */
    public static boolean isBlank(CharSequence cs) {
        int strLen = length(cs);
        if (strLen == 0) {
            return true;
        } else {
            for (int i = 0; i < strLen; ++i) {
                if (!Character.isWhitespace(cs.charAt(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * A null iterable gives null, not an empty string.
     */
    public static String join(Iterable<?> iterable, String separator) {
        return iterable == null ? null : join(iterable.iterator(), separator);
    }

    /**
     * An empty iterator gives "", and a single element gives its text, with null shown as "".
     */
    public static String join(Iterator<?> iterator, String separator) {
        if (iterator == null) {
            return null;
        } else if (!iterator.hasNext()) {
            return "";
        } else {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                return Objects.toString(first, "");
            } else {
                // With two or more elements, null elements add no text but still get separators,
                // so [a, null, b] with "," gives "a,,b"; a null separator joins with nothing in
                // between.
                StringBuilder buf = new StringBuilder(256);
                if (first != null) {
                    buf.append(first);
                }
                while(iterator.hasNext()) {
                    if (separator != null) {
                        buf.append(separator);
                    }
                    Object obj = iterator.next();
                    if (obj != null) {
                        buf.append(obj);
                    }
                }
                return buf.toString();
            }
        }
    }
}
