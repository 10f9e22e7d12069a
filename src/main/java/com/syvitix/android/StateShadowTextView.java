/*
 * Text view whose downward text shadow follows the pressed state of its parent rather than its
 * own. On each draw it resets the shadow only when that state has changed since the last draw.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class StateShadowTextView extends TextView {
	boolean wasPressed=false;
	public StateShadowTextView(Context context) {
		super(context);
	}
	public StateShadowTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	protected void onDraw(Canvas c){
		// The parent is cast to View, so this view must sit inside a View parent.
		if(wasPressed!=((View)getParent()).isPressed()){
			if(((View)getParent()).isPressed()){
				setShadowLayer(0.000001f, 0, 1, 0xff1d3a5b);
				wasPressed=true;
			}else{
				setShadowLayer(0.000001f, 0, 1, Color.WHITE);
				wasPressed=false;
			}
		}
		super.onDraw(c);
	}
}
