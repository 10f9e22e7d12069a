/*
 * Button whose one-pixel upward text shadow drops to half opacity when disabled; setEnabled swaps
 * the shadow colour before applying the state.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class StateShadowButton extends Button {
	boolean wasEnabled=false;
	public StateShadowButton(Context context) {
		super(context);
	}
	public StateShadowButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public void setEnabled(boolean en){
		setShadowLayer(0.000001f, 0, -1, en ? 0xff22508d : 0x8022508d);
		super.setEnabled(en);
	}
}
