/*
 * Formats, parses and shifts java.util.Date values, and derives the bounds of a tax month from
 * them. Every calculation builds a new Calendar in the default time zone, and every formatter is a
 * new SimpleDateFormat for that call, so no mutable state is kept between calls or shared across
 * threads. The month bounds build on each other. getLastDateOfMonth truncates to midnight, moves
 * to day 1, adds a month through add, then steps back one millisecond. isDateBeforeEndOfMonth
 * compares against that result.
 */
package kd.imc.rim.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 日期工具：格式化、解析、税款所属期（月）的起止日期。
 * 格式化、解析和日期计算的入参为 null 或解析失败时返回 null，不抛异常
 */
public class DateUtils {

    private static final String YYYY_MM_DD = "yyyy-MM-dd";

    /** stringToDate(String) 依次尝试的格式 */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", YYYY_MM_DD, "yyyyMMddHHmmss", "yyyyMMdd",
            "yyyy-MM", "yyyyMM"};

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按常见格式解析（"yyyy-MM-dd HH:mm:ss"、"yyyy-MM-dd"、"yyyyMMdd"…），须整串匹配
     */
    public static Date stringToDate(String text) {
        // The first pattern whose strict parse consumes the whole trimmed text wins; blank text
        // fails every attempt and the result is null.
        for (String pattern : PATTERNS) {
            Date date = stringToDate(text, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * 按格式严格解析，须整串匹配，如 ("202401", "yyyyMM") 为 2024-01-01 00:00
     */
    public static Date stringToDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict mode rejects out-of-range fields, so a 30th of February fails instead of rolling
        // into March.
        format.setLenient(false);
        String value = text.trim();
        // With a ParsePosition, parse returns null on failure instead of throwing, and the end
        // index shows how much text was consumed.
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        // Any text left after the match, such as a trailing time on a date-only pattern, makes the
        // result null.
        return position.getIndex() == value.length() ? date : null;
    }

    /**
     * 当天 00:00:00.000
     */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        // Clearing the four time fields in the default time zone leaves midnight of the same local
        // day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /**
     * 所在月的第一天 00:00:00.000（税款所属期）
     */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 所在月的最后一天 23:59:59.999，当天的单据都在月内
     */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        // Start of the next month minus one millisecond: a day in a leap-year February steps to
        // the 1st, then to the 1st of March at 00:00, then back to the 29th at 23:59:59.999.
        return new Date(addMonth(getFirstDateOfMonth(date), 1).getTime() - 1);
    }

    /**
     * date 不晚于 period 所在月的最后一刻时为 true；任一为 null 时为 false
     */
    public static boolean isDateBeforeEndOfMonth(Date date, Date period) {
        // Equality counts as inside: a date exactly at 23:59:59.999 on the period's last day gives
        // true, and one millisecond later gives false.
        return date != null && period != null && !date.after(getLastDateOfMonth(period));
    }

    public static Date addSecond(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 加减月份，月末按目标月的天数截断，如 1月31日加1个月为2月28日(或29日)
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        // Calendar.add carries into larger fields, so adding one day to the last day of a month
        // lands on the first of the next month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 按毫秒比较，同 Date.compareTo：小于为负数，相等为0，大于为正数
     */
    public static int compare(Date first, Date second) {
        // Neither argument may be null, because Date.compareTo then throws NullPointerException.
        return first.compareTo(second);
    }

    /**
     * from 减 to 相差的整天数（按日期，不计时分秒），to 在 from 之前时为正数
     */
    public static long daysBetween(Date from, Date to) {
        // 四舍五入到整天，夏令时切换的23或25小时也算一天
        return Math.round((trunc(from).getTime() - trunc(to).getTime()) / (double) TimeUnit.DAYS.toMillis(1));
    }
}
