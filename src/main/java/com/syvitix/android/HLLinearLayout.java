/*
 * A LinearLayout whose deselection is delayed in touch mode: setSelected(false) is ignored within
 * 200 ms of the last select. Releasing a press reports the view to Connector.setViewSel.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HLLinearLayout extends LinearLayout {

	long lastSelectTime = 0;

	public HLLinearLayout(Context c) {
		super(c);
	}

	public HLLinearLayout(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	/**
	 * deselect skips the 200 ms check and always clears the selection.
	 */
	public void deselect() {
		super.setSelected(false);
	}

	@Override
	public void setPressed(boolean press) {
		super.setPressed(press);
		if (!press)
			Connector.setViewSel(this);
	}

	@Override
	public void setSelected(boolean selected) {
		if (selected)
			lastSelectTime = System.currentTimeMillis();
		if (selected
				|| System.currentTimeMillis() - lastSelectTime >= 200
				|| !isInTouchMode())
			super.setSelected(selected);
	}
}
