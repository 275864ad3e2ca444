/*
 * Rounds to one decimal, half up, by going through decimal text. For example, 0.35f gives 0.4,
 * whereas widening the float directly would give 0.3.
 */
package cn.elbetor.jcnfcscan.util;

import java.math.BigDecimal;

/**
 * 数值格式化：保留一位小数
 */
public class FormatUtil {

	public static String float2str(float value) {
		return float2str(Double.parseDouble(Float.toString(value)));
	}

	public static String float2str(double value) {
		return new BigDecimal(Double.toString(value)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
