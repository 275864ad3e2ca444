package cn.elbetor.jcnfcscan.util;

import java.util.Random;

/**
 * 上传服务器的默认地址、接口和密钥
 */
public class RequestUtil {

	public static String default_user_server_ip = "203.0.113.10";
	public static String default_user_server_port = "12016";
	// The path already carries a query, so the caller appends "&sid=".
	public static String check_user_api = "/nfc/checkUser?method=check";
	public static String orgCode = "jcnfc";
	public static String des_key = "jcelxglid9hvunlg3kxu7790";

	/**
	 * 四位随机数
	 */
	public static int rand4int() {
		// nextInt(9000) gives 0..8999, so the result is 1000..9999 and always has four digits.
		return 1000 + new Random().nextInt(9000);
	}
}
