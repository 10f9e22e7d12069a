/*
 * Sends a friends.add request for one user, with an optional text, and reports through a Callback.
 * On success it passes the stored uid with the integer "response"; request failures pass through
 * unchanged.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class FriendsAdd extends APIRequest {

	public interface Callback{
		public void success(int uid, int result);
		public void fail(int ecode, String emsg);
	}

	Callback callback;
	int uid;
	public FriendsAdd(int user_id, String message){
		super("friends.add");
		uid=user_id;
		param("uid", user_id);
		if(message!=null)
			param("text", message);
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
	 * If "response" is missing or not an integer, the exception is swallowed and the callback gets
	 * neither success nor fail.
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
