/*
 * Searches users by running one script through the API's execute method, then turns the answer
 * into UserProfile objects. The constructor builds the script and registers a handler; on success
 * the JSON goes to parse. Both parse and fail report to the Callback given to setCallback, so it
 * must be set before the answer arrives; with no callback the result is dropped.
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Connector;
import com.syvitix.android.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersSearch extends APIRequest {

	Callback callback;

	public UsersSearch(String q, int offset, int count){
		// The photo field chosen here by density is the one parse reads back, so the two density
		// checks must stay the same.
		super("execute");
		// The answer's "s" array holds the total number of matches first, then the profiles.
		param("code", "return {s:API.users.search({q:\""+q+"\",offset:"+offset+",count:"+count+",fields:\""+(Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online\"})};");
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

	public void parse(JSONObject resp){
		try{
			JSONArray s=resp.getJSONObject("response").getJSONArray("s");
			// Index 0 holds the total, so the array is one shorter than s. An answer with only the
			// total gives an empty array; an empty s throws and is reported as a parse error.
			UserProfile[] users=new UserProfile[s.length()-1];
			for(int i=1;i<s.length();i++){
				JSONObject o=s.getJSONObject(i);
				UserProfile u=new UserProfile();
				u.uid=o.getInt("uid");
				u.firstName=o.getString("first_name");
				u.lastName=o.getString("last_name");
				u.fullName=u.firstName+" "+u.lastName;
				u.photo=o.getString(Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				u.online=o.getInt("online")==1;
				users[i-1]=u;
			}
			if(callback!=null)
				callback.success(users, s.getInt(0));
		}catch(Exception x){
			Log.w("vk", x);
			if(callback!=null)
				callback.fail(-1, "Parse error");
		}
	}

	public APIRequest setCallback(Callback call){
		callback=call;
		return this;
	}

	public interface Callback{
		public void success(UserProfile[] users, int total);
		public void fail(int ecode, String emsg);
	}
}
