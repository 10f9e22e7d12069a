/*
 * Collects a place's title, address and type and creates it with a places.add request, using
 * latitude and longitude from the starting intent. The add button is enabled only after both a
 * type is chosen and the title is non-empty, a state kept in placetype and nameEntered by the type
 * dialog and the text watcher. On success it finishes and opens PlaceCheckinActivity for the new
 * place id.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class PlaceAddActivity extends CustomTitleActivity implements View.OnClickListener{
	
	AlertDialog typeSelectDlg;
	/**
	 * -1 means no type chosen yet; after a choice it holds the dialog index plus one.
	 */
	int placetype=-1;
	boolean nameEntered=false;
	
	/**
	 * For which=0, placetype becomes 1, and the label and icon come from index 0 of place_titles
	 * and Connector.placeIcons.
	 */
	public void changeType(int which){
		findViewById(R.id.add_place_type).setVisibility(View.VISIBLE);
		findViewById(R.id.add_place_sel_type).setVisibility(View.GONE);
		// The button is enabled only if a title was already typed; otherwise the text watcher
		// enables it later.
		if(nameEntered)
			findViewById(R.id.places_add_button).setEnabled(true);
		placetype=which+1;
		((TextView)findViewById(R.id.add_place_type_name)).setText(getResources().getStringArray(R.array.place_titles)[which]);
		((ImageView)findViewById(R.id.add_place_icon)).setImageResource(Connector.placeIcons[which]);
	}
	
	public void done(){
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_add);
		// Built once and reused by both the select-type and type views.
		typeSelectDlg=new AlertDialog.Builder(this).setItems(R.array.place_titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				changeType(which);
			}
		}).setTitle(R.string.place_sel_type).create();
		findViewById(R.id.places_add_button).setOnClickListener(this);
		findViewById(R.id.add_place_sel_type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typeSelectDlg.show();
			}
		});		
		findViewById(R.id.add_place_type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typeSelectDlg.show();
			}
		});
		((EditText)findViewById(R.id.places_add_title)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// nameEntered is updated even before a type exists, so a later changeType can
				// enable the button.
				nameEntered=s.length()!=0;
				// Without a type the button stays as it is, whatever the title.
				if(placetype==-1) return;
				if(s.length()==0){
					if(findViewById(R.id.places_add_button).isEnabled())
						findViewById(R.id.places_add_button).setEnabled(false);
				}else{
					if(!findViewById(R.id.places_add_button).isEnabled())
						findViewById(R.id.places_add_button).setEnabled(true);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	@Override
	public void onClick(View v) {
		// Hiding the button during the request keeps it from being sent twice.
		findViewById(R.id.places_add_progr).setVisibility(View.VISIBLE);
		findViewById(R.id.places_add_button).setVisibility(View.INVISIBLE);
		final String title=((EditText)findViewById(R.id.places_add_title)).getText().toString();
		final String address=((EditText)findViewById(R.id.places_add_address)).getText().toString();
		// Coordinates default to 0.0 when the intent lacks them.
		double lat=getIntent().getDoubleExtra("latitude", 0.0);
		double lon=getIntent().getDoubleExtra("longitude", 0.0);
		new APIRequest("places.add").param("title", title).param("address", address).param("latitude", lat+"").param("longitude", lon+"").param("type", placetype).handler(new APIRequest.APIHandler() {			
			@Override
			public void success(JSONObject resp) {
				try{
					int pid=resp.getJSONObject("response").getInt("pid");
					// This activity finishes before the check-in screen starts, so the check-in
					// screen takes its place.
					setResult(RESULT_OK);
					finish();
					Intent intent=new Intent(PlaceAddActivity.this, PlaceCheckinActivity.class);
					intent.putExtra("place_title", title);
					intent.putExtra("place_address", address);
					// placetype is passed as stored, one-based; PlaceCheckinActivity subtracts one
					// to pick the icon.
					intent.putExtra("place_type", placetype);
					intent.putExtra("place_id", pid);
					intent.putExtra("place_latitude", getIntent().getDoubleExtra("latitude", 0.0));
					intent.putExtra("place_longitude", getIntent().getDoubleExtra("longitude", 0.0));
					startActivity(intent);
				}catch(Exception x){}
			}
			@Override
			public void fail(int ecode, String emsg) {
				// On failure the button returns so the user can try again.
				findViewById(R.id.places_add_progr).setVisibility(View.GONE);
				findViewById(R.id.places_add_button).setVisibility(View.VISIBLE);
			}
		}).exec(findViewById(R.id.add_place_type));
	}
	
}
