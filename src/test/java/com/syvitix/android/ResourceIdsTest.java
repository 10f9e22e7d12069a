/*
 * Checks that the resource table built for the tests gives every named resource the same number as
 * the matching static field of R, taking R's nested classes one by one.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	// NewsItemView writes drawable numbers into HTML, so every compiled resource must keep R.java's number.
	@Test
	public void everyResourceHasTheNumberRJavaGives() throws Exception{
		Resources res=RuntimeEnvironment.getApplication().getResources();
		for(Class<?> type:R.class.getClasses()){
			// R.styleable also holds int arrays, which getInt cannot read, so it is skipped.
			if(type==R.styleable.class)
				continue;
			for(Field f:type.getFields()){
				int id=res.getIdentifier(f.getName(), type.getSimpleName(), "com.syvitix.android");
				// getIdentifier returns 0 for a name with no resource; such fields are passed
				// over, not failed.
				if(id!=0){
					assertEquals(type.getSimpleName()+"/"+f.getName(), f.getInt(null), id);
				}
			}
		}
		assertEquals(R.drawable.ic_geo, res.getIdentifier("ic_geo", "drawable", "com.syvitix.android"));
	}
}
