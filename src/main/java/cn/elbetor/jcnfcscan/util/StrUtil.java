package cn.elbetor.jcnfcscan.util;

public class StrUtil {

	/**
	 * 去掉标签定长字段中的空字符和首尾空白，null返回空串
	 */
	public static String strTrim(String str) {
		return str == null ? "" : str.replace("\u0000", "").trim();
	}
}
