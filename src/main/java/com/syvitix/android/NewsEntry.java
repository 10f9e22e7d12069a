/*
 * Post model filled from one of three sources: an API JSON object, a row of the local cache table,
 * or a Parcel. Each path fills the same fields, and the JSON and cache paths run setAttach.
 * setAttach copies the attachment's fields into attachData and derives a display title from
 * attachType. writeToSQLite and readFromSQLite share one fixed 13-column order, and writeToParcel
 * and the Creator share one fixed array order, so each pair must change together.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed or wall post. attachType is the position of the attachment's type name in ATTACH_TYPES
 * plus one (0 means none), and attachData holds that attachment's fields as strings. type stays
 * 0, so Connector.loadWallPostComments reads comment authors under "uid" as NCApi answers them.
 */
public class NewsEntry implements Parcelable {
	/**
	 * time_l is unix seconds; time is the same moment formatted for display.
	 */
	public int userID, ownerID, postID, retweetUID, numLikes, numComments, attachType, time_l, type;
	public String text, time, userName, userPhotoURL, retweetUserName, attachTitle, lastComment, lastCommentUserName, lastCommentUserPhoto;
	public boolean isLiked, isRetweet, canComment, grayColor;
	public HashMap<String, String> attachData;
	public JSONObject geoData;

	/**
	 * Order matters, because position plus one is stored in the cache and matched in setAttach. A
	 * new type must go at the end.
	 */
	private static final String[] ATTACH_TYPES={"photo", "video", "audio", "poll", "link", "posted_photo", "note", "graffiti", "doc"};

	public NewsEntry(){
	}

	/**
	 * names and photos are keyed by user id, groups by negative gid. uidKey names the author and
	 * idKey the post id.
	 */
	public NewsEntry(JSONObject o, HashMap<Integer, String> names, HashMap<Integer, String> photos, String uidKey, String idKey) throws JSONException{
		postID=o.getInt(idKey);
		userID=o.getInt(uidKey);
		// Without source_id, the author is taken as the owner.
		ownerID=o.optInt("source_id", userID);
		// An id missing from the maps leaves the name or photo null.
		userName=names.get(userID);
		userPhotoURL=photos.get(userID);
		text=Connector.replaceMentions(o.optString("text"));
		time_l=o.getInt("date");
		time=Connector.formatDate(Connector.res, time_l);
		numComments=o.getJSONObject("comments").getInt("count");
		// A missing can_post reads as 0, so commenting is off unless the answer allows it.
		canComment=o.getJSONObject("comments").optInt("can_post")==1;
		numLikes=o.getJSONObject("likes").getInt("count");
		isLiked=o.getJSONObject("likes").optInt("user_likes")==1;
		if(o.has("copy_owner_id")){
			isRetweet=true;
			retweetUID=o.getInt("copy_owner_id");
			retweetUserName=names.get(retweetUID);
		}
		JSONObject att=o.optJSONObject("attachment");
		if(att!=null){
			String t=att.getString("type");
			// indexOf gives -1 for an unknown type, so attachType becomes 0 while attachData and a
			// title are still set. For example, "audio" at index 2 gives 3.
			attachType=Arrays.asList(ATTACH_TYPES).indexOf(t)+1;
			// The attachment's own fields sit under a key named after its type.
			setAttach(att.getJSONObject(t), Connector.res);
		}
	}

	private void setAttach(JSONObject a, Resources res) throws JSONException{
		attachData=new HashMap<String, String>();
		for(Iterator<String> it=a.keys();it.hasNext();){
			String k=it.next();
			// getString turns numbers into text, so an id 5 becomes "5", and nested objects become
			// their JSON text.
			attachData.put(k, a.getString(k));
		}
		// 1 and 6 are both photos, 3 is audio, 4 a poll, 5 a link and 8 graffiti. Every other
		// value, 0 included, uses the attachment's title.
		switch(attachType){
		case 1:
		case 6:
			attachTitle=res.getString(R.string.attach_photo);
			break;
		case 8:
			attachTitle=res.getString(R.string.attach_graffiti);
			break;
		case 3:
			// For example, performer A and title B give "A - B"; a missing field shows as "null".
			attachTitle=attachData.get("performer")+" - "+attachData.get("title");
			break;
		case 4:
			attachTitle=attachData.get("question");
			break;
		case 5:
			attachTitle=attachData.get("url");
			break;
		default:
			attachTitle=attachData.get("title");
		}
	}

	/**
	 * The script part NCApi.execute recognises as "var a=API.wall.getComments"; it ends with ';'
	 * so more statements can follow.
	 */
	public String getReqGetComments(int count, int offset){
		// For ownerID 1, postID 2, count 10 and offset 0 this gives
		// "API.wall.getComments({owner_id:1,post_id:2,count:10,offset:0});".
		return "API.wall.getComments({owner_id:"+ownerID+",post_id:"+postID+",count:"+count+",offset:"+offset+"});";
	}

	/**
	 * Reads a row of the `news` table (NewsfeedActivity.CacheOpenHelper) selected with *. The
	 * table keeps no owner, so ownerID is taken to be the author.
	 */
	public void readFromSQLite(Cursor c, Context ctx) throws Exception{
		postID=c.getInt(0);
		ownerID=userID=c.getInt(1);
		text=c.getString(2);
		time_l=c.getInt(3);
		numLikes=c.getInt(4);
		isLiked=c.getInt(5)==1;
		numComments=c.getInt(6);
		userName=c.getString(7);
		userPhotoURL=c.getString(8);
		retweetUID=c.getInt(9);
		retweetUserName=c.getString(10);
		// writeToSQLite stores 0 for a post that is not a repost, so 0 reads back as not a repost.
		isRetweet=retweetUID!=0;
		attachType=c.getInt(11);
		time=Connector.formatDate(ctx.getResources(), time_l);
		// Column 12 is null when the entry had no attachData. setAttach then rebuilds attachTitle
		// from the cached fields, so the title needs no column of its own.
		if(!c.isNull(12))
			setAttach(new JSONObject(new String(c.getBlob(12), "UTF-8")), ctx.getResources());
	}

	/**
	 * attachment holds attachData as JSON text.
	 */
	public void writeToSQLite(SQLiteDatabase db, String table) throws Exception{
		// Columns are written in the order readFromSQLite reads them. ownerID, canComment, geoData
		// and the last-comment fields are not stored.
		db.execSQL("INSERT INTO `"+table+"` VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{postID, userID, text, time_l, numLikes, isLiked ? 1 : 0, numComments, userName, userPhotoURL,
				retweetUID, retweetUserName, attachType, attachData==null ? null : new JSONObject(attachData).toString().getBytes("UTF-8")});
	}

	public int describeContents(){
		return 0;
	}

	public void writeToParcel(Parcel p, int flags){
		// The array order must match the indexes read in createFromParcel.
		p.writeIntArray(new int[]{userID, ownerID, postID, retweetUID, numLikes, numComments, attachType, time_l, type});
		// geoData travels as its JSON text; null stays null.
		p.writeStringArray(new String[]{text, time, userName, userPhotoURL, retweetUserName, attachTitle, lastComment, lastCommentUserName, lastCommentUserPhoto, geoData==null ? null : geoData.toString()});
		p.writeBooleanArray(new boolean[]{isLiked, isRetweet, canComment, grayColor});
		p.writeMap(attachData);
	}

	public static final Parcelable.Creator<NewsEntry> CREATOR=new Parcelable.Creator<NewsEntry>(){
		public NewsEntry createFromParcel(Parcel p){
			NewsEntry e=new NewsEntry();
			int[] i=p.createIntArray();
			e.userID=i[0];
			e.ownerID=i[1];
			e.postID=i[2];
			e.retweetUID=i[3];
			e.numLikes=i[4];
			e.numComments=i[5];
			e.attachType=i[6];
			e.time_l=i[7];
			e.type=i[8];
			String[] s=p.createStringArray();
			e.text=s[0];
			e.time=s[1];
			e.userName=s[2];
			e.userPhotoURL=s[3];
			e.retweetUserName=s[4];
			e.attachTitle=s[5];
			e.lastComment=s[6];
			e.lastCommentUserName=s[7];
			e.lastCommentUserPhoto=s[8];
			try{
				e.geoData=s[9]==null ? null : new JSONObject(s[9]);
			}catch(JSONException x){}
			boolean[] b=p.createBooleanArray();
			e.isLiked=b[0];
			e.isRetweet=b[1];
			e.canComment=b[2];
			e.grayColor=b[3];
			// attachData holds only strings, so the null class loader is enough.
			e.attachData=p.readHashMap(null);
			return e;
		}
		public NewsEntry[] newArray(int size){
			return new NewsEntry[size];
		}
	};
}
