/*
 * Null-tolerant string helpers. The blank checks treat null like an empty string, and the join
 * methods concatenate the elements of an Iterable or Iterator with a separator.
 */
package com.yh.zenrovo.common.util;

import java.util.Iterator;
import java.util.Objects;

/**
 * 字符串工具类
 *
 */
public class StringUtils2 {

    /**
     * 校验字符串是否有数据（非null，非空，且不全为空白字符）
     *
     * @param str 待校验的字符串
     * @return 如果字符串为null、长度为0或全为空白字符，则返回false，否则返回true
     */
    public static boolean isNotBlank(CharSequence str){
        return !StringUtils2.isBlank(str);
    }

    public static int safeLength(CharSequence cs) {
        return cs == null ? 0 : cs.length();
    }

    /**
     * 校验字符串是否为空（null，长度为0或全为空白字符）
     *
     * @param str 待校验的字符串
     * @return 如果字符串为null、长度为0或全为空白字符，则返回true，否则返回false
     */
    public static boolean isBlank(CharSequence str){
        int len = safeLength(str);
        if (len == 0) {
            return true;
        } else {
            for(int i = 0; i < len; ++i) {
                if (!Character.isWhitespace(str.charAt(i))){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 获取列表的字串
     *
     * @param iterable 枚举
     * @param separator    分隔符
     * @return 被拼接的字符串
     */
    public static String join(Iterable<?> iterable, String separator) {
        return iterable == null ? null : joinIterator(iterable.iterator(), separator);
    }

    /**
     * 获取列表的字串
     *
     * @param iterator 枚举
     * @param separator    分隔符
     * @return 被拼接的字符串
     */
    public static String joinIterator(Iterator<?> iterator, String separator) {
        if (iterator == null) {
            return null;
        } else if (!iterator.hasNext()) {
            return "";
        } else {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                // A single null element gives "" rather than "null".
                return Objects.toString(first, "");
            } else {
                StringBuilder buf = new StringBuilder(256);
                if (first != null) {
                    buf.append(first);
                }

                while (iterator.hasNext()) {
                    if (separator != null) {
                        // A null separator concatenates the elements directly.
                        buf.append(separator);
                    }

                    Object obj = iterator.next();
                    // Null elements add nothing but keep their separators, so [a, null, b] joined
                    // with "," gives "a,,b".
                    if (obj != null) {
                        buf.append(obj);
                    }
                }
                return buf.toString();
            }
        }
    }

}
