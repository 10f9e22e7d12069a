/*
 * Drives a home-screen widget that shows one cached news post at a time, with next, previous and
 * refresh buttons that send broadcasts back to this same receiver. All widget state lives in
 * static fields (the current RemoteViews, the entries array and the position index), so it carries
 * over between the receiver instances that Android creates for each broadcast. onUpdate and
 * updateIt rebuild the views through initViews and then call either fillData, which binds
 * entries[position], or showInfo, which shows a message instead. doUpdate pushes the views to
 * every widget instance. refresh calls newsfeed.get, and doRefresh rewrites the news table and
 * entries before the redraw from position 0.
 */
package com.syvitix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.HashMap;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsWidget extends AppWidgetProvider {
	/**
	 * Each action is set on a broadcast intent in initViews, and onReceive matches it against the
	 * incoming intent's action.
	 */
	public static final String ACTION_NEXT_POST="NextPost", ACTION_PREV_POST="PrevPost", ACTION_OPEN_POST="OpenPost", 
			ACTION_REFRESH="Refresh", ACTION_INFO_CLICK="InfoClick", ACTION_UPDATE="Update", ACTION_SHOW_ERROR="ShowError";
	/**
	 * initViews replaces this on every update; loadPhoto's thread compares its own views against
	 * it to drop stale photo results.
	 */
	private static RemoteViews views;
	/**
	 * Index into entries; next and previous wrap it around the ends, and update and refresh reset
	 * it to 0.
	 */
	private static int position=0;
	/**
	 * Filled by fillData from the cache table or by doRefresh from a response; fillData only
	 * queries the database while this is empty.
	 */
	private static NewsEntry[] entries={};
	/**
	 * openAppOnInfoClick holds the clickable argument of the last showInfo call and is read when
	 * the info area is tapped.
	 */
	private static boolean loggedIn=false, openAppOnInfoClick=false;
	   
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Moving past the last post wraps to 0; with no entries, position goes to 1 and then
		// straight back to 0.
		if(ACTION_NEXT_POST.equals(intent.getAction())){
			position++;
			if(position >= entries.length)
				position=0;
			Log.d("vk", "position="+position);
			updateIt(context);
		}
		// From 0 this wraps to length-1, which is -1 when nothing is loaded yet; fillData turns
		// that into the last post once it has read the cache.
		if(ACTION_PREV_POST.equals(intent.getAction())){
			position--;
			if(position==-1)
				position=entries.length-1;
			Log.d("vk", "position="+position);
			updateIt(context);
		}
		if(ACTION_REFRESH.equals(intent.getAction())){
			refresh(context);
		}
		// The bounds check keeps a tap on the post from indexing into an empty or shorter entries
		// array.
		if(ACTION_OPEN_POST.equals(intent.getAction()) && position>=0 && position<entries.length){
			Intent _intent=new Intent(context, WallViewActivity.class);
			_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_intent.putExtra("entry", entries[position]);
			context.startActivity(_intent);
		}
		if(ACTION_UPDATE.equals(intent.getAction())){
			position=0;
			updateIt(context);
		}
		if(ACTION_INFO_CLICK.equals(intent.getAction())){
			if(openAppOnInfoClick){
				Intent _intent=new Intent(context, MainActivity.class);
				_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(_intent);
			}
		}
		// refresh's fail handler sends this broadcast so the error toast is shown from a receiver
		// call.
		if(ACTION_SHOW_ERROR.equals(intent.getAction())){
			Toast toast=Toast.makeText(context, context.getResources().getString(R.string.err_text), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	@Override
	public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		initViews(context);
		// initViews has already run this same check, so this block only runs when it found no
		// stored "sid"; then loggedIn stays false.
		if(!Connector.inited){
			SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences((String) null, 0);
			if (sharedPref.contains("sid")){
				Connector.uid=sharedPref.getInt("uid", 0);
				Connector.sid=sharedPref.getString("sid", null);
				Connector.secret=sharedPref.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Connector.uid+"");
				Connector.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Connector.appContext=context.getApplicationContext();
			Connector.res=context.getResources();
			DisplayMetrics dm=new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			Connector.displayDensity=dm.density;
		}
		if(loggedIn){
			fillData(views, context);
		}else{
			showInfo(views, R.string.widget_not_logged_in, context, true, true, true);
		}
		
        // Only the instance ids passed in are updated here, whereas doUpdate targets every
        // instance of this provider.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
	
	private void initViews(Context context){
		// New views for every update, so the shared ones don't pile up actions and bitmaps.
		views=new RemoteViews(context.getPackageName(), R.layout.widget_news);
		if(!Connector.inited){
			SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences((String) null, 0);
			if (sharedPref.contains("sid")){
				Connector.uid=sharedPref.getInt("uid", 0);
				Connector.sid=sharedPref.getString("sid", null);
				Connector.secret=sharedPref.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Connector.uid+"");
				Connector.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Connector.appContext=context.getApplicationContext();
			Connector.res=context.getResources();
			DisplayMetrics dm=new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			Connector.displayDensity=dm.density;
		}
	
		// Every button posts a broadcast back to this class except new post and the logo, which
		// start activities directly. All of them use request code 0 and stay distinct only because
		// their actions or target classes differ.
		Intent intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_NEXT_POST);
		PendingIntent pi=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_next, pi);
		
		intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_PREV_POST);
		pi=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_prev, pi);
		
		intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_REFRESH);
		pi=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_refresh, pi);
		
		intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_OPEN_POST);
		pi=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_post, pi);
		
		intent=new Intent(context, NewPostActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pi=PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_newpost, pi);
		
		intent=new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pi=PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_logo, pi);
		
		intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_INFO_CLICK);
		pi=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_info, pi);
	}
	
	/**
	 * Binds entries[position] into views, first loading every row of the news table, newest first,
	 * when no entries are held. An empty table shows the no-news message; entries[position] then
	 * throws, and the catch shows the same message.
	 */
	public void fillData(RemoteViews views, final Context context) {
		try{
			if(entries==null || entries.length==0){
				Log.d("vk", "querying");
				CacheOpenHelper helper=new CacheOpenHelper(context);
				SQLiteDatabase db=helper.getReadableDatabase();
				Cursor c=db.rawQuery("SELECT * FROM `news` ORDER BY `time` DESC", null);
				if(c.getCount()==0){
					showInfo(NewsWidget.views, R.string.no_news, context, false, false, false);
				}else{
					c.moveToFirst();
					entries=new NewsEntry[c.getCount()];
					int i=0;
					do{
						entries[i]=new NewsEntry();
						entries[i].readFromSQLite(c, context);
						i++;
					}while(c.moveToNext());
					// A step back taken before the posts were read wraps to the last one.
					if(position<0)
						position=entries.length-1;
				}
				c.close();
				db.close();
				helper.close();
			}
			// With 3 entries and position 2, this is the oldest of the three, because the rows
			// were read in descending time order.
			final NewsEntry e=entries[position];
			
			views.setViewVisibility(R.id.w_news_post, View.VISIBLE);
			views.setViewVisibility(R.id.w_news_info, View.GONE);
			views.setViewVisibility(R.id.w_news_btn_newpost, View.VISIBLE);
			views.setViewVisibility(R.id.w_news_btn_next_disabled, View.GONE);
			views.setViewVisibility(R.id.w_news_btn_prev_disabled, View.GONE);
			views.setViewVisibility(R.id.w_news_btn_refresh_disabled, View.GONE);
			views.setViewVisibility(R.id.w_news_btn_next, View.VISIBLE);
			views.setViewVisibility(R.id.w_news_btn_prev, View.VISIBLE);
			views.setViewVisibility(R.id.w_news_btn_refresh, View.VISIBLE);
			
			views.setTextViewText(R.id.w_news_username, e.userName);
			// The text is shortened and its links restyled before it is parsed as HTML.
			views.setTextViewText(R.id.w_news_text, Html.fromHtml(preprocessText(e.text)));
			views.setTextViewText(R.id.w_news_time, Connector.formatDate(context.getResources(), e.time_l));
			
			// An empty post text collapses the text view, so only the name, time and attachment
			// remain.
			if(e.text.length()>0){
				views.setViewVisibility(R.id.w_news_text, View.VISIBLE);
			}else{
				views.setViewVisibility(R.id.w_news_text, View.GONE);
			}
			
			// Attachment codes 1 to 5 each pick their own icon, and any other positive code gets
			// the document icon; 0 or below hides the attachment row.
			if(e.attachType>0){
				views.setViewVisibility(R.id.w_news_attach, View.VISIBLE);
				views.setTextViewText(R.id.w_news_attach_title, e.attachTitle);
				switch(e.attachType){
				case 3:
					views.setImageViewResource(R.id.w_news_attach_icon, R.drawable.ic_audio);
					break;
				case 5:
					views.setImageViewResource(R.id.w_news_attach_icon, R.drawable.ic_link_up);
					break;
				case 1:
					views.setImageViewResource(R.id.w_news_attach_icon, R.drawable.ic_photo);
					break;
				case 4:
					views.setImageViewResource(R.id.w_news_attach_icon, R.drawable.ic_poll_up);
					break;
				case 2:
					views.setImageViewResource(R.id.w_news_attach_icon, R.drawable.ic_video);
					break;
				default:
					views.setImageViewResource(R.id.w_news_attach_icon, R.drawable.ic_doc_up);
					break;
				}
			}else{
				views.setViewVisibility(R.id.w_news_attach, View.GONE);
			}
			
			loadPhoto(views, e.userPhotoURL, context);
			
		}catch(Exception x){
			showInfo(NewsWidget.views, R.string.no_news, context, false, false, false);
			Log.w("vk", x);
		}
	}
	
	
	/**
	 * A cached photo is set at once. Otherwise a placeholder is shown and a new thread calls
	 * ImageCache.get, sets the bitmap and pushes the whole widget again through doUpdate.
	 */
	private void loadPhoto(final RemoteViews rv, final String url, final Context context){
		if(ImageCache.isInCache(url)){
			rv.setImageViewBitmap(R.id.w_news_photo, ImageCache.get(url));
		}else{
			rv.setImageViewResource(R.id.w_news_photo, R.drawable.photo_loading);
			new Thread(new Runnable(){
				public void run(){
					Bitmap bmp=ImageCache.get(url);
					// Views made since then load their own photo, maybe for another post.
					if(rv!=views) return;
					rv.setImageViewBitmap(R.id.w_news_photo, bmp);
					doUpdate(context);
				}
			}).start();
		}
	}
	
	/**
	 * Turns each anchor tag into a coloured font tag that keeps only the link text, then cuts the
	 * result at 300 characters. A 350-character result becomes its first 300 characters plus
	 * "...", 303 in all.
	 */
	private String preprocessText(String text){
		String text2=text.replaceAll("<a href=[\"'][^\"]+[\"']>([^<]+)</a>", "<font color='#2B587A'>$1</font>");
		if(text2.length()>300)
			return text2.substring(0, 300)+"...";
		return text2;
	}
	
	/**
	 * Pushes a "refreshing" message at once, with the refresh button swapped for its disabled
	 * twin, then requests 20 posts from the newsfeed.
	 */
	private void refresh(final Context context){
		initViews(context);
		showInfo(views, R.string.refreshing, context, false, false, true);
		doUpdate(context);
		new APIRequest("newsfeed.get").param("count", "20").param("filters", "post").handler(new APIRequest.APIHandler(){

			@Override
			public void success(JSONObject r) {
				// doRefresh replaces entries, so the fillData below binds the new posts without
				// querying the database.
				NewsWidget.this.doRefresh(r, context);
				position=0;
				fillData(views, context);
				doUpdate(context);
			}

			@Override
			public void fail(int ecode, String emsg) {
				// The error is shown through an ACTION_SHOW_ERROR broadcast, and the widget is
				// then redrawn from whatever entries it still holds.
				Intent intent=new Intent(context, NewsWidget.class);
				intent.setAction(ACTION_SHOW_ERROR);
				context.sendBroadcast(intent);
				position=0;
				fillData(views, context);
				doUpdate(context);
			}
		}).exec();
	}
	
	/**
	 * Builds name and photo maps keyed by user id for profiles and by negative group id for groups
	 * (group 42 is stored under -42), which NewsEntry uses to resolve each item's "source_id". It
	 * then empties the news table and writes every parsed item both to the table and to entries.
	 */
	private void doRefresh(JSONObject r, Context context){
		try{
			HashMap<Integer, String> names=new HashMap<Integer, String>();
			HashMap<Integer, String> photos=new HashMap<Integer, String>();
			JSONArray wall=r.getJSONObject("response").optJSONArray("items");
			JSONArray profiles=r.getJSONObject("response").optJSONArray("profiles");
			JSONArray groups=r.getJSONObject("response").optJSONArray("groups");
			CacheOpenHelper helper=new CacheOpenHelper(context);
			SQLiteDatabase db=helper.getReadableDatabase();
			db.execSQL("DELETE FROM `news`");
			if(profiles!=null){
				for(int i=0; i<profiles.length(); i++){
					JSONObject p=profiles.getJSONObject(i);
					names.put(p.getInt("uid"), p.getString("first_name")+" "+p.getString("last_name"));
					// Screens with a density above 1 get the "photo_medium_rec" field instead of
					// "photo".
					photos.put(p.getInt("uid"), p.getString(Connector.displayDensity>1f ? "photo_medium_rec" : "photo"));
				}
			}
			if(groups!=null){
				for(int i=0; i<groups.length(); i++){
					JSONObject g=groups.getJSONObject(i);
					names.put(-g.getInt("gid"), g.getString("name"));
					photos.put(-g.getInt("gid"), g.getString("photo"));
				}
			}
			entries=new NewsEntry[wall.length()];
			for(int i=0; i<wall.length(); i++){
				NewsEntry e=new NewsEntry(wall.getJSONObject(i), names, photos, "source_id", "post_id");
				e.writeToSQLite(db, "news");
				entries[i]=e;
			}
			db.close();
			helper.close();
		}catch(Exception x){
			// A parse or database failure is only logged, so entries may hold only the items read
			// before the failure.
			Log.w("vk", x);
		}
	}
	
	/**
	 * Called for the next, previous and update actions: it rebuilds the views, checks the stored
	 * session and pushes the result to every instance.
	 */
	public void updateIt(final Context context){
		initViews(context);
		
		if(!Connector.inited || !loggedIn){
			// Clearing entries here makes fillData reload the posts from the cache table on this
			// pass.
			entries=new NewsEntry[0];
			SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences((String) null, 0);
			if (sharedPref.contains("sid")){
				Connector.uid=sharedPref.getInt("uid", 0);
				Connector.sid=sharedPref.getString("sid", null);
				Connector.secret=sharedPref.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Connector.uid+"");
				Connector.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Connector.appContext=context.getApplicationContext();
			Connector.res=context.getResources();
			DisplayMetrics dm=new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			Connector.displayDensity=dm.density;
		}else{
			// re-check whether the session is still stored
			if(context.getApplicationContext().getSharedPreferences((String) null, 0).contains("sid")){
				loggedIn=true;
			}else{
				loggedIn=false;
			}
		}
		if(loggedIn){
			fillData(views, context);
		}else{
			showInfo(views, R.string.widget_not_logged_in, context, true, true, true);
		}
		doUpdate(context);
	}
	
	/**
	 * Switches the layout to message mode: the post is hidden, the info text is shown, and next
	 * and previous are swapped for their disabled versions. hideRefresh picks between the refresh
	 * button and its disabled twin.
	 */
	public void showInfo(RemoteViews rv, int stringID, Context context, boolean hideNewPost, boolean clickable, boolean hideRefresh){
		// A null rv falls back to the shared views, made anew.
		if(rv==null){
			initViews(context);
			rv=views;
		}
		rv.setViewVisibility(R.id.w_news_post, View.GONE);
		rv.setViewVisibility(R.id.w_news_info, View.VISIBLE);
		if(hideNewPost)
			rv.setViewVisibility(R.id.w_news_btn_newpost, View.INVISIBLE);
		// Only the "not logged in" message passes true, so tapping it opens MainActivity; other
		// messages ignore taps.
		openAppOnInfoClick=clickable;
		rv.setTextViewText(R.id.w_news_info_text, context.getResources().getString(stringID));
		rv.setViewVisibility(R.id.w_news_btn_next_disabled, View.VISIBLE);
		rv.setViewVisibility(R.id.w_news_btn_prev_disabled, View.VISIBLE);
		rv.setViewVisibility(R.id.w_news_btn_refresh_disabled, hideRefresh ? View.VISIBLE : View.GONE);
		rv.setViewVisibility(R.id.w_news_btn_next, View.GONE);
		rv.setViewVisibility(R.id.w_news_btn_prev, View.GONE);
		rv.setViewVisibility(R.id.w_news_btn_refresh, hideRefresh ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Sends the shared views to all widget instances of this provider. A failure is logged and the
	 * widget keeps its previous content.
	 */
	private void doUpdate(Context context){
		try{
			AppWidgetManager manager=AppWidgetManager.getInstance(context);
			manager.updateAppWidget(new ComponentName(context, NewsWidget.class), views);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
	
	/**
	 * Opens the database "cache" at version 1; onCreate creates no tables and only sets inited to
	 * false, and onUpgrade does nothing.
	 */
	public class CacheOpenHelper extends SQLiteOpenHelper{
		boolean inited=true;
		public CacheOpenHelper(Context context){
			super(context.getApplicationContext(), "cache", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			inited=false;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
}
