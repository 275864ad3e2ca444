/*
 * Formats and parses dates with either the preference pattern ("dateString", a space,
 * "timeString") or a given pattern. It also converts epoch milliseconds to Date and steps a Date
 * forward by multiples of a minute or millisecond interval. It can shift a Date between two zones'
 * raw offsets as well. Several methods catch failures and return an empty string, null or the
 * current time instead of throwing.
 */
package cn.elbetor.jcnfcscan.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    /**
     * 按设置中的日期和时间格式格式化时间，失败时返回空字符串
     */
    public static String formateDate(Date date) {
        // Returns "" when the pattern from preferences is invalid or date is null, since both
        // throw inside the try.
        String s = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(PreferenceUtil.getString("dateString", "yyyy-MM-dd") + " " + PreferenceUtil.getString("timeString", "HH:mm:ss"));
            s = sdf.format(date);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * 时间格式化
     *
     * @param date       需要格式化的时间对象
     * @param formateStr 时间格式类型
     * @return 格式化后的时间字符串
     */
    public static String formateDate(Date date, String formateStr) {
        String s = "";
        try {
            // A null or empty pattern gets the default.
            if (formateStr == null || "".equals(formateStr)) {
                // The fallback pattern has no seconds and uses a two-digit year.
                formateStr = "yy:MM:dd HH:mm";
            }
            SimpleDateFormat df = new SimpleDateFormat(formateStr);
            df.setTimeZone(TimeZone.getDefault());
            s = df.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * 输入时间，返回指定日期格式
     *
     * @param data       时间对象
     * @param formatType 时间格式类型
     * @return 格式化后的时间字符串
     */
    public static String dateToString(Date data, String formatType) {
        return new SimpleDateFormat(formatType).format(data);
    }

    /**
     * 将字符串转为时间
     *
     * @param strTime    时间字符串
     * @param formatType 时间格式类型
     * @return 转换后的时间对象
     * @throws ParseException 异常
     */
    public static Date stringToDate(String strTime, String formatType)
            throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        return formatter.parse(strTime);
    }

    /**
     * 将long类型的时间转换为格式化后的时间对象
     *
     * @param currentTime 需要转换的时间时间截
     * @param formatType  时间格式化类型
     * @return 格式化后的时间对象
     */
    public static Date longToDate(long currentTime, String formatType) {
        Date date = null;
        try {
            // Formatting and then parsing drops whatever the pattern omits: with "yyyy-MM-dd" the
            // time of day becomes midnight in the default zone. A failed parse leaves null.
            Date dateOld = new Date(currentTime);
            String sDateTime = dateToString(dateOld, formatType);
            date = stringToDate(sDateTime, formatType);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * long转换成时间对象
     *
     * @param currentTime 时间戳
     * @return 转换得到的时间对象
     */
    public static Date long2Date(long currentTime) {
        Date dt = new Date(currentTime);
        return dt;
    }

    public static String long2DateStr(long currentTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(PreferenceUtil.getString("dateString", "yyyy-MM-dd") + " " + PreferenceUtil.getString("timeString", "HH:mm:ss"));
        Date dt = new Date(currentTime);
        return sdf.format(dt);
    }

    /**
     * long转换成String
     *
     * @param currentTime 时间戳
     * @param formatType  格式化类型
     * @return 日期字符串
     */
    public static String longToString(long currentTime, String formatType) {
        String s = "";
        try {
            // If longToDate returns null, dateToString throws and the empty string is returned.
            Date date = longToDate(currentTime, formatType); // long类型转成Date类型
            s = dateToString(date, formatType);
        } catch (Exception e) {
        }
        return s;
    }

    public static Date StrToDate(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat(PreferenceUtil.getString("dateString", "yyyy-MM-dd") + " " + PreferenceUtil.getString("timeString", "HH:mm:ss"));
        Date date;
        try {
            // Unparseable text yields the current time instead of null.
            date = sdf.parse(str);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    public static Date StrToDate1(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            // parseInfo builds exactly this pattern from tag bytes; if parsing fails the current
            // time is used.
            date = sdf.parse(str);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * @param date 记录起始日期
     * @param num  需要向后偏移的记录条数
     * @return 标签中第一条记录的日期
     */
    public static Date getStartDate(Date date, long gapMiniter, long num) {
        // Moves the date forward by num × gapMiniter minutes, so a negative num moves it back.
        // parseInfo passes the record overflow: 5 minutes × 100 gives 30,000,000 ms. A num of 0
        // returns the same object.
        if (num != 0) {
            long endTime = date.getTime(); // 毫秒
            long gap = gapMiniter * num * 60l * 1000;
            long startTime = endTime + gap;
            date = new Date(startTime);
        }
        return date;

    }

    /**
     * @param date 第一条记录日期
     * @param num  标签中的当前编号
     * @return 标签中最后一条记录的日期
     */
    public static Date getEndDate(Date date, long gapMiniter, long num) {
        // Only a positive num moves the date, so parseInfo's num of -1 for zero records keeps the
        // start time.
        if (num > 0) {
            long endTime = date.getTime(); // 毫秒
            long gap = gapMiniter * num * 60l * 1000;
            long startTime = endTime + gap;
            date = new Date(startTime);
        }
        return date;
    }

    public static Date getGapDate(Date date, long gapMiniter, long index) {
        try {
            // A null date throws inside the try and yields null, but with index 0 the date is
            // returned exactly as passed.
            if (index != 0) {
                long startTime = date.getTime(); // 毫秒
                long gap = gapMiniter * index * 60l * 1000;
                date = new Date(startTime + gap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }

        return date;
    }

    public static Date getGapDate2(Date date, long gapMiniter, long index) {
        try {
            if (index != 0) {
                long startTime = date.getTime(); // 毫秒
                long gap = gapMiniter * index * 60l * 1000;
                date = new Date(startTime + gap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    public static Date getGapDateMillis(Date date, long gapMillis, long index) {
        try {
            if (index != 0) {
                long startTime = date.getTime(); // 毫秒
                // Unlike getGapDate, the gap is already in milliseconds; gapMillis × index is
                // added directly.
                long gap = gapMillis * index;
                date = new Date(startTime + gap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }


    public static Date changeTimeZone(Date date, TimeZone oldZone, TimeZone newZone) {
        Date dateTmp = null;
        if (date != null) {
            // Uses raw offsets only, so daylight saving is not applied. The shift is old minus
            // new, so old UTC+8 and new UTC+0 add 8 hours. A null date gives null.
            int timeOffset = oldZone.getRawOffset() - newZone.getRawOffset();
            dateTmp = new Date(date.getTime() + timeOffset);
        }
        return dateTmp;
    }

}
