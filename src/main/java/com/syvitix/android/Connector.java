/*
 * Holds app-wide static state and provides helpers that call the remote API and format text for
 * screens. The state covers the signed-in user's id, name, status and photo, the friend list,
 * display density, resources and references to open screens. Most loaders start a new Thread, put
 * parameters on an APIRequest, send it with sendApiRequest or the retrying sendApiRequestUntilOK,
 * parse the JSON reply and pass the result to a callback on the given activity through
 * runOnUiThread. loadMyInfo is the startup chain: cached user info first, then one combined
 * execute request that also fills the dialog list through loadDialogs, then the long poll, then
 * the friend list ordered by sortFriendList. The other helpers turn Unix-second timestamps, byte
 * counts and plural counts into localized strings and rewrite message markup into links.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every member is static, so this state is shared by every thread and screen that uses these
 * helpers.
 */
public class Connector {
	/**
	 * The signed-in user's id; compared with comment authors, dialog senders and post owners to
	 * decide ownership and conference dialogs.
	 */
	public static int uid=0;
	/**
	 * Set elsewhere; a value above 1 selects the larger "photo_medium_rec" field instead of
	 * "photo_rec" in every request here, and scale() multiplies by it.
	 */
	public static float displayDensity;
	/**
	 * formatDateDay and formatDateShort read strings from this field rather than taking a
	 * Resources argument, so it must be set before they are called.
	 */
	public static Resources res;
	public static NewsfeedActivity newsfeedActivity=null;
	public static NewPostActivity updateStatusActivity=null;
	public static boolean authOK=true;
	public static Context currentContext=null;
	public static PlacesActivity placesActivity=null;
	public static FriendsActivity friendsActivity=null;
	public static WallActivity wallActivity=null;
	public static String[] placeTypes=null; 
	/**
	 * Drawable ids indexed by place type; the last two entries share the same drawable.
	 */
	public static int[] placeIcons={
		R.drawable.p_home_up,
		R.drawable.p_work_up,
		R.drawable.p_restaraunt_up,
		R.drawable.p_club_up,
		R.drawable.p_cinema_up,
		R.drawable.p_bar_up,
		R.drawable.p_entertain_up,
		R.drawable.p_shopping_up,
		R.drawable.p_airport_up,
		R.drawable.p_station_up,
		R.drawable.p_hotel_up,
		R.drawable.p_cafe_up,
		R.drawable.p_bistro_up,
		R.drawable.p_pizza_up,
		R.drawable.p_water_up,
		R.drawable.p_gym_up,
		R.drawable.p_education_up,
		R.drawable.p_museum_up,
		R.drawable.p_theater_up,
		R.drawable.p_geotag_up,
		R.drawable.p_geotag_up
	};
	public static String myName, myFirstName, myStatus, myPhoto100;
	public static Bitmap myPhotoBitmap;
	/**
	 * Filled by loadMyInfo from friends.get and reordered in place by sortFriendList.
	 */
	public static Vector<UserProfile> friends=new Vector<UserProfile>();
	public static LongPollService longPoll=new LongPollService();
	public static Vector<ChatState> openChats=new Vector<ChatState>();
	public static HashMap<Integer, NewPostActivity> errPosts=new HashMap<Integer, NewPostActivity>();
	public static int maxErrIdx=0;
	public static String sid, secret;
	/**
	 * Friend uids in the order the server returned them for order=hints; sortFriendList mode 2
	 * rebuilds the friend list in this order.
	 */
	public static int[] friendHints=null;
	public static Context appContext;
	public static boolean inited=false;
	public static Uri prefNotifyRingtone=null;
	private static void showException(Throwable x){
		Log.w("vk", x);
	}
	/**
	 * Searches near the given coordinates; when the first element of the response array is 0, it
	 * searches again with radius 2, and if that also gives 0, with radius 3.
	 */
	public static void searchPlaces(final double lat, final double lon, final PlaceSelectActivity activity){
		new Thread(){
			public void run(){
				try {
					APIRequest req=new APIRequest("places.search");
					req.params.put("latitude", lat+"");
					req.params.put("longitude", lon+"");
					// A null reply skips the retries and is passed to dataLoaded as null.
					JSONObject obj=sendApiRequest(req);
					if(obj!=null && obj.has("response") && obj.getJSONArray("response").getInt(0)==0){
						req.params.put("radius", "2");
						obj=sendApiRequest(req);
						if(obj!=null && obj.has("response") && obj.getJSONArray("response").getInt(0)==0){
							// The remove is followed by a put on the same key, so the request goes
							// out with radius 3 in place of 2.
							req.params.remove("radius");
							req.params.put("radius", "3");
							obj=sendApiRequest(req);
						}
					}
					final JSONObject o=obj;
					activity.runOnUiThread(new Runnable(){
						public void run(){
							activity.dataLoaded(o);
						}
					});
				} catch (Exception e) {
					Log.w("vk", e);
				}
			}
		}.start();
	}

	/**
	 * Loads the signed-in user's info in three stages on one worker thread: the cached file, then
	 * the network refresh and dialogs, then the friend list. Callbacks for the first two go to the
	 * UI thread.
	 */
	public static void loadMyInfo(final MainActivity activity){
		new Thread(){
			public void run(){
				try {
					boolean cached=false;
					File file=new File(appContext.getCacheDir(), "userinfo.json");
					JSONObject obj;
					// A cached copy lets the UI show the name and photo before the network
					// answers; any failure while reading it is swallowed and the network path
					// still runs.
					if(file.exists()){
						try{
							FileInputStream in=new FileInputStream(file);
							// Reads the whole file in one call sized from file.length(); the bytes
							// are decoded as UTF-8, matching how the file is written below.
							byte[] buffer=new byte[(int)file.length()];
							in.read(buffer);
							String json=new String(buffer, "UTF-8");
							in.close();
							obj=(JSONObject)new JSONTokener(json).nextValue();
							JSONObject resp=obj.optJSONObject("response");
							if(resp!=null){
								// The server may return "p" as an array; it is replaced by its
								// first non-null object at index 0 or 1, because the
								// getJSONObject("p") calls below throw if "p" is still an array.
								if(resp.optJSONArray("p")!=null){
									JSONArray arr=resp.optJSONArray("p");
									JSONObject ob=arr.optJSONObject(0);
									if(ob==null)
										ob=arr.optJSONObject(1);
									if(ob!=null)
										resp.put("p", ob);
								}
							}
							myName=obj.getJSONObject("response").getJSONObject("p").getString("first_name")+" "+obj.getJSONObject("response").getJSONObject("p").getString("last_name");
							myFirstName=obj.getJSONObject("response").getJSONObject("p").getString("first_name");
							myPhoto100=obj.getJSONObject("response").getJSONObject("p").getString("photo_medium_rec");
							if(obj.getJSONObject("response").optJSONObject("s")!=null)
								myStatus=obj.getJSONObject("response").getJSONObject("s").getString("text");
							// The cached path notifies MainActivity.lastInstance, not the activity
							// argument.
							MainActivity.lastInstance.runOnUiThread(new Runnable(){
								public void run(){
									MainActivity.lastInstance.userInfoLoaded();
								}
							});
							cached=true;
						}catch(Exception x){}
					}
					// One execute call returns three things: "d" holds 20 dialogs plus the
					// profiles of their senders (p) and of active chat members (p2), "p" is the
					// viewer's own profile and "s" is the status.
					APIRequest req=new APIRequest("execute");
					req.params.put("code", "var a=API.messages.getDialogs({\"count\":20});var p=API.getProfiles({uids:a@.uid,fields:\""+(displayDensity>1f ? "photo_medium_rec" : "photo_rec")+",online\"});"
							+"var p2=API.getProfiles({uids:a@.chat_active,fields:\""+(displayDensity>1f ? "photo_medium_rec" : "photo_rec")+"\"});"
							+"return {p:API.getProfiles({uids: API.getViewerId(), fields: \"photo_medium_rec\"})[0], s: API.status.get(), d:{a:a,p:p,p2:p2}};");
					// Retries until a non-null reply arrives, so this thread blocks while the
					// network is down.
					obj=sendApiRequestUntilOK(req);
					JSONObject resp=obj.optJSONObject("response");
					if(resp!=null){
						if(resp.optJSONArray("p")!=null){
							JSONArray arr=resp.optJSONArray("p");
							JSONObject ob=arr.optJSONObject(0);
							if(ob==null)
								ob=arr.optJSONObject(1);
							if(ob!=null)
								resp.put("p", ob);
						}
					}
					myName=obj.getJSONObject("response").getJSONObject("p").getString("first_name")+" "+obj.getJSONObject("response").getJSONObject("p").getString("last_name");
					myFirstName=obj.getJSONObject("response").getJSONObject("p").getString("first_name");
					myPhoto100=obj.getJSONObject("response").getJSONObject("p").getString("photo_medium_rec");
					// Status is optional; myStatus keeps its old value when "s" is absent.
					if(obj.getJSONObject("response").optJSONObject("s")!=null)
						myStatus=obj.getJSONObject("response").getJSONObject("s").getString("text");

					loadDialogs(obj.getJSONObject("response").getJSONObject("d"));
					// When the cache already triggered userInfoLoaded, it is not called a second
					// time.
					if(!cached){
						activity.runOnUiThread(new Runnable(){
							public void run(){
								activity.userInfoLoaded();
							}
						});
					}
					// The whole refreshed reply, after the "p" rewrite, is saved as the next
					// cache; a failed write is ignored.
					try{
						File file2=new File(appContext.getCacheDir(), "userinfo.json");
						if(!file2.exists())
							file2.createNewFile();
						FileOutputStream out=new FileOutputStream(file2);
						out.write(obj.toString().getBytes("UTF-8"));
						out.close();
					}catch(Exception x){}
					// The long poll starts only after the user info and dialogs have loaded
					// successfully; an exception earlier skips it.
					activity.startLongPoll();
					req=new APIRequest("friends.get");
					req.params.put("fields", "first_name,last_name,"+(displayDensity>1f ? "photo_medium_rec" : "photo_rec"));
					req.params.put("order", "hints");
					obj=sendApiRequestUntilOK(req);
					if(obj!=null && obj.has("response")){
						JSONArray friendsr=obj.getJSONArray("response");
						// friendHints takes the same length and order as the reply, so index i of
						// both arrays refers to the same friend.
						friendHints=new int[friendsr.length()];
						for(int i=0;i<friendsr.length();i++){
							JSONObject el=friendsr.getJSONObject(i);
							UserProfile _el=new UserProfile();
							_el.firstName=el.getString("first_name");
							_el.lastName=el.getString("last_name");
							_el.fullName=el.getString("first_name")+" "+el.getString("last_name");
							_el.online=el.getInt("online")==1;
							_el.photo=el.getString((displayDensity>1f ? "photo_medium_rec" : "photo_rec"));
							friendHints[i]=_el.uid=el.getInt("uid");
							friends.add(_el);
						}
						// The list is sorted once all friends are added, then the two screens are
						// told if they are open.
						sortFriendList();
					}
					if(updateStatusActivity!=null)
						updateStatusActivity.friendListLoaded();
					if(friendsActivity!=null)
						friendsActivity.onListLoaded();
					// Loads the user's own photo last, after the screens have been updated.
					myPhotoBitmap=ImageCache.get(myPhoto100);
				} catch (Exception e) {
					Log.w("vk", e);
				}
			}
		}.start();
	}
	/**
	 * Builds DialogsActivity.dialogs from the "d" object of loadMyInfo's execute reply and
	 * refreshes the dialogs screen if one exists.
	 */
	public static void loadDialogs(JSONObject obj) throws Exception {
		HashMap<Integer, UserProfile> users=new HashMap<Integer, UserProfile>();
		// Sender profiles keyed by uid; "p" is required, while "p2" entries give only a photo and
		// never replace a "p" entry for the same uid.
		JSONArray profiles=obj.optJSONArray("p");
		for(int i=0;i<profiles.length();i++){
			UserProfile _el=new UserProfile();
			_el.firstName=profiles.optJSONObject(i).optString("first_name");
			_el.fullName=profiles.optJSONObject(i).optString("first_name")+" "+profiles.optJSONObject(i).optString("last_name");
			_el.photo=profiles.optJSONObject(i).optString(Connector.displayDensity>1f ? "photo_medium_rec" : "photo_rec");
			_el.uid=profiles.optJSONObject(i).optInt("uid");
			_el.online=profiles.optJSONObject(i).optInt("online")==1;
			users.put(_el.uid, _el);
		}
		JSONArray profiles2=obj.optJSONArray("p2");
		if(profiles2!=null){
			for(int i=0;i<profiles2.length();i++){
				UserProfile _el=new UserProfile();
				_el.photo=profiles2.optJSONObject(i).optString(Connector.displayDensity>1f ? "photo_medium_rec" : "photo_rec");
				_el.uid=profiles2.optJSONObject(i).optInt("uid");
				if(!users.containsKey(_el.uid))
					users.put(_el.uid, _el);
			}
		}
		// uid 0 maps to an empty profile.
		users.put(0, new UserProfile());
		JSONArray arr=obj.optJSONArray("a");
		// A new Vector is assigned rather than clearing the old one.
		DialogsActivity.dialogs=new Vector<DialogsActivity.DialogEntry>();
		// Index 0 of the "a" array is skipped; dialog entries are read from index 1.
		for(int i=1;i<arr.length();i++){
			JSONObject obj2=arr.getJSONObject(i);
			DialogsActivity.DialogEntry ent=new DialogsActivity.DialogEntry();
			ent.lastMessage=obj2.getString("body").replace("<br>", "<br/>");
			if(users.containsKey(obj2.getInt("uid"))){
				ent.profile=users.get(obj2.getInt("uid"));
			}
			if(ent.profile==null){
				ent.profile=new UserProfile();
				ent.profile.uid=obj2.getInt("uid");
			}
			// Outgoing messages always count as read; incoming ones are read only when read_state
			// is 1.
			ent.readState=(obj2.getInt("read_state")==1 && obj2.getInt("out")==0) || obj2.getInt("out")==1;
			ent.time=obj2.getInt("date");
			// A dialog with a chat_id, a uid of 0 or the user's own uid is shown as a conference
			// with a synthetic profile.
			if(obj2.has("chat_id") || obj2.getInt("uid")==0 || obj2.getInt("uid")==uid){
				UserProfile prof=new UserProfile();
				prof.fullName=obj2.optString("title");
				// Conference uids are offset by 2000000000, e.g. chat_id 15 becomes uid
				// 2000000015.
				prof.uid=2000000000+obj2.optInt("chat_id");
				try{
					String[] ruids=obj2.getString("chat_active").split(",");
					// The photo string becomes "M" followed by '|' and each member photo, e.g.
					// "M|a.jpg|b.jpg".
					prof.photo="M";
					// photos of up to four chat members, separated by '|'
					for(int j=0;j<Math.min(ruids.length, 4);j++){
						// If chat_active is missing or a member uid is not in users, the exception
						// is swallowed and the photo keeps only the members added so far.
						prof.photo+="|"+users.get(Integer.parseInt(ruids[j])).photo;
					}
				}catch(Exception x){
				}
				ent.profile=prof;
				ent.isConference=true;
			}
			DialogsActivity.dialogs.add(ent);
		}
		if(DialogsActivity.sharedInstance!=null)
			DialogsActivity.sharedInstance.updateList();
	}
	/**
	 * Fetches the poster's profile and the place in one execute request and passes the "response"
	 * object to dataLoaded; a null reply or one without "response" gives no callback.
	 */
	public static void loadPlaceInfo(final PlaceViewActivity activity){
		new Thread(){
			public void run(){
				try {
					APIRequest req=new APIRequest("execute");
					req.params.put("code", "return {u:API.getProfiles({uids:\""+activity.userID+"\",fields:\"photo_rec\"})[0],p:API.places.getById({places:"+activity.placeID+"})[0]};");
					final JSONObject obj=sendApiRequest(req);
					if(obj!=null && obj.has("response")){
						activity.runOnUiThread(new Runnable(){
							public void run(){
								activity.dataLoaded(obj.optJSONObject("response"));
							}
						});
					}
				} catch (Exception e) {
				    Log.w("vk", e);
				}
			}
		}.start();
	}
	/**
	 * Loads 10 messages for the chat's profile uid, starting at the chat state's current offset.
	 */
	public static void loadMessagesHistory(final ChatActivity activity){
		new Thread(){
			public void run(){
				try {
					APIRequest req=new APIRequest("messages.getHistory");
					req.params.put("uid", activity.profile.uid+"");
					req.params.put("count", "10");
					req.params.put("offset", activity.state.offset+"");
					final JSONObject obj=sendApiRequest(req);
					if(obj!=null && obj.has("response")){
						activity.runOnUiThread(new Runnable(){
							public void run(){
								activity.dataLoaded(obj.optJSONArray("response"));
							}
						});
					}
				}catch(Exception x){Log.w("vk", x);}
			}
		}.start();
	}
	/**
	 * Loads one page of comments for the open wall entry along with the authors' names in three
	 * grammatical cases, photos and the names of the users replied to, then always calls
	 * commentsLoaded on the UI thread.
	 */
	public static void loadWallPostComments(final WallViewActivity activity){
		new Thread(new Runnable(){
			public void run(){
				APIRequest req=new APIRequest("execute");
				int offset=0,count=100;
				// The first load takes the last 10 comments, e.g. 25 comments give offset 15.
				// Later loads take the 100 before the previous offset; from offset 40 that becomes
				// offset 0 with count 40.
				if(!activity.commentsLoaded){
					if(activity.entry.numComments>10)
						offset=activity.entry.numComments-10;
				}else{
					offset=activity.commentsOffset-100;
					if(offset<0){
						count=100+offset;
						offset=0;
					}
				}
				activity.commentsOffset=offset;
				// Entries of type 0 name comment authors by "uid"; other types use "from_id".
				final String fld=activity.entry.type==0 ? "uid" : "from_id";
				String code="var a="+activity.entry.getReqGetComments(count, offset)
						+"var b=API.getProfiles({uids:a@."+fld+",fields:\""+(displayDensity>1f ? "photo_medium_rec" : "photo_rec")+"\"});"
						+"var pw=API.getProfiles({uids:a@."+fld+",name_case:\"gen\"});var pr=API.getProfiles({uids:a@."+fld+",name_case:\"dat\"});var c=API.getProfiles({uids:a@.reply_to_uid,name_case:\"dat\"});return {"
						+"c:a,p:b,rp:c,pw:pw@.first_name,pr:pr@.first_name};";
				req.params.put("code", code);
				JSONObject resp=sendApiRequest(req);
				if(resp!=null){
					try{
						if(resp.has("response")){
							JSONArray comments=resp.getJSONObject("response").getJSONArray("c");
							JSONArray profiles=resp.getJSONObject("response").getJSONArray("p");
							JSONArray namesw=resp.getJSONObject("response").getJSONArray("pw");
							JSONArray namesr=resp.getJSONObject("response").getJSONArray("pr");
							JSONArray rprofiles=resp.getJSONObject("response").optJSONArray("rp");
							HashMap<Integer, String> names=new HashMap<Integer, String>();
							HashMap<Integer, String> photos=new HashMap<Integer, String>();
							HashMap<Integer, String> wnames=new HashMap<Integer, String>();
							HashMap<Integer, String> rnames=new HashMap<Integer, String>();
							HashMap<Integer, String> rrnames=new HashMap<Integer, String>();
							// The pw and pr name arrays are read at the same index as the
							// profiles, so the three arrays must come back in matching order.
							for(int i=0;i<profiles.length();i++){
								JSONObject obj=profiles.getJSONObject(i);
								names.put(obj.getInt("uid"), obj.getString("first_name")+" "+obj.getString("last_name"));
								photos.put(obj.getInt("uid"), obj.getString(displayDensity>1f ? "photo_medium_rec" : "photo_rec"));
								wnames.put(obj.getInt("uid"), namesw.getString(i));
								rnames.put(obj.getInt("uid"), namesr.getString(i));
							}
							if(rprofiles!=null){
								for(int i=0;i<rprofiles.length();i++){
									JSONObject obj=rprofiles.getJSONObject(i);
									rrnames.put(obj.getInt("uid"), obj.getString("first_name"));
								}
							}
							// The first load replaces the list; later loads keep the newer
							// comments already shown.
							if(!activity.commentsLoaded)
								activity.comments.clear();
							// Index 0 of the comments array is skipped, as in loadDialogs.
							for(int i=1;i<comments.length();i++){
								JSONObject obj=comments.getJSONObject(i);
								NewsComment c=new NewsComment();
								c.userName=names.get(obj.getInt(fld));
								c.userPhoto=photos.get(obj.getInt(fld));
								// Text and id fields differ by source, so each falls back from
								// text to message and from cid to id.
								c.text=obj.getString(obj.has("text") ? "text" : "message");
								c.time=Connector.formatDate(activity.getResources(), obj.getInt("date"));
								c.uid=obj.getInt(fld);
								c.cid=obj.getInt(obj.has("cid") ? "cid" : "id");
								c.userWName=wnames.get(obj.getInt(fld));
								c.userRName=rnames.get(obj.getInt(fld));
								// Deletable when the user owns the wall, wrote the comment, or the
								// entry's owner is 0.
								c.canDelete=activity.entry.ownerID==uid || c.uid==uid || activity.entry.ownerID==0;
								if(obj.has("reply_to_uid"))
									c.respToName=rrnames.get(obj.getInt("reply_to_uid"));
								else
									c.respToName=null;
								if(!activity.commentsLoaded){
									activity.comments.add(c);
								}else
									activity.comments.add(i-1, c);
							}
							activity.commentsLoaded=true;
						}
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
				activity.runOnUiThread(new Runnable(){
					public void run(){
						activity.commentsLoaded();
					}
				});
			}
		}).start();
	}
	/**
	 * Returns null when NCNet.get throws IOException; other exceptions propagate.
	 */
	public static byte[] getURL(String u){
		try{
			return NCNet.get(u);
		}catch(IOException x){
			return null;
		}
	}
	/**
	 * Synchronous, so it must run off the UI thread; an empty reply returns a profile holding only
	 * the uid, and an exception returns null.
	 */
	public static UserProfile getProfile(int uid){
		try{
			UserProfile el=new UserProfile();
			el.uid=uid;
			APIRequest req=new APIRequest("getProfiles");
			req.params.put("uids", uid+"");
			req.params.put("fields", "photo_rec");
			JSONObject obj=sendApiRequest(req);
			if(obj!=null && obj.has("response") && obj.optJSONArray("response")!=null && obj.getJSONArray("response").length()!=0){
				JSONObject prof=obj.getJSONArray("response").getJSONObject(0);
				el.firstName=prof.getString("first_name");
				el.fullName=prof.getString("first_name")+" "+prof.getString("last_name");
				el.photo=prof.getString("photo_rec");
			}
			return el;
		}catch(Exception x){
			return null;
		}
	}
	/**
	 * Votes for an answer, then fetches the poll again and shows its results; nothing happens on
	 * the UI unless the vote reply is exactly 1.
	 */
	public static void voteInPoll(final WallViewActivity activity, final int answerID){
		new Thread(new Runnable(){
			public void run(){
				try{
					// The poll belongs to the original author when the entry is a repost.
					int uid=activity.entry.isRetweet ? activity.entry.retweetUID : activity.entry.userID;
					int pollID=Integer.parseInt(activity.entry.attachData.get("poll_id"));
					APIRequest req=new APIRequest("polls.addVote");
					req.params.put("owner_id", uid+"");
					req.params.put("poll_id", pollID+"");
					req.params.put("answer_id", answerID+"");
					JSONObject obj=sendApiRequest(req);
					if(obj.optInt("response")==1){
						req=new APIRequest("polls.getById");
						req.params.put("poll_id", pollID+"");
						req.params.put("owner_id", uid+"");
						obj=sendApiRequest(req);
						final JSONObject o=obj;
						activity.runOnUiThread(new Runnable(){
							public void run(){
								activity.hideProgress();
								activity.showPollResults(o.optJSONObject("response"));
							}
						});
					}
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		}).start();
	}
	/**
	 * Checks in at a place; text is sent only when non-empty, and done gets the cid from the first
	 * element of the response array.
	 */
	public static void checkin(final int placeID, final double lat, final double lon, final PlaceCheckinActivity activity, final String text){
		new Thread(new Runnable(){
			public void run(){
				try{
					APIRequest req=new APIRequest("places.checkin");
					req.params.put("latitude", lat+"");
					req.params.put("longitude", lon+"");
					req.params.put("place_id", placeID+"");
					if(text!=null && text.length()>0)
						req.params.put("text", text);
					JSONObject resp=sendApiRequest(req);
					if(resp.has("response")){
						final int cid=resp.getJSONArray("response").getJSONObject(0).getInt("cid");
						activity.runOnUiThread(new Runnable(){
							public void run(){
								activity.done(cid);
							}
						});
					}
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		}).start();
	}
	/**
	 * Joins the ids with commas, e.g. {5,7,9} gives "5,7,9", and retries until a reply arrives.
	 */
	public static void markMessagesAsRead(final int[] mids){
		new Thread(new Runnable(){
			public void run(){
				try{
					APIRequest req=new APIRequest("messages.markAsRead");
					String mids_str="";
					for(int i=0;i<mids.length;i++){
						mids_str+=mids[i];
						if(i!=mids.length-1)
							mids_str+=",";
					}
					req.params.put("mids", mids_str);
					sendApiRequestUntilOK(req);
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		}).start();
	}
	/**
	 * Deletes a comment, retrying until a reply arrives, then reports the cid to the activity if
	 * one was given.
	 */
	public static void deleteComment(final NewsEntry entry, final NewsComment comment, final WallViewActivity activity){
		new Thread(){
			public void run(){
				try{
					APIRequest req=new APIRequest("wall.deleteComment");
					req.params.put("owner_id", entry.ownerID+"");
					req.params.put("cid", comment.cid+"");
					sendApiRequestUntilOK(req);
					if(activity!=null)
						activity.commentDeleted(comment.cid);
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		}.start();
	}
	/**
	 * Formats Unix seconds as today at, yesterday at, or a full date with time, in local time.
	 */
	public static String formatDate(Resources res, int time){
		long _time=((long)time)*1000;
		Date dd=new Date(System.currentTimeMillis());
		// Start of today: the current time minus its hours, minutes and seconds; leftover
		// milliseconds are kept.
		long st_today=System.currentTimeMillis()-dd.getHours()*3600*1000-dd.getMinutes()*60*1000-dd.getSeconds()*1000;
		dd=new Date(_time);
		if(st_today<_time){
			return res.getString(R.string.today_at)+" "+dd.getHours()+":"+z(dd.getMinutes());
		}else if(st_today-3600*24*1000<_time){
			return res.getString(R.string.yesterday_at)+" "+dd.getHours()+":"+z(dd.getMinutes());
		}else{
			return dd.getDate()+" "+res.getStringArray(R.array.months_short)[dd.getMonth()]+" "+(dd.getYear()+1900)+" "+res.getString(R.string.date_at)+" "+dd.getHours()+":"+z(dd.getMinutes());
		}
	}
	/**
	 * Day-only label: today, yesterday, day with full month for the current year, otherwise day,
	 * short month and year.
	 */
	public static String formatDateDay(int time){
		long _time=((long)time)*1000;
		Date dd=new Date(System.currentTimeMillis());
		long st_today=System.currentTimeMillis()-dd.getHours()*3600*1000-dd.getMinutes()*60*1000-dd.getSeconds()*1000;
		dd=new Date(_time);
		if(st_today<_time){
			return res.getString(R.string.today);
		}else if(st_today-3600*24*1000<_time){
			return res.getString(R.string.yesterday);
		}else{
			if(dd.getYear()==new Date(System.currentTimeMillis()).getYear())
				return dd.getDate()+" "+res.getStringArray(R.array.months_full)[dd.getMonth()];
			return dd.getDate()+" "+res.getStringArray(R.array.months_short)[dd.getMonth()]+" "+(dd.getYear()+1900);
		}
	}
	/**
	 * Shows just the time for today, "yesterday", or day, short month and year.
	 */
	public static String formatDateShort(int time){
		long _time=((long)time)*1000;
		Date dd=new Date(System.currentTimeMillis());
		long st_today=System.currentTimeMillis()-dd.getHours()*3600*1000-dd.getMinutes()*60*1000-dd.getSeconds()*1000;
		dd=new Date(_time);
		if(st_today<_time){
			return dd.getHours()+":"+z(dd.getMinutes());
		}else if(st_today-3600*24*1000<_time){
			return res.getString(R.string.yesterday);
		}else{
			return dd.getDate()+" "+res.getStringArray(R.array.months_short)[dd.getMonth()]+" "+(dd.getYear()+1900);
		}
	}
	/**
	 * Relative time for the past four hours, e.g. a diff of 150 seconds gives the minutes plural
	 * with n=2; future times and older ones fall back to formatDate.
	 */
	public static String formatDateAgo(int time, Resources res){
		int diff=(int)(System.currentTimeMillis()/1000)-time;
		if(diff<4*3600 && diff>=0){
			if(diff>=3*3600)
				return res.getStringArray(R.array.date_ago_hrs)[2];
			else if(diff>=2*3600)
				return res.getStringArray(R.array.date_ago_hrs)[1];
			else if(diff>=3600)
				return res.getStringArray(R.array.date_ago_hrs)[0];
			else if(diff>=60)
				return langPlural(R.array.date_ago_mins, diff/60, res);
			else if(diff<=10)
				return res.getString(R.string.date_ago_now);
			return langPlural(R.array.date_ago_secs, diff, res);
		}
		return formatDate(res, time);
	}
	/**
	 * Rounds to two decimals, e.g. 1536 gives 1.5 with the KB label; exactly 1024 is not above
	 * 1024, so it stays in bytes.
	 */
	public static String formatFileSize(int size, Resources res){
		if(size>1024*1024)
			return (Math.round(size/(1024f*1024f)*100f)/100f)+" "+res.getString(R.string.fsize_mb);
		else if(size>1024)
			return (Math.round(size/(1024f)*100f)/100f)+" "+res.getString(R.string.fsize_kb);
		else
			return size+" "+res.getString(R.string.fsize_b);
	}
	/**
	 * Pads to two digits, e.g. 7 gives "07".
	 */
	public static String z(int v){
		return v>=10 ? v+"" : "0"+v;
	}
	/**
	 * Converts to pixels by truncating, e.g. 10 at density 1.5 gives 15.
	 */
	public static int scale(int x){
		return (int)(x*displayDensity);
	}
	/**
	 * Shows the selected state for 500 ms, then clears it.
	 */
	public static void setViewSel(final View v){
		v.setSelected(true);
		v.postDelayed(new Runnable(){
			public void run(){
				v.setSelected(false);
			}
		}, 500);
	}
	public static JSONObject sendApiRequest(APIRequest req){
		return NCApi.call(req.params);
	}
	/**
	 * Waits 2 seconds between attempts and returns only once the reply is non-null, so it can
	 * block its thread forever.
	 */
	public static JSONObject sendApiRequestUntilOK(APIRequest req){
		JSONObject resp;
		while(true){
			resp=sendApiRequest(req);
			if(resp==null){try{Thread.sleep(2000);}catch(Exception x){}}else{
				return resp;
			}
		}
	}
	/**
	 * Reply and exceptions are ignored.
	 */
	public static void sendOnline(){
		try{
			APIRequest req=new APIRequest("activity.online");
			sendApiRequest(req);
		}catch(Exception x){}
	}
	public static String replaceHTML(String str){
		// The &amp; step runs after &gt; and &lt;, so "&amp;gt;" becomes "&gt;" rather than ">".
		// Breaks and quotes become the two-character sequences \n and \", not a real newline or
		// quote.
		return str.replace("<br>", "\\n").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&").replace("&quot;", "\\\"").replace("&#39;", "'");
	}
	/**
	 * Turns "[id5|Name]" into a profile link and bare URLs or domain-like text into link anchors,
	 * after unescaping &amp;.
	 */
	public static String replaceMentions(String str){
		return str.replace("&amp;", "&").replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "<a href='vkprofile://view/?id=$1'>$2</a>")
				.replaceAll("(http://[a-zA-Z0-9\\./\\?&=_%#-]+|[a-zA-Z0-9\\.-]{2,}\\.[a-zA-Z]{2,4}[a-zA-Z0-9\\./#\\?&=_%-]+)", "<a href='vklink://view/?$1'>$1</a>");
	}
	public static boolean hasSysFeature(PackageManager pm, String feature){
		boolean hasFeature=false;
		try{
			// looked up by reflection
			Method m=pm.getClass().getMethod("hasSystemFeature", String.class);
			Object r=m.invoke(pm, feature);
			hasFeature=Boolean.parseBoolean(r.toString());
		}catch(Exception x){}
		return hasFeature;
	}
	/**
	 * Mode 0 sorts by full name and mode 1 by last name, both with an in-place bubble sort. Mode 2
	 * restores the server's hint order from friendHints and does nothing before hints exist.
	 */
	public static void sortFriendList(){
		if(MainActivity.friendListSort==0){
			for(int i=0;i<friends.size();i++){
				for(int j=0;j<friends.size()-1;j++){
					if(friends.elementAt(j).fullName.compareTo(friends.elementAt(j+1).fullName)>0){
						UserProfile _el=friends.elementAt(j);
						friends.setElementAt(friends.elementAt(j+1), j);
						friends.setElementAt(_el, j+1);
					}
				}
			}
		}else if(MainActivity.friendListSort==1){
			for(int i=0;i<friends.size();i++){
				for(int j=0;j<friends.size()-1;j++){
					if(friends.elementAt(j).lastName.compareTo(friends.elementAt(j+1).lastName)>0){
						UserProfile _el=friends.elementAt(j);
						friends.setElementAt(friends.elementAt(j+1), j);
						friends.setElementAt(_el, j+1);
					}
				}
			}
		}else if(MainActivity.friendListSort==2){
			if(friendHints==null)
				return;
			HashMap<Integer, UserProfile> map=new HashMap<Integer, UserProfile>();
			for(int i=0;i<friends.size();i++){
				map.put(friends.elementAt(i).uid, friends.elementAt(i));
			}
			friends.clear();
			// The list is rebuilt by uid lookup in hint order.
			for(int i=0;i<friendHints.length;i++){
				friends.add(map.get(friendHints[i]));
			}
		}
		if(friendsActivity!=null)
			friendsActivity.update();
	}
	/**
	 * Posts a comment, optionally as a reply, without checking the reply. It then clears the reply
	 * target and reloads comments on a new thread.
	 */
	public static void sendWallComment(final WallViewActivity activity, final String text){
		new Thread(){
			public void run(){
				APIRequest req=new APIRequest("wall.addComment");
				req.params.put("post_id", activity.entry.postID+"");
				req.params.put("owner_id", activity.entry.ownerID+"");
				if(activity.replyToCid>0)
					req.params.put("reply_to_cid", activity.replyToCid+"");
				req.params.put("text", text);
				Connector.sendApiRequest(req);
				activity.replyToCid=0;
				Connector.loadWallPostComments(activity);
			}
		}.start();		
	}
	/**
	 * Picks a plural format from a string array. Other languages use [0] for 1 and [1] otherwise.
	 */
	public static String langPlural(int res, int n, Resources r){
		String lng=Locale.getDefault().getISO3Language();
		if(!lng.equals("rus") && !lng.equals("ukr")){
			if(n==1)
				return String.format(r.getStringArray(res)[0], n);
			return String.format(r.getStringArray(res)[1], n);
		}
		// Russian/Ukrainian plural forms: [0] one, [1] few, [2] many
		if((n/10%10)==1)
			return String.format(r.getStringArray(res)[2], n);
		if((n%10)==1)
			return String.format(r.getStringArray(res)[0], n);
		if(((n%10)<=4) && ((n%10)!=0))
			return String.format(r.getStringArray(res)[1], n);
		return String.format(r.getStringArray(res)[2], n);
	}
}
