/*
 * Loads a user's friends, or only the friends shared with that user when mutual is true, and hands
 * them to a Callback as UserProfile objects. The plain case calls friends.get with uid and fields.
 * The mutual case sends an execute script that feeds friends.getMutual into getProfiles. Both ask
 * for the photo field chosen by displayDensity, which parseProfile later reads, so the request and
 * the parser must change together.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Connector;
import com.syvitix.android.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsGet extends APIRequest {

	public interface Callback{
		public void success(UserProfile[] friends);
		public void fail(int ecode, String emsg);
	}

	Callback callback;
	public FriendsGet(int user_id, boolean mutual){
		super(mutual ? "execute" : "friends.get");
		if(!mutual){
			param("fields", (Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online");
			param("uid", user_id);
		}else{
			// The user id is pasted into the script text, and the fields list is quoted inside it
			// as a string literal.
			param("code", "return API.getProfiles({uids:API.friends.getMutual({target_uid:"+user_id+"}),fields:\""+(Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online\"});");
		}
		handler(new APIHandler(){
			public void success(JSONObject resp){
				parse(resp);
			}
			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	/**
	 * Throws if the name, photo, uid or online field is missing; online becomes true only for the
	 * value 1.
	 */
	private UserProfile parseProfile(JSONObject o) throws JSONException{
		UserProfile profile=new UserProfile();
		profile.firstName=o.getString("first_name");
		profile.lastName=o.getString("last_name");
		profile.fullName=profile.firstName+" "+profile.lastName;
		profile.photo=o.getString(Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
		profile.uid=o.getInt("uid");
		profile.online=o.getInt("online")==1;
		return profile;
	}

	public void parse(JSONObject resp){
		try{
			// A missing or non-array "response" gives an empty result. One malformed profile drops
			// the whole list as a failure.
			JSONArray fl=resp.optJSONArray("response");
			if(fl!=null){
				UserProfile[] friends=new UserProfile[fl.length()];
				for(int i=0;i<fl.length();i++){
					friends[i]=parseProfile(fl.getJSONObject(i));
				}
				if(callback!=null){
					callback.success(friends);
				}
			}else{
				if(callback!=null){
					callback.success(new UserProfile[0]);
				}
			}
		}catch(Exception x){
			if(callback!=null)
				callback.fail(-1, "Parse error");
		}
	}

	public APIRequest setCallback(Callback call){
		callback=call;
		return this;
	}
}
