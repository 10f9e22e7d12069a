/*
 * Requests several groups by id through groups.getById and turns the response array into Group
 * objects for a Callback. The photo field is picked by displayDensity. is_admin and is_closed
 * become true only for the value 1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Connector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetById extends APIRequest {

	Callback callback;

	public GroupsGetById(int[] ids){
		super("groups.getById");
		// Each id is added with a leading comma that substring(1) then drops, e.g. {3, 7} builds
		// ",3,7" and sends "3,7". ids must hold at least one id, since substring(1) throws on an
		// empty string.
		String sids="";
		for(int id:ids){
			sids+=","+id;
		}
		param("gids", sids.substring(1));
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
			// Groups keep the server's order. Any missing field drops the whole result as a
			// failure.
			JSONArray groups=resp.getJSONArray("response");
			Group[] grs=new Group[groups.length()];
			for(int i=0;i<groups.length(); i++){
				JSONObject raw=groups.getJSONObject(i);
				Group group=new Group();
				grs[i]=group;
				group.id=raw.getInt("gid");
				group.name=raw.getString("name");
				group.photo=raw.getString(Connector.displayDensity>1 ? "photo_medium" : "photo");
				group.isAdmin=raw.getInt("is_admin")==1;
				group.isClosed=raw.getInt("is_closed")==1;
			}
			if(callback!=null)
				callback.success(grs);
		}catch(Exception x){
			if(callback!=null)
				callback.fail(-1, "Parse error");
		}
	}

	public APIRequest setCallback(Callback call){
		callback=call;
		return this;
	}

	public interface Callback{
		public void success(Group[] result);
		public void fail(int ecode, String emsg);
	}

}
