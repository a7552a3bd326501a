/*
 * Turns a java.util.Date into a LocalDate in the JVM's default time zone, dropping the time of
 * day.
 */
package com.yh.zenrovo.ofd.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 时间转换
 */
public class TimeConverter {

    /**
     * 转为OFD使用的日期
     */
    public static LocalDate toOfdTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
