/*
 * Vertical LinearLayout that shows three rows: the current adapter item, with its neighbours
 * greyed out. It rebuilds its children on every change. setCurrentItem clamps the index, redraws,
 * and notifies listeners only when the index actually moves. Touch handling turns a drag or a tap
 * into a number of steps.
 */
package cn.elbetor.jcnfcscan.wheel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：显示当前项及其上下各一项；上下拖动或点击上下项切换当前项
 */
public class WheelView extends LinearLayout {

	private NumericWheelAdapter adapter;
	private int currentItem;
	private float downY;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// Keeps the old position when it still fits the new range, and otherwise moves to the last
		// item. Listeners fire only if the index ends up different.
		setCurrentItem(Math.min(currentItem, adapter.getItemsCount() - 1));
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 当前项的文字
	 */
	public String getCurrentItemValue() {
		return adapter.getItemText(currentItem).toString();
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	public void setCurrentItem(int index, boolean animated) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		int old = currentItem;
		currentItem = index;
		removeAllViews();
		for (int i = index - 1; i <= index + 1; i++) {
			// Beyond either end, an empty TextView fills the row, so the current item always stays
			// in the middle row.
			TextView item = i >= 0 && i < adapter.getItemsCount() ? adapter.getItem(i) : new TextView(getContext());
			if (i != index) {
				item.setTextColor(Color.GRAY);
			}
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		if (old != index) {
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int itemHeight = Math.max(1, getHeight() / 3);
			// A drag is rounded to whole rows, each a third of the height. For example, on a 300
			// px view, dragging up 160 px is 1.6 rows and moves forward 2 items.
			int steps = Math.round((downY - event.getY()) / itemHeight);
			if (steps == 0) {
				// A tap on the upper item goes back one, on the lower item forward one.
				steps = (int) (event.getY() / itemHeight) - 1;
			}
			setCurrentItem(currentItem + steps);
		}
		return true;
	}
}
