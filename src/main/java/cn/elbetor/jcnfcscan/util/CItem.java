/*
 * Spinner entry: toString supplies the shown text, and GetID gives the stored id.
 */
package cn.elbetor.jcnfcscan.util;

/**
 * 下拉框选项：id和显示文字
 */
public class CItem {

	private int id;
	private String value;

	public CItem(int id, String value) {
		this.id = id;
		this.value = value;
	}

	public int GetID() {
		return id;
	}

	@Override
	public String toString() {
		return value;
	}
}
