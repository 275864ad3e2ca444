/*
 * Encrypts text with Triple DES using the key's UTF-8 bytes. It returns Base64 with line breaks,
 * because of the DEFAULT flag. Any failure gives an empty string, such as a key of the wrong
 * length.
 */
package cn.elbetor.jcnfcscan.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DES3Util {

	/**
	 * 3DES加密（24字节密钥，ECB，PKCS5填充），返回Base64文本，失败返回空串
	 */
	public static String encryptMode(String key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "DESede"));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
