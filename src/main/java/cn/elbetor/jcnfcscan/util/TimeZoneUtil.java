/*
 * Converts between tag time-zone numbers 1 to 27 and whole-hour names from GMT-12:00 to GMT+14:00;
 * for example, id 21 gives GMT+08:00. A name that is not in the list falls back to its raw offset
 * rounded to the nearest hour.
 */
package cn.elbetor.jcnfcscan.util;

import java.util.TimeZone;

/**
 * 标签时区编号：从1开始，对应 GMT-12:00 到 GMT+14:00（与 R.array.timeZone 同序）
 */
public class TimeZoneUtil {

	private static final int FIRST_OFFSET_HOUR = -12;
	private static final int COUNT = 27;

	/**
	 * 时区名（列表中的名称或任一时区ID）对应的编号，其他时区按整点偏移取最近的一项
	 */
	public static int getTimeZoneID(String name) {
		for (int id = 1; id <= COUNT; id++) {
			if (getNameById(id).equals(name)) {
				return id;
			}
		}
		TimeZone zone = name == null ? TimeZone.getDefault() : TimeZone.getTimeZone(name);
		int hour = Math.round(zone.getRawOffset() / 3600000f);
		// For example, a raw offset of 5.5 h rounds to 6, giving id 6 + 12 + 1 = 19. Offsets
		// beyond the list's ends clamp to 1 or 27.
		return Math.max(1, Math.min(COUNT, hour - FIRST_OFFSET_HOUR + 1));
	}

	/**
	 * 编号对应的时区名，超出范围时为本机时区
	 */
	public static String getNameById(int id) {
		if (id < 1 || id > COUNT) {
			return getNameById(getTimeZoneID(TimeZone.getDefault().getID()));
		}
		int hour = FIRST_OFFSET_HOUR + id - 1;
		return String.format("GMT%s%02d:00", hour < 0 ? "-" : "+", Math.abs(hour));
	}
}
