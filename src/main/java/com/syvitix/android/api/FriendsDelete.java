/*
 * Sends friends.delete for one user and reports through a Callback. On success it passes the uid
 * given to the constructor with the integer "response"; request failures pass through as they are.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class FriendsDelete extends APIRequest {

	public interface Callback{
		public void success(int uid, int result);
		public void fail(int ecode, String emsg);
	}

	Callback callback;
	int uid;
	public FriendsDelete(int user_id){
		super("friends.delete");
		uid=user_id;
		param("uid", user_id);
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
	 * A missing or non-integer "response" throws here, the exception is swallowed, and no callback
	 * runs.
	 */
	public void parse(JSONObject resp){
		try{
			if(callback!=null)
				callback.success(uid, resp.getInt("response"));
		}catch(Exception ignore){}
	}

	public APIRequest setCallback(Callback call){
		callback=call;
		return this;
	}
}
