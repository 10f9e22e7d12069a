/*
 * Title bar button showing text, an icon, or an icon followed by text. The constructor and
 * setBtnText render the icon through Html.fromHtml with the button itself as the image getter, so
 * getDrawable supplies the picture for the img tag. setEnabled dims the text and its shadow to
 * half opacity.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.Button;

public class TitleBarButton extends Button implements Html.ImageGetter {
    String text;
    int iconID;
    public TitleBarButton(Context context, String text, int icon) {
        super(context);
        ViewGroup.MarginLayoutParams lp=new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
        lp.setMargins(0, 0, 0, 0);
        setLayoutParams(lp);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_titlebtn));
        setShadowLayer(0.000001f, 0, -1, 0xff1a3c61);
        setTextColor(0xffffffff);
        setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));
        setTextSize(12);
        this.text=text;
        iconID=icon;
        // Null text with an icon shows the icon alone, text without an icon shows plain text, and
        // both together give the icon, a space and the text; neither throws
        // IllegalArgumentException.
        if(this.text==null && iconID!=0){
        	setText(Html.fromHtml("<img src='icon'/>", this, null));
        }else if(this.text!=null && iconID==0){
        	setText(this.text);
        }else if(this.text!=null && iconID!=0){
        	setText(Html.fromHtml("<img src='icon'/> "+this.text, this, null));
        }else{
        	throw new IllegalArgumentException("icon=null & text=null. WTF?");
        }
        // Horizontal padding is 10 and minimum width is 39 density-scaled pixels.
        setPadding((int)(10.0*Connector.displayDensity), 0, (int)(10.0*Connector.displayDensity), 0);
        setMinWidth((int)(39*Connector.displayDensity));
    }
	/**
	 * Ignores the image name and returns the iconID drawable; its bounds are set to its intrinsic
	 * size because a drawable is drawn within its bounds.
	 */
	public Drawable getDrawable(String name) {
		Drawable d=getResources().getDrawable(iconID); 
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
	public void setActiveBG(){
        setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_title_active));
	}
	/**
	 * Applies the same text and icon rules as the constructor, keeping the icon given there.
	 */
	public void setBtnText(String text){
        this.text=text;
        if(this.text==null && iconID!=0){
        	setText(Html.fromHtml("<img src='icon'/>", this, null));
        }else if(this.text!=null && iconID==0){
        	setText(this.text);
        }else if(this.text!=null && iconID!=0){
        	setText(Html.fromHtml("<img src='icon'/> "+this.text, this, null));
        }else{
        	throw new IllegalArgumentException("icon=null & text=null. WTF?");
        }
	}
	public void setEnabled(boolean on){
		super.setEnabled(on);
		// The disabled state keeps the same colours at 0x80 alpha, half opacity.
		setTextColor(on ? 0xffffffff : 0x80ffffff);
		setShadowLayer(0.0000001f, 0, -1, on ? 0xff1a3c61 : 0x801a3c61);
	}
}
