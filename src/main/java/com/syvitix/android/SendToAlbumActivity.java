/*
 * Lets a user pick a photo album for images shared into the app, then hands the shared files off
 * for upload. onCreate shows a blank screen and a progress dialog while photos.getAlbums loads,
 * and showDialog then lists the albums. A pick goes either to doSend or first to
 * createAlbumAndSend, which creates an album and then calls doSend. doSend reads the launching
 * intent kept in the intent field, so that field must be set in onCreate before any send.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendToAlbumActivity extends Activity {
	Intent intent;
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Called by reflection with both animations set to 0, so the activity opens without a
			// transition; if the lookup or the call fails, the exception is ignored.
			Activity.class.getMethod("overridePendingTransition", int.class, int.class).invoke(this, 0, 0);
		} catch(Exception x) {
		}
		super.onCreate(savedInstanceState);
		intent=getIntent();
		setContentView(new View(this));
		new CustomTitleActivityImpl(this, 0, false).initGlobal();
		final ProgressDialog pdlg=new ProgressDialog(this);
		pdlg.setCancelable(false);
		pdlg.setMessage(getResources().getString(R.string.loading));
		pdlg.show();
		new APIRequest("photos.getAlbums")
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp){
				try{
					JSONArray ja=resp.optJSONArray("response");
					// Without a response array the lists get one slot, holding a new-album entry
					// with aid -1; with an array of, say, three albums they hold those three and
					// no new-album entry.
					final String[] atitles=new String[ja!=null?ja.length():1];
					final int[] aids=new int[atitles.length];
					if(ja!=null){
						for(int i=0; i<ja.length(); i++){
							atitles[i]=ja.getJSONObject(i).getString("title");
							aids[i]=ja.getJSONObject(i).getInt("aid");
						}
					}else{
						atitles[0]=getResources().getString(R.string.new_album);
						aids[0]=-1;
					}
					pdlg.dismiss();
					runOnUiThread(new Runnable(){
						public void run(){
							showDialog(atitles, aids);
						}
					});
				}catch(Exception x){
					// A parse failure closes the dialog and the activity and only logs the
					// exception.
					pdlg.dismiss();
					finish();
					Log.w("vk", x);
				}
			}
			public void fail(int ecode, String emsg){
				pdlg.dismiss();
				finish();
				Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	/**
	 * Item clicks finish the activity first; doSend still runs afterwards because it only reads
	 * the stored intent and starts another component. An aid of -1 marks the entry that creates a
	 * new album.
	 */
	public void showDialog(final String[] atitles, final int[] aids){
		AlertDialog.Builder bldr=new AlertDialog.Builder(this);
		bldr.setTitle(R.string.select_album)
		.setItems(atitles, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
				if(aids[arg1]==-1){
					createAlbumAndSend();
				}else{
					doSend(aids[arg1], atitles[arg1]);
				}
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dlg){
				finish();
			}
		})
		.show();
	}
	public void doSend(int aid, String title){
		// Multiple shared streams go to UploaderService as a list, a single stream opens
		// SendSinglePhotoActivity, and any other action sends nothing. Both paths pass the album
		// id as a decimal string under "aid", so 42 becomes "42".
		if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
			List<Parcelable> uris=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			Intent ii=new Intent(this, UploaderService.class);
			ii.putParcelableArrayListExtra("files", (ArrayList<Parcelable>)uris);
			HashMap<String,String> req=new HashMap<String,String>();
			req.put("aid", aid+"");
			ii.putExtra("req_params", req);
			ii.putExtra("info", title);
			ii.putExtra("type", UploaderService.TYPE_ALBUM_PHOTO);
			startService(ii);
		}else if(Intent.ACTION_SEND.equals(intent.getAction())){
			Uri file=intent.getParcelableExtra(Intent.EXTRA_STREAM);
			Intent ii=new Intent(this, SendSinglePhotoActivity.class); 
			ii.putExtra("file", file);
			HashMap<String,String> req=new HashMap<String,String>();
			req.put("aid", aid+"");
			ii.putExtra("req_params", req);
			ii.putExtra("info", title);
			startActivity(ii);
		}
	}
	private void createAlbumAndSend(){
		APIRequest req=new APIRequest("photos.createAlbum")
		.param("title", getResources().getString(R.string.new_album_title))
		.handler(new APIRequest.APIHandler(){
			
			public void success(JSONObject resp){
				try{
					// The new album's id is read from response.aid, and the same localized title
					// used to create the album is passed on as the upload info.
					JSONObject rr=resp.getJSONObject("response");
					int aid=rr.getInt("aid");
					doSend(aid, getResources().getString(R.string.new_album_title));
				}catch(Exception x){}
			}
			
			public void fail(int ecode, String emsg){
                Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
            }
		});
		req.exec(this);
	}
}
