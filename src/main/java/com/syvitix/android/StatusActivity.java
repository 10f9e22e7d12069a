/*
 * Shows a status text and, when allowed, lets the user edit and save it. onCreate builds a
 * full-screen text field plus cancel and save title bar buttons, and save calls sendIt. sendIt
 * sends the text with status.set and returns it to the caller.
 */
package com.syvitix.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public class StatusActivity extends CustomTitleActivity {
    EditText edit;
    TitleBarButton sendBtn;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		edit = new EditText(this);
		edit.setText(getIntent().getStringExtra("status"));
		// Only the presence of the can_edit extra matters, not its value; without it the field is
		// read-only and no buttons are added.
		edit.setEnabled(getIntent().hasExtra("can_edit"));
		edit.setTextColor(Color.BLACK);
		edit.setBackgroundColor(Color.WHITE);
		// Ten density-scaled pixels, for example 15 at a density of 1.5.
		final int pad=(int)(10*Connector.displayDensity);
		edit.setPadding(pad, pad, pad, pad);
		edit.setGravity(Gravity.TOP);
		setContentView(edit);
		if (getIntent().hasExtra("can_edit")) {
		    TitleBarButton cancel = new TitleBarButton(this,
		            getResources().getString(R.string.cancel), 0);
		    addViewAtLeft(cancel);
		    cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    finish();
                }
            });
			
			sendBtn = new TitleBarButton(this, getResources().getString(R.string.save), 0);
			addViewAtRight(sendBtn);
			sendBtn.setActiveBG();
			sendBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					sendIt();
				}
			});
		}
	}

	public void sendIt() {
		final ProgressDialog pdlg = new ProgressDialog(this);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.setCancelable(false);
		pdlg.show();
		new APIRequest("status.set")
		.param("text", edit.getText().toString())
		.handler(new APIRequest.APIHandler() {
            public void success(JSONObject resp){
                pdlg.dismiss();
				Intent result = new Intent();
				// The saved text goes back to the caller under "status" with RESULT_OK.
				result.putExtra("status", edit.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
			public void fail(int ecode, String emsg) {
				// On failure only the dialog closes; the activity stays open with the text
				// unchanged.
				pdlg.dismiss();
			}
		}).exec(this);
	}
}
