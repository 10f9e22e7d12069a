/*
 * Shows a map centred on the static lat and lon fields, with a pin for the user and pins for
 * nearby check-ins. On every onResume, gotLocation clears the overlays, adds the own-location
 * overlay and calls loadCheckins. The API reply goes to checkinsLoaded, which adds a second
 * overlay of check-in pins. Tapping a check-in pin opens PlaceViewActivity. The title-bar check-in
 * button opens PlaceSelectActivity, and a successful result from it shows a toast.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesActivity extends MapActivity implements android.view.View.OnClickListener{

	CustomTitleActivityImpl impl;
	MapView mapView;
	TitleBarButton btnTag;
	/**
	 * These fields are static so that PlaceSelectActivity reads the same position; onClick treats
	 * 0,0 as having no position.
	 */
	public static double lat, lon;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		Connector.placesActivity=this;
		Connector.currentContext=this;
		super.onCreate(savedInstanceState);
		impl=new CustomTitleActivityImpl(this, R.layout.window_title, false);
		super.setContentView(impl.createContentView(R.layout.places_main));
		
		mapView=(MapView)findViewById(R.id.places_map);
		mapView.setBuiltInZoomControls(true);
		
		btnTag=new TitleBarButton(this, getResources().getString(R.string.checkin), 0);
		impl.addViewAtRight(btnTag);
		btnTag.setOnClickListener(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		impl.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		impl.onResume();
		this.gotLocation(null);
		findViewById(R.id.places_progress).setVisibility(View.GONE);
	}
	
	public void updateLocation(){
	}
	
	public void gotLocation(Location l){
		// GeoPoint takes microdegrees, so 55.75 becomes 55750000. The position comes from the
		// static fields, not from the parameter.
		GeoPoint center1=new GeoPoint((int) (lat*1E6),(int) (lon*1E6));
		mapView.getController().setCenter(center1);
		mapView.getController().setZoom(15);
		List<Overlay>mapOverlays=mapView.getOverlays();
		// Clearing first stops repeated resumes from stacking old overlays.
		mapOverlays.clear();
		
		Drawable pin_d=getResources().getDrawable(R.drawable.map_marker_me);
		MapOverlayProvider overlay=new MapOverlayProvider(pin_d);
		OverlayItem pin=new OverlayItem(center1, null, null);
		overlay.addOverlay(pin);
		mapOverlays.add(overlay);
		
		loadCheckins();
	}
	
	public void loadCheckins(){
		new APIRequest("places.getCheckins")
		.param("latitude", lat+"")
		.param("longitude", lon+"")
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject res){
				checkinsLoaded(res.optJSONArray("response"));
			}
		})
		.exec(this);
	}
	
	public void checkinsLoaded(JSONArray res){
		try{
			List<Overlay>mapOverlays=mapView.getOverlays();
			Drawable pin_d=getResources().getDrawable(R.drawable.map_marker);
			MapOverlayProvider overlay=new MapOverlayProvider(pin_d);
			
			
			// Index 0 of the response is skipped, and check-ins start at index 1.
			for(int i=1;i<res.length();i++){
				JSONObject ch=res.getJSONObject(i);
				GeoPoint clocation=new GeoPoint((int) (ch.getDouble("latitude")*1E6),(int) (ch.getDouble("longitude")*1E6));
				// User id, place id and date are joined with commas into the title so that onTap
				// can recover them, for example "42,7,1000". Every check-in pin gets a non-null
				// title, which keeps it apart from the own-location pin.
				OverlayItem pin=new OverlayItem(clocation, ch.getInt("uid")+","+ch.getInt("place_id")+","+ch.getInt("date"), ch.optString("text"));
				overlay.addOverlay(pin);
			}
			// populate has to run after the items are added, so that ItemizedOverlay rereads size
			// and createItem before it draws.
			overlay._populate();
			mapOverlays.add(overlay);
			mapView.invalidate();
			
		}catch(Exception x){}
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public class MapOverlayProvider extends ItemizedOverlay<OverlayItem> {

		

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		Context mContext;

		public MapOverlayProvider(Drawable defaultMarker) {
			// boundCenterBottom anchors the marker's bottom centre on the pin's point.
			super(boundCenterBottom(defaultMarker));
			mContext=PlacesActivity.this;
		}

		public MapOverlayProvider(Drawable defaultMarker, Context ctx) {
			super(defaultMarker);
			mContext=PlacesActivity.this;
			mContext = ctx;
			populate();
		}
		
		/**
		 * Lets the enclosing activity call the protected populate.
		 */
		public void _populate(){
			populate();
		}

		public void addOverlay(OverlayItem eitem) {
			mOverlays.add(eitem);
			// Repopulating after each addition keeps the overlay's items in step with mOverlays.
			populate();
		}

		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			// Shadow is forced to false, so markers are drawn without a shadow.
			super.draw(canvas, mapView, false);
		}

		protected boolean onTap(int i) {
			// A tap on the own-location pin, the only item without a title, is consumed without
			// opening anything.
			if(mOverlays.get(i).getTitle()==null) return true;
			// title holds "uid,place_id,date"
			OverlayItem it=mOverlays.get(i);
			Intent intent=new Intent(PlacesActivity.this, PlaceViewActivity.class);
			// Each comma-separated part is parsed as an int: "42,7,1000" gives user 42, place 7
			// and time 1000.
			intent.putExtra("user_id", Integer.parseInt(it.getTitle().split(",")[0]));
			intent.putExtra("place_id", Integer.parseInt(it.getTitle().split(",")[1]));
			intent.putExtra("time", Integer.parseInt(it.getTitle().split(",")[2]));
			startActivity(intent);
			return true;
		}

		public int size() {
			return mOverlays.size();
		}

	}

	@Override
	public void onClick(View v) {
		// Check-in is offered only once a non-zero position exists.
		if(lat!=0.0 || lon!=0.0){
			startActivityForResult(new Intent(this, PlaceSelectActivity.class), 100);
		}
	}
	
	@Override
	protected void onActivityResult(int rq, int res, Intent data){
		// Request code 100 matches the launch in onClick. PlaceSelectActivity returns RESULT_OK
		// after a check-in or an added place succeeds.
		if(rq==100 && res==RESULT_OK)
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkin_ok), Toast.LENGTH_LONG).show();
	}
}
