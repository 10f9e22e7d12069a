/*
 * Shows a single check-in: who made it, the place, its check-in count and time, the user's photo,
 * and a button that opens that user's wall. onCreate reads place_id and user_id from the intent,
 * shows progress, hides the content root and asks Connector to load the place. dataLoaded then
 * fills the views from the reply's "u" (user) and "p" (place) objects and reveals the root.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class PlaceViewActivity extends CustomTitleActivity{
	int placeID=0, userID=0;
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.place_view);
		placeID=getIntent().getIntExtra("place_id", 0);
		userID=getIntent().getIntExtra("user_id", 0);

		showProgress();
		Connector.loadPlaceInfo(this);
		
		findViewById(R.id.place_view_root).setVisibility(View.GONE);
		findViewById(R.id.place_view_profile_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(PlaceViewActivity.this, WallActivity.class);
				intent.putExtra("wall_id", userID);
				startActivity(intent);
			}
		});
	}
	
	public void dataLoaded(JSONObject data){
		hideProgress();
		// A null reply leaves the content root hidden.
		if(data==null) return;
		try{
			((TextView)findViewById(R.id.place_view_user_name)).setText(data.getJSONObject("u").getString("first_name")+" "+data.getJSONObject("u").getString("last_name"));
			((TextView)findViewById(R.id.place_view_title)).setText(data.getJSONObject("p").getString("title"));
			((TextView)findViewById(R.id.place_view_address)).setText(data.getJSONObject("p").has("address") ? data.getJSONObject("p").getString("address") : "");
			int num=data.getJSONObject("p").getInt("checkins");
			((TextView)findViewById(R.id.place_view_num)).setText(Connector.langPlural(R.array.num_checkins, num, getResources()));
			((TextView)findViewById(R.id.place_view_time)).setText(Connector.formatDate(getResources(), getIntent().getIntExtra("time", 0)));
			// The root is shown only after every text field has been set, so an exception in any
			// earlier line keeps it hidden.
			findViewById(R.id.place_view_root).setVisibility(View.VISIBLE);
			
			findViewById(R.id.place_view_user_photo).setTag(data.optJSONObject("u").optString("photo_rec"));
			new ImageLoader().add((ImageView)findViewById(R.id.place_view_user_photo), false, 0L).start();

			((ImageView)findViewById(R.id.place_view_icon)).setImageResource(Connector.placeIcons[data.optJSONObject("p").optInt("type")-1]);
		}catch(Exception x){Log.w("vk", x);}
	}
}
