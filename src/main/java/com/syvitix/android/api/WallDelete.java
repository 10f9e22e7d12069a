/*
 * Deletes one wall post, given its owner and post ids, through wall.delete. The response content
 * is never examined: any successful response calls success() with no data, and request failures
 * reach fail unchanged.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class WallDelete extends APIRequest {

	Callback callback;

	public WallDelete(int owner, int post){
		super("wall.delete");
		param("owner_id", owner).param("post_id", post);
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
			if(callback!=null)
				callback.success();
		}catch(Exception ignore){}
	}

	public APIRequest setCallback(Callback call){
		callback=call;
		return this;
	}

	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}

}
