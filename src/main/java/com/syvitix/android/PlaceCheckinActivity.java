/*
 * Shows a place from the intent (title, address, type icon and a map image around its coordinates)
 * and lets the user check in there with a comment through Connector.checkin. The map is downloaded
 * on a background thread and posted to the UI thread. done builds a news entry locally from the
 * comment and the user's own details and adds it at the top of the newsfeed and, when present, the
 * wall.
 */
package com.syvitix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PlaceCheckinActivity extends CustomTitleActivity implements View.OnClickListener{
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_checkin);
		((TextView)findViewById(R.id.place_checkin_title)).setText(getIntent().getStringExtra("place_title"));
		((TextView)findViewById(R.id.place_checkin_desc)).setText(getIntent().getStringExtra("place_address"));
		final String mkey="YOUR_MAPS_API_KEY";
		final double lat=getIntent().getDoubleExtra("place_latitude", 0.0);
		final double lon=getIntent().getDoubleExtra("place_longitude", 0.0);
		ImageView img=(ImageView)findViewById(R.id.place_checkin_img);
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen width minus 16dp, capped at 512 pixels: 480 pixels at density 1.5 gives 456.
		final int mapw=Math.min(dm.widthPixels-(int)(16*dm.density), 512);
		((ImageView)findViewById(R.id.place_checkin_icon)).setImageResource(Connector.placeIcons[getIntent().getIntExtra("place_type", 0)-1]);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url="http://maps.google.com/staticmap?key="+mkey;
				url+="&markers="+lat+","+lon+",blue";
				// The image height is fixed at 256 pixels.
				url+="&size="+(mapw<512 ? mapw : 512)+"x"+256;
				Log.d("vk", url);
				byte[] data=Connector.getURL(url);
				// When the download fails, the image view keeps its content.
				if(data==null)
					return;
				final Bitmap img=BitmapFactory.decodeByteArray(data, 0, data.length);
				// The decoded bitmap is set on the UI thread because views can't be touched from
				// this thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ImageView)findViewById(R.id.place_checkin_img)).setImageBitmap(img);
					}
				});
			}
		}).start();
		
		placeID=getIntent().getIntExtra("place_id", 0);
		findViewById(R.id.place_checkin_button).setOnClickListener(this);
	}
	
	int placeID=0;
	@Override
	public void onClick(View v) {
		Connector.checkin(placeID, getIntent().getDoubleExtra("place_latitude", 0), getIntent().getDoubleExtra("place_longitude", 0), this, ((EditText)findViewById(R.id.place_checkin_comment)).getText().toString());
		// Both are disabled after sending, so the comment can't change before done reads it.
		findViewById(R.id.place_checkin_button).setEnabled(false);
		findViewById(R.id.place_checkin_comment).setEnabled(false);
	}
	
	/**
	 * done builds the post locally from the comment field, so it appears without reloading the
	 * feed.
	 */
	public void done(int pid){
		setResult(RESULT_OK);
		finish();
		NewsEntry e=new NewsEntry();
		e.postID=pid;
		e.text=Connector.replaceMentions(((EditText)findViewById(R.id.place_checkin_comment)).getText().toString());
		// Time in seconds, the unit Connector.formatDate receives here.
		e.time_l=(int)(System.currentTimeMillis()/1000l);
		e.userID=e.ownerID=Connector.uid;
		e.userName=Connector.myName;
		e.userPhotoURL=Connector.myPhoto100;
		e.canComment=true;
		e.isLiked=false;
		e.time=Connector.formatDate(getResources(), e.time_l);
		try{
			// Backslashes and quotes in the title are escaped so the JSON text parses; on failure
			// geoData stays unset.
			e.geoData=(JSONObject)new JSONTokener("{\"place\":{\"place_id\":"+placeID+", \"title\":\""+getIntent().getStringExtra("place_title").replace("\\", "\\\\").replace("\"", "\\\"")+"\"}}").nextValue();
		}catch(Exception x){}
		Connector.newsfeedActivity.addNewsAtTop(e);
		// The wall gets the post only when a wall activity exists.
		if(Connector.wallActivity!=null)
			Connector.wallActivity.addPostAtTop(e);
	}
	
}
