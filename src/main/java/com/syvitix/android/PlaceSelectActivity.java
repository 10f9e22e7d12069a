/*
 * Lists nearby places to check in at, using the coordinates in PlacesActivity's static lat and lon
 * fields. onCreate builds an empty scrolling column, shows progress and passes itself to
 * Connector.searchPlaces. dataLoaded then fills the column with one tappable row per place and
 * appends a button for adding an unlisted place. A row tap opens the check-in screen and the
 * button opens the add-place screen, both with CHECKIN_REQ_CODE, so onActivityResult can close
 * this screen once either succeeds.
 */
package com.syvitix.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceSelectActivity extends CustomTitleActivity implements View.OnClickListener{
	/**
	 * Both child screens use this code, so a single check in onActivityResult covers a finished
	 * check-in and an added place.
	 */
	public static final int CHECKIN_REQ_CODE=111;
	LinearLayout layout;
	Button addPlaceBtn;

	@Override
	public void onCreate(Bundle bundle) {
		Connector.currentContext=this;
		super.onCreate(bundle);
		layout=new LinearLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		layout.setOrientation(LinearLayout.VERTICAL);
		final ScrollView scroll=new ScrollView(this);
		scroll.setBackgroundColor(Color.WHITE);
		scroll.addView(layout);
		scroll.setVerticalFadingEdgeEnabled(false);
		setContentView(scroll);
		showProgress();

		addPlaceBtn=new Button(this);
		addPlaceBtn.setText(getResources().getString(R.string.place_not_listed));
		addPlaceBtn.setBackgroundResource(R.drawable.highlight);
		// Padding scales with screen density: at a density of 1.5 it is 10 pixels at the sides and
		// 20 at the top and bottom.
		int pad=(int) (7 * Connector.displayDensity);
		addPlaceBtn.setPadding(pad, pad*2, pad, pad*2);
		addPlaceBtn.setTextColor(getResources().getColorStateList(R.color.link));
		addPlaceBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PlaceSelectActivity.this, PlaceAddActivity.class);
				intent.putExtra("latitude", PlacesActivity.lat);
				intent.putExtra("longitude", PlacesActivity.lon);
				startActivityForResult(intent, CHECKIN_REQ_CODE);
			}
		});

		findViewById(R.id.title_text_view).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				scroll.smoothScrollTo(0, 0);
			}
		});
		Connector.searchPlaces(PlacesActivity.lat, PlacesActivity.lon, this);
	}

	/**
	 * Expects a "response" array whose first element is the number of places and whose later
	 * elements are the places themselves; a count of 0 shows the not-found text instead of rows.
	 */
	public void dataLoaded(JSONObject result){
		hideProgress();
		layout.setPadding(0, (int) (4 * Connector.displayDensity), 0, 0);
		
		try{
			if(result.has("response")){
				JSONArray res=result.getJSONArray("response");
				if(res.getInt(0)==0)
					showText(getResources().getString(R.string.places_not_found));
				else{
					for(int i=1;i<res.length();i++){
						JSONObject el=res.getJSONObject(i);
						View item=View.inflate(this, R.layout.places_item, null);
						TextView tv=(TextView) item.findViewById(R.id.places_item_title);
						tv.setText(el.getString("title"));
						
						String descr="";
						
						int dist=el.getInt("distance");
						// Distances below 1000 are shown in metres. Larger ones are rounded to one
						// decimal of a kilometre: 1234 gives 12.34, which rounds to 12 and shows
						// as 1.2 км.
						if(dist<1000) descr+=dist+" м";
						else{
							double km=Math.round(((double)dist)/1000.0*10.0)/10.0;
							descr+=km+" км";
						}
						ImageView iv=(ImageView) item.findViewById(R.id.places_item_icon);
						// Place type is 1-based, so type 1 uses the first icon in the array.
						iv.setImageResource(Connector.placeIcons[el.getInt("type")-1]);
						
						if(el.getString("address").length()>0)
							descr+=", "+el.getString("address");
						
						tv=(TextView) item.findViewById(R.id.places_item_descr);
						tv.setText(descr);
						
						// The tag keeps the whole place record so onClick can read every field it
						// forwards.
						item.setTag(el);
						item.setOnClickListener(this);
						layout.addView(item);
					}
				}
			}else{
				
				showText("Ошибка при загрузке данных.");
			}
		}catch(Exception x){}
		// Added after the try block, so the button follows the rows, the not-found text or the
		// error text.
		layout.addView(addPlaceBtn);
	}
	
	public void showText(String text){
		TextView tv=(TextView) View.inflate(this, R.layout.list_text_empty, null);
		tv.setText(text);
		layout.addView(tv);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int res, Intent intent){
		// Passes success on to the caller, which shows its check-in confirmation when it receives
		// RESULT_OK.
		if(reqCode==CHECKIN_REQ_CODE && res==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		JSONObject rec=(JSONObject) v.getTag();
		try{
			Intent intent=new Intent(this, PlaceCheckinActivity.class);
			intent.putExtra("place_title", rec.getString("title"));
			intent.putExtra("place_address", rec.getString("address"));
			intent.putExtra("place_type", rec.getInt("type"));
			intent.putExtra("place_id", rec.getInt("place_id"));
			intent.putExtra("place_latitude", rec.getDouble("latitude"));
			intent.putExtra("place_longitude", rec.getDouble("longitude"));
			startActivityForResult(intent, CHECKIN_REQ_CODE);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
}
