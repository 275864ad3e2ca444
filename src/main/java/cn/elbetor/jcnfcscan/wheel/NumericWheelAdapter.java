/*
 * Supplies a WheelView with the integers from minValue to maxValue inclusive. Item index i shows
 * minValue + i, so (0, 59) gives 60 items. getItem builds a fresh, centred black TextView on every
 * call.
 */
package cn.elbetor.jcnfcscan.wheel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 数字滚轮的数据：minValue 到 maxValue
 */
public class NumericWheelAdapter {

	private Context context;
	private int minValue;
	private int maxValue;
	private int textSize = 18;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public CharSequence getItemText(int index) {
		return String.valueOf(minValue + index);
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * 滚轮中第index项的文字控件
	 */
	TextView getItem(int index) {
		TextView view = new TextView(context);
		configureTextView(view);
		view.setText(getItemText(index));
		return view;
	}

	protected void configureTextView(TextView view) {
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER);
		// A changed text size applies only to items built after setTextSize is called.
		view.setTextSize(textSize);
	}
}
