/*
 * Attachment view that, when tapped, loads a note by owner_id and note_id, writes its HTML text
 * into the hosting WallViewActivity's post view and hides itself. Clicks are disabled and a
 * spinner is shown while the request runs; a failed request or an unreadable response restores
 * both.
 */
package com.syvitix.android;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class NoteAttachView extends LinearLayout implements View.OnClickListener {
	/**
	 * Set by the creator before any tap, because onClick sends them as request parameters and
	 * success writes into act.
	 */
	int owner_id, note_id;
	WallViewActivity act;
	public NoteAttachView(Context context) {
		super(context);
		init();
	}
	public NoteAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init(){
		setOnClickListener(this);
	}

	public void onClick(View v) {
		// Disabling clicks here stops repeated taps from sending duplicate requests; fail turns
		// clicks back on.
		setClickable(false);
		findViewById(R.id.att_note_progress).setVisibility(View.VISIBLE);
		((ProgressBar)findViewById(R.id.att_note_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		new APIRequest("notes.getById").param("nid", note_id).param("owner_id", owner_id).handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				try{
					String text=r.getJSONObject("response").getString("text");
					setVisibility(View.GONE);
					((TextView)act.findViewById(R.id.wall_view_post)).setText(Html.fromHtml(text));
				}catch(Exception x){
					// A response without the expected fields is handled the same way as a failed
					// request.
					NoteAttachView.this.fail();
				}
			}
			public void fail(int ecode, String emsg){
				NoteAttachView.this.fail();
			}
		}).exec(this);
	}
	
	private void fail(){
		setClickable(true);
		findViewById(R.id.att_note_progress).setVisibility(View.INVISIBLE);
	}
}
