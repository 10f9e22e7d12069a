/*
 * Login form that hands the typed login and password to NCAuth.doAuth on a background thread and
 * handles the result on the UI thread. The button is disabled and a spinner shown while the call
 * runs, and both are restored before the result is handled. Success finishes the activity, and any
 * other code keeps it open with an error dialog.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Login screen. RESULT_OK means NCAuth.doAuth succeeded; Back leaves RESULT_CANCELED, which makes
 * MainActivity exit.
 */
public class AuthActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth);
		// Sets the shared application context only if nothing has set it yet, so it exists even
		// when this screen comes first.
		if(Connector.appContext==null)
			Connector.appContext=getApplicationContext();
		findViewById(R.id.auth_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				logIn();
			}
		});
	}

	public void logIn(){
		final String login=((EditText)findViewById(R.id.auth_login)).getText().toString();
		final String pass=((EditText)findViewById(R.id.auth_pass)).getText().toString();
		findViewById(R.id.auth_btn).setEnabled(false);
		findViewById(R.id.auth_progress).setVisibility(View.VISIBLE);
		// doAuth does network I/O, so it runs off the UI thread.
		new Thread(new Runnable(){
			public void run(){
				final int res=NCAuth.doAuth(login, pass, null);
				runOnUiThread(new Runnable(){
					public void run(){
						findViewById(R.id.auth_btn).setEnabled(true);
						findViewById(R.id.auth_progress).setVisibility(View.GONE);
						// Only REAUTH_SUCCESS closes the screen. Every other code falls through to
						// the dialog, and only the incorrect-password code gets the credentials
						// message.
						if(res==NCAuth.REAUTH_SUCCESS){
							setResult(RESULT_OK);
							finish();
							return;
						}
						new AlertDialog.Builder(AuthActivity.this)
						.setTitle(R.string.auth_error_title)
						.setMessage(res==NCAuth.REAUTH_ERROR_INCORRECT_PASSWORD ? R.string.auth_error : R.string.auth_error_network)
						.setPositiveButton("OK", null)
						.show();
					}
				});
			}
		}).start();
	}
}
