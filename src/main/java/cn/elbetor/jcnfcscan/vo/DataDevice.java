/*
 * Holder for the tag UID text that NFCCommand.getNFCDeviceInfo sets. It stays null until a read
 * succeeds.
 */
package cn.elbetor.jcnfcscan.vo;

/**
 * NFC标签的系统信息（由NFCCommand.getNFCDeviceInfo填写）
 */
public class DataDevice {

	/**
	 * UID的十六进制文本，高字节在前，字节之间以空格分隔，如 "E0 02 08 01 02 03 04 05"
	 */
	private String uid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
