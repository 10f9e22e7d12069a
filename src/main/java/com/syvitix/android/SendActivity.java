/*
 * Receives content shared from other apps and routes it by kind. A stream extra with a content Uri
 * is sorted by its MIME type, a file Uri outside the app's data directory by its file extension,
 * and a text-only share becomes a new post. Images open NewPostActivity, audio and documents are
 * handed straight to UploaderService, and video first asks for a title and description in a
 * dialog. The activity closes itself at the end of onCreate unless the video dialog is open, in
 * which case each dialog outcome closes it.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

public class SendActivity extends Activity {

	/**
	 * Extension lists checked in the order image, audio, video, document; an extension in more
	 * than one list goes to the first branch that matches.
	 */
	private static final String[] imageExtensions={"jpg", "jpeg", "png", "gif"};
	private static final String[] audioExtensions={"mp3"};
	private static final String[] videoExtensions={"avi", "mp4", "3gp", "mpeg", "mov", "flv", "wmv"};
	private static final String[] docExtensions={"doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "pdf", "png", "jpg", "gif", "psd", "mp3", "djvu", "fb2", "ps"};
	/**
	 * Cleared only when the video dialog is shown, so onCreate leaves the activity open for it.
	 */
	boolean needFinish=true;

	/**
	 * Reads the media title column of the first row; callers catch any failure and leave the title
	 * box empty.
	 */
	private String getTitleFromURI(Uri uri){
		String[] proj={MediaStore.Video.Media.TITLE};
		Cursor cur=managedQuery(uri, proj, null, null, null);
		int ci=cur.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
		cur.moveToFirst();
		return cur.getString(ci);
	}

	/**
	 * Compares canonical paths, so ".." or links inside the path cannot hide a file under the data
	 * directory. Any error counts as inside, so the share is refused.
	 */
	private boolean isInAppDataDir(Uri uri){
		try{
			String path=new File(uri.getPath()).getCanonicalPath();
			String dataDir=new File(getApplicationInfo().dataDir).getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir+File.separator);
		}catch(Exception x){
			return true;
		}
	}

	private boolean isInArray(String ext, String[] arr){
		for(String s:arr)
			if(s.equals(ext)) return true;
		return false;
	}

	private void notSupported(){
		Toast.makeText(this, R.string.share_unsupported, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		try{
			// Looked up by reflection so a missing method or any call failure is ignored and the
			// default transition stays.
			Activity.class.getMethod("overridePendingTransition", int.class, int.class).invoke(this, 0, 0);
		}catch(Exception e){}
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		if(intent.hasExtra(Intent.EXTRA_STREAM)){
			Uri uri=(Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(uri.getScheme().equals("content")){
				String type=getContentResolver().getType(uri);
				Log.i("vk", "Send Type="+type);
				// A content Uri with no type, or with a type none of the branches match, gets no
				// message and the activity just closes.
				if(type!=null){
					if(type.startsWith("image/")){
						Intent nint=new Intent(this, NewPostActivity.class);
						nint.putExtra("photoURI", uri);
						if(intent.hasExtra(Intent.EXTRA_TEXT))
							nint.putExtra("text", intent.getStringExtra(Intent.EXTRA_TEXT));
						startActivity(nint);
					}else if(type.equals("audio/mpeg")){
						new CustomTitleActivityImpl(this, 0, false).initGlobal();
						Intent i=new Intent(this, UploaderService.class);
						i.putExtra("file", uri.toString());
						i.putExtra("req_params", new HashMap<String, String>());
						i.putExtra("type", UploaderService.TYPE_AUDIO);
						startService(i);
					}else if(type.startsWith("video/")){
						new CustomTitleActivityImpl(this, 0, false).initGlobal();
						needFinish=false;
						showVideoDialog();
					}
				}
			}else if(uri.getScheme().equals("file") && !isInAppDataDir(uri)){
				String stype=uri.getLastPathSegment();
				if(stype==null)
					return;
				// The text after the last dot, lowercased: "Clip.MP4" gives "mp4". A name with no
				// dot gives the whole name, which matches no list and is reported as unsupported.
				String[] path=stype.split("\\.");
				stype=path[path.length-1].toLowerCase();
				if(isInArray(stype, imageExtensions)){
					Intent nint=new Intent(this, NewPostActivity.class);
					nint.putExtra("photoURI", uri);
					startActivity(nint);
				}else if(isInArray(stype, audioExtensions)){
					new CustomTitleActivityImpl(this, 0, false).initGlobal();
					Intent i=new Intent(this, UploaderService.class);
					i.putExtra("file", uri.toString());
					i.putExtra("req_params", new HashMap<String, String>());
					i.putExtra("type", UploaderService.TYPE_AUDIO);
					startService(i);
				}else if(isInArray(stype, videoExtensions)){
					new CustomTitleActivityImpl(this, 0, false).initGlobal();
					needFinish=false;
					showVideoDialog();
				}else if(isInArray(stype, docExtensions)){
					new CustomTitleActivityImpl(this, 0, false).initGlobal();
					Intent i=new Intent(this, UploaderService.class);
					i.putExtra("file", uri.toString());
					i.putExtra("req_params", new HashMap<String, String>());
					i.putExtra("type", UploaderService.TYPE_DOCUMENT);
					startService(i);
				}else{
					notSupported();
				}
			}else{
				notSupported();
			}
		}else if(intent.hasExtra(Intent.EXTRA_TEXT)){
			Intent nint=new Intent(this, NewPostActivity.class);
			nint.putExtra("text", intent.getStringExtra(Intent.EXTRA_TEXT));
			if(intent.hasExtra(Intent.EXTRA_SUBJECT))
				nint.putExtra("link_title", intent.getStringExtra(Intent.EXTRA_SUBJECT));
			startActivity(nint);
		}else{
			notSupported();
		}
		if(needFinish)
			finish();
	}

	/**
	 * Builds a padded form with a title box, filled from the media title when it can be read, and
	 * a description box. OK sends the stream Uri with the name and description as request
	 * parameters for a video upload.
	 */
	public void showVideoDialog(){
		LinearLayout lin=new LinearLayout(this);
		lin.setPadding((int)(7*Connector.displayDensity), (int)(7*Connector.displayDensity), (int)(7*Connector.displayDensity), (int)(7*Connector.displayDensity));
		lin.setOrientation(LinearLayout.VERTICAL);
		final EditText titleEdit=new EditText(this);
		titleEdit.setHint(R.string.share_video_name);
		lin.addView(titleEdit);
		try{
			titleEdit.setText(getTitleFromURI((Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM)));
		}catch(Exception x){}
		final EditText descrEdit=new EditText(this);
		descrEdit.setHint(R.string.share_video_description);
		lin.addView(descrEdit);
		new AlertDialog.Builder(this).setTitle(R.string.share_video_title).setView(lin).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				Intent i=new Intent(SendActivity.this, UploaderService.class);
				i.putExtra("file", getIntent().getParcelableExtra(Intent.EXTRA_STREAM).toString());
				HashMap<String, String> params=new HashMap<String, String>();
				params.put("name", titleEdit.getText().toString());
				params.put("description", descrEdit.getText().toString());
				i.putExtra("req_params", params);
				i.putExtra("type", UploaderService.TYPE_VIDEO);
				startService(i);
				finish();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				finish();
			}
		}).show();
	}
}
