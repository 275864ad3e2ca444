/*
 * Conversions between bytes and hex text for tag data. It turns bytes into uppercase hex pairs and
 * back, pads with zeros on the left, and assembles 2-byte and 4-byte values with the high byte
 * first. Each byte is masked with 0xff, so values above 0x7F are not sign-extended.
 */
package cn.elbetor.jcnfcscan.util;

/**
 * 十六进制文本与字节之间的转换
 */
public class Helper {

	/**
	 * 字节数组转十六进制文本，如 {0x31, 0x0A} 为 "310A"
	 */
	public static String ConvertHexByteArrayToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 十六进制文本转字节数组，如 "07d0" 为 {0x07, (byte) 0xD0}
	 */
	public static byte[] ConvertStringToHexBytesArray(String hex) {
		// An odd-length string drops its last digit, and any pair that is not hex throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * 左补0到指定位数，如 ("7d0", 4) 为 "07d0"
	 */
	public static String StringForceDigit(String str, int digits) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < digits) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * 两字节（高字节在前）转无符号整数
	 */
	public static int Convert2bytesHexaFormatToInt(byte[] bytes) {
		return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
	}

	public static int Convert2bytesHexaFormatToIntNew(byte[] bytes) {
		return Convert2bytesHexaFormatToInt(bytes);
	}

	/**
	 * 四字节（高字节在前）转整数
	 */
	public static int Convertbyte(byte[] bytes) {
		// A first byte of 0x80 or more gives a negative int; for example, FF FF FF FE gives -2.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}

	/**
	 * 标签头中的日期字节转文本：年份为原数值（如 26），其余补足两位（如 "05"）
	 */
	public static String getDateStr(byte value, String type) {
		String str = String.valueOf(value & 0xff);
		return "y".equals(type) ? str : StringForceDigit(str, 2);
	}
}
