/*
 * Hashes the text's UTF-8 bytes with MD5 and returns 32 lowercase hex digits. A missing algorithm
 * surfaces as an unchecked exception.
 */
package cn.elbetor.jcnfcscan.util;

import java.security.MessageDigest;

public class MD5Util {

	/**
	 * 32位小写十六进制MD5
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return Helper.ConvertHexByteArrayToString(digest).toLowerCase();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
