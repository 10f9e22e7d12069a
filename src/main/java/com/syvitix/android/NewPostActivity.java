/*
 * Composer for a status update or a wall post, started from the app, a widget or a share intent.
 * onCreate prefills the text from intent extras and wires the title-bar buttons, photo picking and
 * mention insertion. It can also open the camera or gallery straight away. Send copies the text
 * into fields, finishes the screen and then posts. A photo goes to UploaderService, and plain text
 * goes to wall.post. On success a local NewsEntry is added to the open feed and wall screens, and
 * on failure this activity is kept in Connector.errPosts behind an error notification.
 * Connector.updateStatusActivity points here while the screen exists, so the friend loader can
 * enable mentions.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class NewPostActivity extends CustomTitleActivity {
	/**
	 * Separate request codes let onActivityResult tell the three pickers apart.
	 */
	private static final int REQUEST_CAMERA=1, REQUEST_GALLERY=2, REQUEST_MENTION=3;
	EditText edit;
	View mentionBtn;
	/**
	 * photo is the attached image, null when there is none. cameraURI is where the camera is asked
	 * to write, kept until its result comes back.
	 */
	Uri photo=null, cameraURI;
	/**
	 * Wall the post goes to. 0 from the intent becomes the own uid in onCreate.
	 */
	int ownerID;
	// Kept apart from the views, because post() may run again after the screen has closed.
	String message, link=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ownerID=getIntent().getIntExtra("uid", 0);
		// The title is chosen before 0 is replaced below, so 0 and the own uid both give the
		// status title.
		setTitle(ownerID!=0 && ownerID!=Connector.uid ? R.string.post_to_wall : R.string.new_status);
		setContentView(R.layout.update_status);
		// The widget and the share screen start this without MainActivity.
		impl.initGlobal();
		// The own wall tab passes 0.
		if(ownerID==0)
			ownerID=Connector.uid;
		Connector.updateStatusActivity=this;
		edit=(EditText)findViewById(R.id.status_text_edit);
		edit.setHint(ownerID==Connector.uid ? R.string.whats_new : R.string.msg_hint);
		// A shared link comes as "text" with its page title as "link_title".
		if(getIntent().hasExtra("link_title")){
			// The link stays out of the edit box and is added to the message on send.
			link=getIntent().getStringExtra("text");
			findViewById(R.id.newpost_share_panel).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.newpost_share_text)).setText(getIntent().getStringExtra("link_title"));
			((TextView)findViewById(R.id.newpost_share_subtext)).setText(link);
		}else if(getIntent().hasExtra("text")){
			// Plain shared text is only prefilled and stays editable.
			edit.setText(getIntent().getStringExtra("text"));
		}
		// A missing extra passes null, which hides the attachment panel.
		setPhoto((Uri)getIntent().getParcelableExtra("photoURI"));
		
		TitleBarButton cancelBtn=new TitleBarButton(this, getResources().getString(R.string.cancel), 0);
		addViewAtLeft(cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		TitleBarButton sendBtn=new TitleBarButton(this, getResources().getString(R.string.send), 0);
		addViewAtRight(sendBtn);
		sendBtn.setActiveBG();
		sendBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				message=edit.getText().toString();
				// For example, text "hi" with link L gives "hi\nL", and empty text gives just L.
				if(link!=null)
					message=message.length()>0 ? message+"\n"+link : link;
				// finish() only schedules the close, so the post below still goes out.
				finish();
				post();
			}
		});
		findViewById(R.id.update_btn_add_photo).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// As in NewsfeedActivity: without a camera the gallery opens directly.
				if(Integer.parseInt(Build.VERSION.SDK)>=5 && !Connector.hasSysFeature(getPackageManager(), "android.hardware.camera")){
					// 2 is pickPhoto's gallery code.
					pickPhoto(2);
					return;
				}
				new AlertDialog.Builder(NewPostActivity.this)
				.setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// Menu item 0 maps to 1, the camera, and item 1 maps to 2, the gallery.
						pickPhoto(which+1);
					}
				})
				.setTitle(photo==null ? R.string.add_photo_title : R.string.replace_photo_title).show();
			}
		});
		findViewById(R.id.update_remove_photo_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				setPhoto(null);
			}
		});
		// Mentions pick from Connector.friends, which may still be loading.
		mentionBtn=findViewById(R.id.update_btn_add_mention);
		// Starts disabled when the friend list is still empty; friendListLoaded enables it later.
		mentionBtn.setEnabled(Connector.friends.size()>0);
		mentionBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				startActivityForResult(new Intent(NewPostActivity.this, FriendSelectActivity.class), REQUEST_MENTION);
			}
		});
		// "qp" 1 opens the camera and 2 the gallery straight away.
		if(getIntent().getIntExtra("qp", 0)>0)
			pickPhoto(getIntent().getIntExtra("qp", 0));
	}
	
	@Override
	public void onDestroy(){
		Connector.updateStatusActivity=null;
		super.onDestroy();
	}
	
	private void pickPhoto(int qp){
		if(qp==1){
			// The file name is built from the current time, so each shot gets its own file.
			cameraURI=Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "vk_"+System.currentTimeMillis()+".jpg"));
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraURI), REQUEST_CAMERA);
		}else{
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
		}
	}
	
	private void setPhoto(Uri uri){
		photo=uri;
		// The container is hidden before the early return, so clearing the photo also removes the
		// preview.
		findViewById(R.id.update_attach_container).setVisibility(uri!=null ? View.VISIBLE : View.GONE);
		if(uri==null)
			return;
		try{
			// A thumbnail about 100dp on its long side.
			BitmapFactory.Options opts=new BitmapFactory.Options();
			// The first decode reads only the image size and allocates no pixels.
			opts.inJustDecodeBounds=true;
			InputStream in=getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// Integer division gives the sample size. For example, a 2000px long side with
			// scale(100)=200 gives 10; BitmapFactory treats values below 1 as 1.
			opts.inSampleSize=Math.max(opts.outWidth, opts.outHeight)/Connector.scale(100);
			opts.inJustDecodeBounds=false;
			// Opened again because the first decode consumed the stream.
			in=getContentResolver().openInputStream(uri);
			((ImageView)findViewById(R.id.update_photo_view)).setImageBitmap(BitmapFactory.decodeStream(in, null, opts));
			in.close();
		}catch(Exception x){
			// A failed preview is only logged. photo stays set, so the post still carries it.
			Log.w("vk", x);
		}
	}
	
	@Override
	protected void onActivityResult(int req, int res, Intent data){
		// A cancelled picker leaves the photo and the text as they were.
		if(res!=RESULT_OK)
			return;
		if(req==REQUEST_CAMERA)
			setPhoto(cameraURI);
		if(req==REQUEST_GALLERY)
			setPhoto(data.getData());
		if(req==REQUEST_MENTION){
			// Connector.replaceMentions turns this into a profile link.
			UserProfile p=(UserProfile)data.getParcelableExtra("profile");
			// Inserts at the cursor, or at the start when there is no selection (-1). For example,
			// uid 5 gives "[id5|" plus the name, "] " and a space.
			edit.getText().insert(Math.max(edit.getSelectionStart(), 0), "[id"+p.uid+"|"+p.fullName+"] ");
		}
	}
	
	public void friendListLoaded(){
		// Connector calls this from its loading thread.
		runOnUiThread(new Runnable(){
			public void run(){
				mentionBtn.setEnabled(true);
			}
		});
	}
	
	/**
	 * A photo post goes to UploaderService, which posts it and updates the feeds itself. A text post
	 * that fails is kept in Connector.errPosts and offered again from notification 200.
	 */
	public void post(){
		if(photo!=null){
			HashMap<String, String> params=new HashMap<String, String>();
			// owner_id and message go to the service in req_params instead of being posted here.
			params.put("owner_id", ownerID+"");
			params.put("message", message);
			Intent i=new Intent(this, UploaderService.class);
			i.putExtra("file", photo.toString());
			i.putExtra("type", UploaderService.TYPE_WALL_PHOTO);
			i.putExtra("req_params", params);
			startService(i);
			return;
		}
		new APIRequest("wall.post").param("owner_id", ownerID).param("message", message)
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp){
				Toast.makeText(NewPostActivity.this, R.string.update_ok, Toast.LENGTH_SHORT).show();
				NewsEntry e=new NewsEntry();
				// Only post_id comes from the answer. The rest of the entry is filled in locally,
				// so the new post shows without reloading the feed.
				e.postID=resp.optJSONObject("response").optInt("post_id");
				e.text=Connector.replaceMentions(message);
				// Unix seconds, the same unit as time_l from the API.
				e.time_l=(int)(System.currentTimeMillis()/1000);
				e.userID=Connector.uid;
				e.ownerID=ownerID;
				e.userName=Connector.myName;
				e.userPhotoURL=Connector.myPhoto100;
				e.canComment=true;
				e.time=Connector.formatDate(getResources(), e.time_l);
				// As in UploaderService; the feed is missing when the widget started this.
				if(ownerID==Connector.uid && Connector.newsfeedActivity!=null && !Connector.newsfeedActivity.displayComments){
					Connector.newsfeedActivity.addNewsAtTop(e);
					if(Connector.wallActivity!=null)
						Connector.wallActivity.addPostAtTop(e);
				}
				// A wall screen in front that shows this owner's wall also gets the post.
				if(Connector.currentContext instanceof WallActivity && ((WallActivity)Connector.currentContext).wallID==ownerID)
					((WallActivity)Connector.currentContext).addPostAtTop(e);
			}
			public void fail(int ecode, String emsg){
				// The index is incremented before use, so the map entry and the notification's
				// extra carry the same new index.
				Connector.errPosts.put(++Connector.maxErrIdx, NewPostActivity.this);
				Intent intent=new Intent(NewPostActivity.this, UploadErrorActivity.class);
				intent.putExtra("idx", Connector.maxErrIdx);
				// The fixed notification id 200 means a later failure replaces the earlier
				// notification, while each activity stays in errPosts under its own index.
				Notification n=new Notification(android.R.drawable.stat_notify_error, getResources().getString(R.string.uploading_photo_err), System.currentTimeMillis());
				n.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), getResources().getString(R.string.uploading_photo_err_notify), PendingIntent.getActivity(NewPostActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				// Auto-cancel removes the notification when it is tapped.
				n.flags|=Notification.FLAG_AUTO_CANCEL;
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(200, n);
			}
		}).exec(this);
	}
}
