/*
 * Drives the app end to end in one Robolectric test, renders each screen it reaches to a PNG under
 * target and prints the texts a user can see. The launcher activity is built first. If it asks
 * another activity for a result, that activity is built from the same intent, optionally filled
 * with login and password and submitted, and its result is delivered back to the launcher. The
 * backend is stopped in finally, even when launch returns early.
 */
package com.syvitix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvitix.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a person would: the backend stand-in with the example data, then the launcher
 * activity under Robolectric. Saves a picture of each screen that opens and prints its texts.
 * With -Dlogin=... -Dpassword=... it signs in on the sign-in screen and shows the screen that follows.
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlogin=demo -Dpassword=demo123]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	/**
	 * Numbers the screenshots in the order they are taken, so the file names sort by sequence.
	 */
	int shot=0;

	@Test
	public void launch() throws Exception{
		Backend server=Backend.start(new File("stubs/backend/data.json"), 8080);
		try{
			NCNet.legacy=true; // see TestBackend.start
			TestBackend.allowActivityGroups();
			// setup runs create, start and resume, so anything the launcher starts during them is
			// already recorded by its shadow.
			MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
			// A condition that is true at once makes this a single pass of waitFor, letting work
			// queued during setup run before the started activity is read.
			TestBackend.waitFor(() -> true);
			ShadowActivity.IntentForResult auth=shadowOf(main).getNextStartedActivityForResult();
			// Without a result request the launcher went straight to its own content, which is
			// then the only screen captured.
			if(auth==null){
				show(main);
				return;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls=(Class<? extends Activity>)Class.forName(auth.intent.getComponent().getClassName());
			Activity authAct=Robolectric.buildActivity(cls, auth.intent).setup().get();
			show(authAct);
			String login=System.getProperty("login"), pass=System.getProperty("password");
			if(login==null)
				return;
			((EditText)authAct.findViewById(R.id.auth_login)).setText(login);
			((EditText)authAct.findViewById(R.id.auth_pass)).setText(pass);
			authAct.findViewById(R.id.auth_btn).performClick();
			// Waits until the activity either finishes or enables its button again; if it has not
			// finished, its current screen is captured and the run ends there.
			TestBackend.waitFor(() -> authAct.isFinishing() || authAct.findViewById(R.id.auth_btn).isEnabled());
			if(!authAct.isFinishing()){
				show(authAct);
				return;
			}
			// Hands the sign-in activity's result code and data to the launcher, as the system
			// would on return.
			shadowOf(main).receiveResult(auth.intent, shadowOf(authAct).getResultCode(), shadowOf(authAct).getResultIntent());
			TestBackend.waitFor(() -> Connector.friends!=null && Connector.friends.size()>0);
			// the feed loads, then its pictures, each after an idle of the main looper
			for(int i=0;i<3;i++){
				// Real time passes between idles, so work on other threads can finish and post
				// back before the final capture.
				Thread.sleep(1500);
				TestBackend.waitFor(() -> true);
			}
			show(main);
		}finally{
			server.stop();
		}
	}

	void show(Activity act) throws Exception{
		View root=act.getWindow().getDecorView();
		// A fixed 480 by 800 measure and layout gives every picture the same size, whatever window
		// the activity has.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp=Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out=new File("target/screen-"+(++shot)+"-"+act.getClass().getSimpleName()+".png");
		try(FileOutputStream fos=new FileOutputStream(out)){
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("== "+act.getClass().getSimpleName()+" ("+out+")");
		printTexts(root);
	}

	void printTexts(View v){
		// Invisible and gone subtrees are skipped, so the printout lists only text on screen.
		if(v.getVisibility()!=View.VISIBLE)
			return;
		if(v instanceof TextView && ((TextView)v).getText().length()>0)
			System.out.println("  "+((TextView)v).getText());
		if(v instanceof ViewGroup)
			for(int i=0;i<((ViewGroup)v).getChildCount();i++)
				printTexts(((ViewGroup)v).getChildAt(i));
	}
}
