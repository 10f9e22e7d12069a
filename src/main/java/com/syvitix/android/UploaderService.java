/*
 * Queues file uploads from start intents and drains them one at a time on a single worker thread.
 * Each task steps through four stages: asking the API for an upload URL, posting the file as a
 * multipart body, a save call that registers the upload, and a finishing call (a wall post or a
 * caption edit). A task's state records the last stage it reached, and a failed task keeps that
 * state. The static queues are shared across service instances in the process. A RETRY intent from
 * the failure notification re-queues failed tasks, so they resume at the stage that failed, while
 * progress, done and failure notifications show the outcome.
 */
package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploaderService extends Service implements Runnable{

	/**
	 * Static, so queued tasks persist across service instances in the process; onStartCommand
	 * appends on the main thread while run() removes from the worker thread.
	 */
	private static Vector<UploadTask> taskQueue=new Vector<UploadTask>();
	/**
	 * A failed task is stored with the state it failed in, so retryAll resumes it at that stage
	 * rather than from the start.
	 */
	private static Vector<UploadTask> failedTasks=new Vector<UploadTask>();
	private static final int ID_NOTIFICATION_PROGRESS=323;
	private static final int ID_NOTIFICATION_DONE=324;
	private static final int ID_NOTIFICATION_FAIL=325;
	/**
	 * Set by startThread before the worker starts; onStartCommand reads it to pick the toast text
	 * and to decide whether the counter needs refreshing.
	 */
	private boolean running=false;
	/**
	 * Tasks already processed in the current worker run, whether they succeeded or failed; it
	 * feeds the "n/total" counter and is reset once the queue drains.
	 */
	private int nDone=0;
	/**
	 * Set when tasks arrive while the worker is busy, so the next updateProgress rewrites the
	 * counter with the larger total.
	 */
	private boolean needUpdateNumber=false;
	/**
	 * Rebuilt by showProgress for each task and reused by updateProgress until the next task.
	 */
	private RemoteViews uploadView;
	private Notification notification;
	
	/**
	 * processTask advances state only after a stage succeeds; a new UploadTask starts at
	 * TASK_STATE_NEW because int fields default to 0.
	 */
	private static final int TASK_STATE_NEW=0, TASK_STATE_UPLOADING=1, TASK_STATE_SAVING=2, TASK_STATE_FINISHING=3, TASK_STATE_DONE=4;
	
	/**
	 * Sent in the "type" extra; each value selects the API methods used and the form field name
	 * for the file.
	 */
	public static final int TYPE_WALL_PHOTO=0;
	public static final int TYPE_ALBUM_PHOTO=1;
	public static final int TYPE_VIDEO=2;
	public static final int TYPE_AUDIO=3;
	public static final int TYPE_DOCUMENT=4;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Forwards so both start paths share the same handling.
		onStartCommand(intent, 0, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// RETRY comes from the failure notification; NOTHING comes from the progress and done
		// notifications and only stops the service when no worker is running; ACTION_SEND is
		// ignored; any other intent is an upload request.
		if("RETRY".equals(intent.getAction())){
			NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(ID_NOTIFICATION_FAIL);
			retryAll();
			return Service.START_NOT_STICKY;
		}
		if("NOTHING".equals(intent.getAction())){
			if(!running)
				stopSelf();
			return Service.START_NOT_STICKY;
		}
		if(Intent.ACTION_SEND.equals(intent.getAction())){
			return Service.START_NOT_STICKY;
		}		
		Toast.makeText(this, running ? R.string.upload_enqueued : R.string.upload_started, Toast.LENGTH_SHORT).show();
		// Each parcelable in "files" becomes one task, with its toString() taken as the file URI
		// string; all tasks from one intent get the same info, type and request params.
		if(intent.hasExtra("files")){
			ArrayList<Parcelable> files=intent.getParcelableArrayListExtra("files");
			for(Parcelable f:files){
				UploadTask ut=new UploadTask();
				if(intent.hasExtra("info"))
					ut.info=intent.getStringExtra("info");
				ut.file=f.toString();
				// Missing "type" extra falls back to a wall photo.
				ut.type=intent.getIntExtra("type", TYPE_WALL_PHOTO);
				ut.requestParams=(HashMap<String, String>) intent.getSerializableExtra("req_params");
				taskQueue.add(ut);
			}
		}else{
			UploadTask ut=new UploadTask();
			if(intent.hasExtra("info"))
				ut.info=intent.getStringExtra("info");
			ut.file=intent.getStringExtra("file");
			ut.type=intent.getIntExtra("type", TYPE_WALL_PHOTO);
			ut.requestParams=(HashMap<String, String>) intent.getSerializableExtra("req_params");
			taskQueue.add(ut);
		}
		// A fresh worker's showProgress writes the counter itself, so the flag matters only when
		// appending to a running worker.
		if(running)
			needUpdateNumber=true;
		startThread();
		return Service.START_NOT_STICKY;
	}
	
	private void startThread(){
		if(!running){
			// Set here, so a second start before the worker runs does not start another one.
			running=true;
			new Thread(this).start();
		}
	}
	
	@Override
	public void run() {
		Log.i("vk", "UploaderService started");
		running=true;
		while(taskQueue.size()>0){
			UploadTask ut=taskQueue.remove(0);
			processTask(ut);
			nDone++;
		}
		stopSelf();
		nDone=0;
		Log.i("vk", "UploaderService stopped");
	}
	
	private void processTask(UploadTask ut){
		// Must come before doUpload, because UploadEntity.writeTo calls updateProgress, which uses
		// the notification and view built here.
		showProgress(ut.type);
		Log.i("vk", "UploaderService: taskState = NEW");
		// Each stage runs only when the state equals it. Example: a task that failed in
		// saveAfterUpload keeps TASK_STATE_SAVING, so on retry the NEW and UPLOADING blocks are
		// skipped.
		if(ut.state==TASK_STATE_NEW){
			if(!getUploadServer(ut)){
				uploadFailed(ut);
				return;
			}
			ut.state=TASK_STATE_UPLOADING;
		}
		Log.i("vk", "UploaderService: taskState = UPLOADING");
		if(ut.state==TASK_STATE_UPLOADING){
			if(!doUpload(ut)){
				uploadFailed(ut);
				return;
			}
			ut.state=TASK_STATE_SAVING;
		}
		// Switches the bar to indeterminate once the file is sent, since the later stages report
		// no byte progress.
		updateProgress(0, 1, true);
		Log.i("vk", "UploaderService: taskState = SAVING");
		if(ut.state==TASK_STATE_SAVING){
			if(!saveAfterUpload(ut)){
				uploadFailed(ut);
				return;
			}
			ut.state=TASK_STATE_FINISHING;
		}
		Log.i("vk", "UploaderService: taskState = FINISHING");
		if(ut.state==TASK_STATE_FINISHING){
			if(!post(ut)){
				uploadFailed(ut);
				return;
			}
			ut.state=TASK_STATE_DONE;
		}
		Log.i("vk", "UploaderService: taskState = DONE");
		showDone(ut);
	}
	
	/**
	 * Each type calls its own API method synchronously, and the handler copies "upload_url" from
	 * the response into ut.uploadServer. The result is execSync's return value, because handler
	 * exceptions are swallowed; an unknown type returns false.
	 */
	private boolean getUploadServer(final UploadTask ut){
		boolean r=false;
		if(ut.type==TYPE_WALL_PHOTO){
			APIRequest req=new APIRequest("photos.getWallUploadServer");
			// The sign of owner_id picks the target: a positive id is sent as uid, a negative one
			// as gid with its sign dropped, so "-15" becomes gid=15.
			int id=Integer.parseInt(ut.requestParams.get("owner_id"));
			if(id>0)
				req.param("uid", id);
			else
				req.param("gid", -id);
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject j) {
					try{
						ut.uploadServer=j.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			});
			r=req.execSync();
		}else if(ut.type==TYPE_ALBUM_PHOTO){
			APIRequest req=new APIRequest("photos.getUploadServer");
			req.param("aid", ut.requestParams.get("aid"));
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject j) {
					try{
						ut.uploadServer=j.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			});
			r=req.execSync();
		}else if(ut.type==TYPE_AUDIO){
			APIRequest req=new APIRequest("audio.getUploadServer");
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject j) {
					try{
						ut.uploadServer=j.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}				
			});
			r=req.execSync();
		}else if(ut.type==TYPE_VIDEO){
			// For video the upload URL comes from video.save itself, and saveAfterUpload makes no
			// further call for this type.
			APIRequest req=new APIRequest("video.save");
			req.param("name", ut.requestParams.get("name"));
			req.param("description", ut.requestParams.get("description"));
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject j) {
					try{
						ut.uploadServer=j.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			});
			r=req.execSync();
		}else if(ut.type==TYPE_DOCUMENT){
			APIRequest req=new APIRequest("docs.getUploadServer");
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject j) {
					try{
						ut.uploadServer=j.getJSONObject("response").getString("upload_url");
					}catch(Exception x){}
				}
			});			
			r=req.execSync();
		}
		return r;
	}
	
	/**
	 * Posts the file with the field name each type expects and reads the whole reply as UTF-8 into
	 * uploadResponse for saveAfterUpload. Any exception, including a failed connection, returns
	 * false.
	 */
	private boolean doUpload(UploadTask ut){
		try{
			HttpClient httpClient=new DefaultHttpClient();
			// With expect-continue off, the client sends the body straight away instead of first
			// waiting for a 100 Continue reply.
			HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
			HttpPost post=new HttpPost(ut.uploadServer);
			Log.d("vk", "FILE="+ut.file);

			// Field names per type: photo, file1, file, video_file and file; an unknown type
			// leaves the request without a body.
			if(ut.type==TYPE_WALL_PHOTO)
				post.setEntity(new UploadEntity(ut.file, "photo"));
			if(ut.type==TYPE_ALBUM_PHOTO)
				post.setEntity(new UploadEntity(ut.file, "file1"));
			if(ut.type==TYPE_AUDIO)
				post.setEntity(new UploadEntity(ut.file, "file"));
			if(ut.type==TYPE_VIDEO)
				post.setEntity(new UploadEntity(ut.file, "video_file"));
			if(ut.type==TYPE_DOCUMENT)
				post.setEntity(new UploadEntity(ut.file, "file"));
			HttpResponse resp=httpClient.execute(post);
			HttpEntity ent=resp.getEntity();
			InputStream in=ent.getContent();
			ByteArrayOutputStream bao=new ByteArrayOutputStream();
			byte[] buf=new byte[1024];
			int r;
			
			// Reads until end of stream, collecting the reply in memory.
			while((r=in.read(buf))>0)
				bao.write(buf, 0, r);
			String s=new String(bao.toByteArray(), "UTF-8");
			
			Log.d("vk", s);
			ut.uploadResponse=s;
			return true;			
		}catch(Exception x){
			Log.w("vk", x);
			return false;
		}
	}
	
	/**
	 * Parses the upload reply as JSON and passes its fields to the matching save method. Wall and
	 * album photos forward every top-level key as a string parameter; audio forwards server, audio
	 * and hash; documents forward file. Parse errors are swallowed, so the save request goes out
	 * with whatever parameters were added before the error.
	 */
	private boolean saveAfterUpload(final UploadTask ut){
		boolean r=false;
		if(ut.type==TYPE_WALL_PHOTO){
			APIRequest req=new APIRequest("photos.saveWallPhoto");
			try{
				JSONTokener tok=new JSONTokener(ut.uploadResponse);
				JSONObject j=(JSONObject) tok.nextValue();
				Iterator<String> it=j.keys();
				while(it.hasNext()){
					String key=it.next();
					req.param(key, j.getString(key));
				}
			}catch(Exception x){}
			// Same sign rule as in getUploadServer: positive means uid, negative means gid.
			int id=Integer.parseInt(ut.requestParams.get("owner_id"));
			if(id>0)
				req.param("uid", id);
			else
				req.param("gid", -id);
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject resp) {
					try{
						JSONObject photo=resp.getJSONArray("response").getJSONObject(0);
						ut.resultObj=photo;
						// Builds the attachment id from the saved photo, so owner 5 and pid 77
						// give "photo5_77". Storing it under "attachment" in requestParams makes
						// post() send it with wall.post.
						ut.requestParams.put("attachment", ut.mediaIdString="photo"+photo.getInt("owner_id")+"_"+photo.getInt("pid"));
					}catch(Exception x){}
				}
			});
			r=req.execSync();
		}else if(ut.type==TYPE_ALBUM_PHOTO){
			APIRequest req=new APIRequest("photos.save");
			try{
				JSONTokener tok=new JSONTokener(ut.uploadResponse);
				JSONObject j=(JSONObject) tok.nextValue();
				Iterator<String> it=j.keys();
				while(it.hasNext()){
					String key=it.next();
					req.param(key, j.getString(key));
				}
			}catch(Exception x){}
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject resp) {
					try{
						JSONObject obj=resp.getJSONArray("response").getJSONObject(0);
						Photo p=new Photo();
						p.id=obj.getInt("pid");
						p.albumID=obj.getInt("aid");
						p.ownerID=obj.getInt("owner_id");
						p.thumbURL=obj.getString("src");
						p.descr=obj.has("text") ? obj.getString("text") : "";
						p.fullURL=obj.getString("src_big");
						p.date=obj.getInt("created");
						// Adds the new photo to the album screen only when an instance of it
						// exists.
						if(PhotosListActivity.lastInstance!=null){
							PhotosListActivity.lastInstance.addPhoto(p);
						}
						// Kept so post() can caption this photo through photos.edit.
						ut.id=p.id;
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
			});
			r=req.execSync();
		}else if(ut.type==TYPE_AUDIO){
			APIRequest req=new APIRequest("audio.save");
			try{
				JSONTokener tok=new JSONTokener(ut.uploadResponse);
				JSONObject j=(JSONObject) tok.nextValue();
				req.param("server", j.getString("server"));
				req.param("audio", j.getString("audio"));
				req.param("hash", j.getString("hash"));
			}catch(Exception x){}
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject resp) {}
			});
			r=req.execSync();
		}else if(ut.type==TYPE_VIDEO){
			// Video needs no save call, so this stage always succeeds for it.
			r=true;
		}else if(ut.type==TYPE_DOCUMENT){
			APIRequest req=new APIRequest("docs.save");
			try{
				JSONTokener tok=new JSONTokener(ut.uploadResponse);
				JSONObject j=(JSONObject) tok.nextValue();
				req.param("file", j.getString("file"));
			}catch(Exception x){}
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject resp) {}
			});
			r=req.execSync();
		}
		return r;
	}
	
	/**
	 * For wall photos, wall.post is sent with every request param, including the attachment added
	 * in saveAfterUpload. Its handler builds a NewsEntry from the reply and the local account
	 * data, stores it in ut.info for showDone, and inserts it into open feed or wall screens.
	 * Album photos get a photos.edit only when "text" is non-empty. Audio, video and documents
	 * succeed with no call, and an unknown type fails.
	 */
	private boolean post(final UploadTask ut){
		if(ut.type==TYPE_WALL_PHOTO){
			APIRequest req=new APIRequest("wall.post");
			for(String key:ut.requestParams.keySet())
				req.param(key, ut.requestParams.get(key));
			req.handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject resp) {
					try {
						NewsEntry e=new NewsEntry();
						e.postID=resp.optJSONObject("response").optInt("post_id");
						e.text=Connector.replaceMentions(ut.requestParams.get("message"));
						e.time_l=(int) (System.currentTimeMillis()/1000);
						e.userID=Connector.uid;
						e.ownerID=Integer.parseInt(ut.requestParams.get("owner_id"));
						e.userName=Connector.myName;
						e.userPhotoURL=Connector.myPhoto100;
						e.canComment=true;
						e.isLiked=false;
						e.time=Connector.formatDate(UploaderService.this.getResources(), e.time_l);
						e.attachData=new HashMap<>();
						// Copies each field of the saved photo object as a string into the entry's
						// attachment data.
						for(Iterator<String> it=ut.resultObj.keys();it.hasNext();){
							String k=it.next();
							e.attachData.put(k, ut.resultObj.getString(k));
						}
						e.attachType=1;
						ut.info=e;
						// The entry goes into the newsfeed (and wall screen) only when posting to
						// the user's own wall and the feed is not showing comments.
						if(Connector.uid==Integer.parseInt(ut.requestParams.get("owner_id")) && !Connector.newsfeedActivity.displayComments){
							Connector.newsfeedActivity.addNewsAtTop(e);
							if(Connector.wallActivity!=null)
								Connector.wallActivity.addPostAtTop(e);
						}
						// The entry is also added when the current screen is the wall that was
						// posted to.
						if(Connector.currentContext instanceof WallActivity && ((WallActivity)Connector.currentContext).wallID==Integer.parseInt(ut.requestParams.get("owner_id"))){
							((WallActivity)Connector.currentContext).addPostAtTop(e);
						}
					} catch (Exception x) {
						Log.w("vk", x);
					}
				}
			});
			return req.execSync();
		}else if(ut.type==TYPE_ALBUM_PHOTO){
			if(ut.requestParams.containsKey("text") && ut.requestParams.get("text").length()!=0){
				APIRequest req=new APIRequest("photos.edit");
				req.param("uid", Connector.uid).param("pid", ut.id).param("caption", ut.requestParams.get("text"));
				return req.execSync();
			}else{
				return true;
			}
		}else if(ut.type==TYPE_AUDIO){
			return true;
		}else if(ut.type==TYPE_VIDEO){
			return true;
		}else if(ut.type==TYPE_DOCUMENT){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Wall photos keep the default wall texts; the other types choose their own long and short
	 * texts.
	 */
	private void showDone(final UploadTask ut){
		int photo_str_id = R.string.wall_ok_long, photo_short_str_id = R.string.wall_ok;
		switch(ut.type){
		case TYPE_ALBUM_PHOTO: 
			// run() increments nDone only after processTask returns, so nDone>1 here means at
			// least two earlier tasks in this run were processed, and the plural text is used.
			if(nDone>1){
				photo_str_id = R.string.photos_upload_ok_long;
				photo_short_str_id = R.string.photos_upload_ok;
			}else{
				photo_str_id = R.string.photo_upload_ok_long;
				photo_short_str_id = R.string.photo_upload_ok;				
			}
			break;			
		case TYPE_AUDIO: 
			photo_str_id = R.string.audio_upload_ok_long;
			photo_short_str_id = R.string.audio_upload_ok;
			break;
		case TYPE_VIDEO: 
			photo_str_id = R.string.video_upload_ok_long;
			photo_short_str_id = R.string.video_upload_ok;
			break;
		case TYPE_DOCUMENT: 
			photo_str_id = R.string.doc_upload_ok_long;
			photo_short_str_id = R.string.doc_upload_ok;
			break;		
			
		}
		PendingIntent contentIntent = null;
		
		// A wall photo whose post reply could not be read has no entry to open, so it takes the default.
		switch(ut.type==TYPE_WALL_PHOTO && !(ut.info instanceof NewsEntry) ? -1 : ut.type){
		case TYPE_WALL_PHOTO: {
			Intent pi=new Intent(this, WallViewActivity.class);
			// The guard in the switch above ensures info is a NewsEntry here.
			pi.putExtra("entry", (Parcelable)ut.info);
			contentIntent = PendingIntent.getActivity(this, 0, pi, PendingIntent.FLAG_UPDATE_CURRENT);
		} break;
		
		case TYPE_ALBUM_PHOTO: {
			Intent pi=new Intent(this, PhotosListActivity.class);
			// The album id is parsed again from the request params, and info is taken as the album
			// title string passed in the "info" extra.
			pi.putExtra("aid", Integer.parseInt(ut.requestParams.get("aid")));
			pi.putExtra("album_title", (String)ut.info);
			Log.i("vk", "aid="+ut.requestParams.get("aid")+"     "+Integer.parseInt(ut.requestParams.get("aid")));
			contentIntent = PendingIntent.getActivity(this, 0, pi, PendingIntent.FLAG_UPDATE_CURRENT);
		}break;
		
		default:{
			// The default tap sends NOTHING, which only stops the service if no worker is running.
			Intent pi=new Intent(this, getClass());
			pi.setAction("NOTHING");
			contentIntent = PendingIntent.getService(this, 0, pi, PendingIntent.FLAG_UPDATE_CURRENT);
		}break;
		}
		
		NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the ongoing progress notification before posting the result.
		notifyManager.cancel(ID_NOTIFICATION_PROGRESS);
		Notification notification=new Notification(R.drawable.ic_stat_notify_ok, getResources().getString(photo_short_str_id), System.currentTimeMillis());
		notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), getResources().getString(photo_str_id), contentIntent);
		// Auto-cancel dismisses the done notification when the user taps it.
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		notifyManager.notify(ID_NOTIFICATION_DONE, notification);
	}
	
	/**
	 * An indeterminate bar ignores progress and max. This reuses the notification and view
	 * built by showProgress, so showProgress must run first for the current task.
	 */
	private void updateProgress(int progress, int max, boolean indeterminate){
		// The percentage truncates toward zero, so 3 of 8 blocks logs 37%.
		Log.d("vk", "UploaderService: progress = " + progress + "/" + max + " [ " + (int)(((float)progress/max) * 100) + "% ]");
		uploadView.setProgressBar(R.id.notify_progress, max, progress, indeterminate);
		if(needUpdateNumber){
			// Shows current task over total, where total counts tasks done, tasks still queued and
			// the current one: nDone 2 with 3 queued gives "3/6".
			uploadView.setTextViewText(R.id.notify_num, ""+(nDone+1)+"/"+(nDone+taskQueue.size()+1));
			needUpdateNumber=false;
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_NOTIFICATION_PROGRESS, notification);
	}	
	
	/**
	 * Both photo types share one text, and any type not listed falls back to the document text.
	 */
	private int getStringResForProgress(int type){
		int progress_str_id = R.string.uploading_photo;
		switch(type){
		case TYPE_WALL_PHOTO:
	    case TYPE_ALBUM_PHOTO: 
	    	 progress_str_id = R.string.uploading_photo;
	    	 break;			
		case TYPE_AUDIO: 
			progress_str_id = R.string.uploading_audio;
			break;
		case TYPE_VIDEO: 
			progress_str_id = R.string.uploading_video;
			break;
		default:
			progress_str_id = R.string.uploading_document;
			break;
		}
		return progress_str_id;
	}
	
	/**
	 * Builds a new ongoing notification that cannot be cleared, using the custom progress layout;
	 * updateProgress later reposts it under the same ID.
	 */
	private void showProgress(int type){
		notification =new Notification(android.R.drawable.stat_sys_upload, null, System.currentTimeMillis());
		notification.flags|=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		uploadView=new RemoteViews(getPackageName(), R.layout.notify_with_progress);
		uploadView.setTextViewText(R.id.notify_title, Html.fromHtml("<b>"+getResources().getString(R.string.app_name)+"</b> - "+getResources().getString(getStringResForProgress(type))));
		// Same counter formula as updateProgress.
		uploadView.setTextViewText(R.id.notify_num, ""+(nDone+1)+"/"+(nDone+taskQueue.size()+1));
		Intent pi=new Intent(this, getClass());
		pi.setAction("NOTHING");
		PendingIntent contentIntent = PendingIntent.getService(this, 0, pi, 0);
		notification.setLatestEventInfo(getApplicationContext(), null, null, contentIntent);
		notification.contentView=uploadView;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_NOTIFICATION_PROGRESS, notification);
	}
	
	/**
	 * Moves every failed task back onto the queue and starts a worker only if none is running.
	 */
	private void retryAll(){
		taskQueue.addAll(failedTasks);
		failedTasks.clear();
		startThread();
	}
	
	private void uploadFailed(UploadTask ut){
		Log.e("vk", "UploaderService: FAILED");
		// Stored with the state it failed in.
		failedTasks.add(ut);
		NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifyManager.cancel(ID_NOTIFICATION_PROGRESS);
		// One failure notification under a fixed ID, so repeated failures replace it; the photo
		// error text is used for every type, and tapping it sends RETRY.
		Notification notification = new Notification(android.R.drawable.stat_notify_error, getResources().getString(R.string.uploading_photo_err), System.currentTimeMillis());
		Intent pi=new Intent(this, getClass());
		pi.setAction("RETRY");
		PendingIntent contentIntent = PendingIntent.getService(this, 0, pi, 0);
		notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), getResources().getString(R.string.uploading_photo_err_notify), contentIntent);
		notifyManager.notify(ID_NOTIFICATION_FAIL, notification);
	}
	
	/**
	 * Writes one multipart part: a boundary header naming the field, file name and MIME type, then
	 * the file bytes, then the closing boundary. The length it reports is header plus footer plus
	 * file size, and 0 if the file cannot be opened. The entity cannot be sent twice.
	 */
	public class UploadEntity implements HttpEntity{

		/**
		 * Stays as the default header if the constructor's formatting throws.
		 */
		byte[] header="\r\n--VK-FILE-UPLOAD-BOUNDARY\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes();
		byte[] footer="\r\n--VK-FILE-UPLOAD-BOUNDARY--\r\n".getBytes();		
		final String fileHeaderTemplate = "\r\n--VK-FILE-UPLOAD-BOUNDARY\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: %s\r\n\r\n";
		String file;
		String field;
		int offset=0;
		
		public UploadEntity(String file, String field){
			try{
				this.file = file;
				this.field = field;
				// The file name comes from getFileName and the MIME type from the content
				// resolver; the header is encoded as UTF-8.
				header=String.format(fileHeaderTemplate, this.field, getFileName(Uri.parse(this.file)), 
						getContentResolver().getType(Uri.parse(this.file))).getBytes("UTF-8");
			}catch(Exception x){}
		}
		
		@Override
		public void consumeContent() throws IOException {}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			return null;
		}

		@Override
		public Header getContentEncoding() {
			return null;
		}

		@Override
		public long getContentLength() {
			long l=0;
			try {
				AssetFileDescriptor afd = getContentResolver()
						.openAssetFileDescriptor(Uri.parse(file), "r");
				// Since the body is not chunked, this sum is what the client reports as the body
				// length, so it must match what writeTo writes.
				l = header.length+footer.length+afd.getLength();
				afd.close();
			} catch (Exception e) {
				l=0;
			}
			return l;
		}

		@Override
		public Header getContentType() {
			return new BasicHeader("Content-Type", "multipart/form-data; boundary=\"VK-FILE-UPLOAD-BOUNDARY\"");
		}

		@Override
		public boolean isChunked() {
			return false;
		}

		@Override
		public boolean isRepeatable() {
			return false;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		@Override
		public void writeTo(OutputStream os) throws IOException {
			InputStream is = null;
			AssetFileDescriptor afd = null;
			try {
				afd = getContentResolver().openAssetFileDescriptor(
						Uri.parse(file), "r");
				// Progress is counted in 1024-byte blocks; a 2500-byte file gives ceil(2.44) = 3
				// blocks.
				int nBlocks = (int) Math.ceil(afd.getLength() / 1024.0);
				int len = 0, pos = 0;
				long lastUpdate = 0;
				byte[] bytes = new byte[1024];
				os.write(header);
				is = afd.createInputStream();
				while ((len = is.read(bytes))!=-1) {
					os.write(bytes, 0, len);
					// Progress updates are limited to one every 800 ms; the first read always
					// updates because lastUpdate starts at 0.
					if(System.currentTimeMillis()-lastUpdate>=800){
						updateProgress(pos, nBlocks, false);
						lastUpdate=System.currentTimeMillis();
					}
					offset+=1024;
					pos++;
				}
				// Switches to indeterminate once the file bytes are written, before the closing
				// boundary goes out.
				updateProgress(10, 10, true);
				os.write(footer);
			} catch (Exception e) {
				Log.w("vk", e);
			} finally {
				try {
					is.close();
				} catch (Exception x) {
				}
				afd.close();
			}
		}

	}
	
	/**
	 * Content URIs get a fixed name chosen by MIME type prefix (image, audio or video); any other
	 * URI, or an unmatched type, uses the last path segment, so a URI ending in /b.png gives
	 * "b.png".
	 */
	private String getFileName(Uri ur){
		if(ur.getScheme().equals("content")){
			String type=getContentResolver().getType(ur);
			if(type.startsWith("image/"))
				return "image.jpg";
			if(type.startsWith("audio/"))
				return "audio.mp3";
			if(type.startsWith("video/"))
				return "video.mp4";
		}
		return ur.getLastPathSegment();
	}
	
	public static class UploadTask{
		String file;
		int type;
		/**
		 * Holds the album title string from the "info" extra, or for a wall photo the NewsEntry
		 * built in post().
		 */
		Object info;
		String uploadServer, uploadResponse, mediaIdString;
		JSONObject resultObj;
		HashMap<String, String> requestParams;
		int state;
		int id;
	}

}
