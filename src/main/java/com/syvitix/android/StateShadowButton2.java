/*
 * Button that changes its downward text shadow colour with its pressed state. onDraw compares
 * isPressed with the remembered wasPressed and calls setShadowLayer only when they differ, then
 * draws normally.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class StateShadowButton2 extends Button {
	boolean wasPressed=false;
	public StateShadowButton2(Context context) {
		super(context);
	}
	public StateShadowButton2(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	protected void onDraw(Canvas c){
		if(wasPressed!=isPressed()){
			if(isPressed()){
				setShadowLayer(0.000001f, 0, 1, 0xffe6eaf1);
				wasPressed=true;
			}else{
				setShadowLayer(0.000001f, 0, 1, Color.WHITE);
				wasPressed=false;
			}
		}
		super.onDraw(c);
	}
}
