/*
 * Lists a user's photo albums and lets the owner create new ones. onCreate builds a list with a
 * centred spinner and calls loadList, whose callback fills list, refreshes the adapter and asks
 * getThumbs for cover URLs. getThumbs hands off to loadThumbs, which fetches bitmaps on a worker
 * thread and refreshes only for albums shown in a row, per visibleIDs. Tapping a row opens that
 * album's photo list, and onActivityResult removes or patches the matching entry from the returned
 * extras. showEditAlbumDialog is static and keeps the chosen privacy in a static field that its
 * Save button copies into the caller's Bundle.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoAlbumsActivity extends CustomTitleActivity {

	ProgressBar progress;

	ListView listview;
	/**
	 * Owner whose albums are shown; 0 when the intent has no uid extra, and 0 or Connector.uid
	 * enables the create button.
	 */
	int uid=0;
	Vector<PhotoAlbum> list=new Vector<PhotoAlbum>();
	/**
	 * Album ids bound to list rows right now; getView swaps a recycled row's old id for its new
	 * one, and loadThumbs checks it to skip refreshes for off-screen albums.
	 */
	Vector<Integer> visibleIDs=new Vector<Integer>();
	/**
	 * Marks results coming back from PhotosListActivity so onActivityResult can tell them apart.
	 */
	private static final int REQUEST_PHOTO_LIST=0x185;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uid=getIntent().getIntExtra("uid", 0);
		if(getIntent().hasExtra("username"))
			setTitle(getResources().getString(R.string.users_albums_title, getIntent().getStringExtra("username")));
		FrameLayout content=new FrameLayout(this);
		content.setBackgroundColor(0xffffffff);
		setContentView(content);
		listview=new ListView(this);
		listview.setAdapter(new AlbumAdapter());
		listview.setCacheColorHint(0xffffffff);
		listview.setDivider(null);
		listview.setVerticalFadingEdgeEnabled(false);
		content.addView(listview);
		progress=new ProgressBar(this);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER;
		progress.setLayoutParams(params);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		content.addView(progress);
		loadList();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				PhotoAlbum album=list.elementAt(position);
				Intent intent=new Intent(PhotoAlbumsActivity.this, PhotosListActivity.class);
				intent.putExtra("aid", album.id);
				intent.putExtra("oid", uid);
				intent.putExtra("album_title", album.title);
				startActivityForResult(intent, REQUEST_PHOTO_LIST);
				try{
					// Looked up by reflection, and any exception is swallowed, so when the call
					// cannot be made the default transition is used.
					Activity.class.getMethod("overridePendingTransition", int.class, int.class).invoke(PhotoAlbumsActivity.this, android.R.anim.fade_in, android.R.anim.fade_out);
				}catch(Exception x){}
			}
		});
		
		if(uid==0 || uid==Connector.uid){
			TitleBarButton btn=new TitleBarButton(this, null, R.drawable.ic_add);
			addViewAtRight(btn);
			btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					showCreateAlbumDialog();
				}
			});
		}
	}

	/**
	 * Shows a non-cancellable progress dialog until the server answers. On success the parsed
	 * album is appended and the list refreshed; a parse error leaves list unchanged. The dialog is
	 * dismissed on both paths.
	 */
	private void createAlbum(String title, String description, int privacy){
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.createAlbum")
			.param("title", title)
			.param("description", description)
			.param("privacy", privacy)
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject resp){
					try{
						JSONObject a=resp.getJSONObject("response");
						PhotoAlbum album=new PhotoAlbum();
						album.title=a.getString("title");
						album.id=a.getInt("aid");
						album.size=a.getInt("size");
						album.thumbID=a.getInt("thumb_id");
						list.add(album);
						update();
					}catch(Exception x){}
					pdlg.dismiss();
				}
				public void fail(int ecode, String emsg){
					pdlg.dismiss();
				}
			})
			.exec(this);
	}
	
	/**
	 * Builds one comma-separated photos request for all covers, e.g. uid 5 with thumb ids 10 and
	 * 12 gives ",5_10,5_12", trimmed to "5_10,5_12".
	 */
	private void getThumbs(){
		if(list.size()==0)
			return;
		String ids="";
		for(PhotoAlbum a:list){
			// A thumb_id of -1 means no cover, so the album keeps a null URL and loadThumbs skips
			// it.
			if(a.thumbID==-1){
				a.thumbURL=null;
			}else{
				ids+=","+uid+"_"+a.thumbID;
			}
		}
		// When no album has a cover no request is sent.
		if(ids.length()==0)
			return;
		ids=ids.substring(1);
		APIRequest req=new APIRequest("photos.getById")
			.param("photos", ids)
			.handler(new APIRequest.APIHandler(){
				public void success(JSONObject resp){
					try{
						JSONArray arr=resp.getJSONArray("response");
						// Each returned pid is matched to the first album whose thumbID equals it.
						for(int i=0;i<arr.length();i++){
							for(PhotoAlbum a:list){
								if(a.thumbID==arr.getJSONObject(i).getInt("pid")){
									a.thumbURL=arr.getJSONObject(i).getString("src");
									break;
								}
							}
						}
					}catch(Exception x){}
					// Runs even after a parse error, so URLs set before the error are still
					// loaded.
					loadThumbs();
				}
				public void fail(int ecode, String emsg){
					Toast.makeText(PhotoAlbumsActivity.this, R.string.err_text, Toast.LENGTH_LONG).show();
				}
			});
		req.exec(this);
	}

	private void loadList(){
		APIRequest req=new APIRequest("photos.getAlbums").param("uid", uid);
		req.handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp){
					try{
						JSONArray albums=resp.getJSONArray("response");
						for(int i=0;i<albums.length();i++){
							JSONObject a=albums.getJSONObject(i);
							PhotoAlbum album=new PhotoAlbum();
							album.title=a.getString("title");
							album.id=a.getInt("aid");
							album.size=a.getInt("size");
							album.thumbID=a.getInt("thumb_id");
							list.add(album);
						}
					}catch(Exception x){}
					// A parse error keeps the albums added before it; the refresh and thumbnail
					// lookup still run and the spinner is hidden either way.
					update();
					getThumbs();
					progress.setVisibility(View.GONE);
			}
			public void fail(int ecode, String emsg){
				progress.setVisibility(View.GONE);
				Toast.makeText(PhotoAlbumsActivity.this, R.string.err_text, Toast.LENGTH_LONG).show();
			}
		});
		req.exec(this);
	}

	/**
	 * Posted to the UI thread because it is called from API callbacks and from the loader thread
	 * in loadThumbs.
	 */
	public void update(){
		runOnUiThread(new Runnable(){
			public void run(){
				((BaseAdapter)listview.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	private class PhotoAlbum{
		String title;
		int id, size, thumbID;
		String thumbURL;
		/**
		 * Written by the loader thread and read by getView on the UI thread.
		 */
		volatile Bitmap thumb;
	}

	private class AlbumAdapter extends BaseAdapter{

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if(convertView==null){
				v=View.inflate(PhotoAlbumsActivity.this, R.layout.photoalbums_item, null);
			}else{
				v=convertView;
				// A recycled row no longer shows its old album, so that id leaves visibleIDs
				// before the new one is added.
				visibleIDs.remove(v.getTag());
			}
			PhotoAlbum album=list.elementAt(position);
			v.setTag(album.id);
			visibleIDs.add(album.id);
			((TextView)v.findViewById(R.id.album_title)).setText(album.title);
			// A positive size gets a plural-aware count; zero shows the no-photos text.
			if(album.size>0)
				((TextView)v.findViewById(R.id.album_qty)).setText(Connector.langPlural(R.array.album_numphotos, album.size, getResources()));
			else
				((TextView)v.findViewById(R.id.album_qty)).setText(R.string.no_photos);
			// Until the loader sets a bitmap the row shows a placeholder; the refresh from update
			// rebinds it.
			if(album.thumb!=null)
				((ImageView)v.findViewById(R.id.album_thumb)).setImageBitmap(album.thumb);
			else
				((ImageView)v.findViewById(R.id.album_thumb)).setImageResource(R.drawable.photo_loading);
			return v;
		}

	}

	private void loadThumbs(){
		new Thread(new Runnable(){
			public void run(){
				// A copy, so albums created or removed meanwhile on the UI thread do not break the walk.
				for(PhotoAlbum a:new Vector<PhotoAlbum>(list)){
					if(a.thumbURL==null)
						continue;
					// Fetched one album at a time on this worker thread.
					a.thumb=ImageCache.get(a.thumbURL);
					// Only albums bound to a row trigger a refresh.
					if(visibleIDs.contains(a.id))
						update();
				}
			}
		}).start();
	}

	/**
	 * The Bundle is filled by the dialog's Save button before this callback reads it.
	 */
	private void showCreateAlbumDialog(){
		final Bundle result=new Bundle();
		showEditAlbumDialog(this, "", "", 0, result, R.string.create_album, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				createAlbum(result.getString("title"), result.getString("descr"), result.getInt("privacy"));
			}
		});
	}
	
	/**
	 * privacyVal must be a valid index into album_privacy_options; it seeds both the button text
	 * and createAlbumPrivacy.
	 */
	public static AlertDialog showEditAlbumDialog(final Context ctx, String titleText, String descrText, int privacyVal, final Bundle result, int titleRes, final DialogInterface.OnClickListener onOK){
		createAlbumPrivacy=privacyVal;
		ScrollView content=new ScrollView(ctx);
		LinearLayout lay=new LinearLayout(ctx);
		lay.setOrientation(LinearLayout.VERTICAL);
		int pad=(int)(7*Connector.displayDensity);
		lay.setPadding(pad, 0, pad, 0);
		final EditText title=new EditText(ctx);
		title.setHint(R.string.create_album_title);
		title.setText(titleText);
		lay.addView(title);
		LinearLayout l1=new LinearLayout(ctx);
		l1.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv=new TextView(ctx);
		tv.setText(R.string.create_album_privacy);
		l1.addView(tv);
		final Button btn=new Button(ctx);
		btn.setText(ctx.getResources().getStringArray(R.array.album_privacy_options)[privacyVal]);
		btn.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		l1.addView(btn);
		lay.addView(l1);
		final EditText descr=new EditText(ctx);
		descr.setHint(R.string.create_album_description);
		descr.setText(descrText);
		lay.addView(descr);
		content.addView(lay);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ctx).setItems(R.array.album_displayable_privacy_options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index picked from the displayable list is used in
						// album_privacy_options, so both arrays must share the same order.
						btn.setText(ctx.getResources().getStringArray(R.array.album_privacy_options)[which]);
						createAlbumPrivacy=which;
					}
				}).setTitle(R.string.create_album_privacy_title).show();
			}
		});
		return new AlertDialog.Builder(ctx)
				.setView(content)
				.setTitle(titleRes)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Values are stored before onOK runs so the callback can read them from
						// the same Bundle.
						result.putString("title", title.getText().toString());
						result.putString("descr", descr.getText().toString());
						result.putInt("privacy", createAlbumPrivacy);
						onOK.onClick(dialog, which);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
	
	/**
	 * Static, so every open edit dialog reads and writes the same privacy value.
	 */
	static int createAlbumPrivacy=0;

	@Override
	public void finish() {
		// Passes the current album count back to whichever activity started this one.
		Intent intent=new Intent();
		intent.putExtra("numAlbums", list.size());
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A deleted album is dropped from the list by its aid.
		if(resultCode==PhotosListActivity.RESULT_ALBUM_DELETED && requestCode==REQUEST_PHOTO_LIST){
			int aid=data.getIntExtra("aid", 0);
			for(PhotoAlbum a:list){
				if(a.id==aid){
					list.remove(a);
					update();
					// Stopping right after remove keeps the for-each from touching its iterator
					// after the Vector changed, which would throw.
					break;
				}
			}
		}
		// Both an edit and a plain OK update the count; the title changes only for an edit.
		if((resultCode==PhotosListActivity.RESULT_ALBUM_EDITED || resultCode==RESULT_OK) && requestCode==REQUEST_PHOTO_LIST){
			int aid=data.getIntExtra("aid", 0);
			String title=data.getStringExtra("title");
			for(PhotoAlbum a:list){
				if(a.id==aid){
					if(resultCode==PhotosListActivity.RESULT_ALBUM_EDITED)
						a.title=title;
					// Keeps the old size when the result carries no nphotos extra.
					a.size=data.getIntExtra("nphotos", a.size);
					update();
					break;
				}
			}
		}
	}
}
