/*
 * Calls a named method on an object through reflection every animation frame, passing the
 * interpolated time (0 to 1) and, when given, an extra int parameter.
 */
package com.syvitix.android;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.reflect.Method;

public class MethodAnimation extends Animation {
	Object obj;
	Method method;
	Object param;
	
	public MethodAnimation(Object _obj, String mName, Object _param){
		// Without a param, the lookup accepts a public, possibly inherited method taking a float;
		// with one, the method must be declared on the object's own class and take a float and an
		// int.
		if(_param==null){			
			try{
				obj=_obj;
				method=_obj.getClass().getMethod(mName, float.class);
			}catch(Exception x){
				Log.w("vk", x);
			}
		}else{
			try{
				obj=_obj;
				param=_param;
				method=_obj.getClass().getDeclaredMethod(mName, float.class, int.class);
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		t.clear();
		try{
			if(param==null)
				method.invoke(obj, interpolatedTime);
			else
				method.invoke(obj, interpolatedTime, param);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	
}
