/*
 * Fetches a page of incoming friend requests in one execute call. The same call returns the
 * requesters' profiles, their cities and countries, and the current user's country. parse joins
 * these into FriendRequest objects for a Callback. It first builds uid, city and country lookup
 * maps, then walks the requests in server order. Any exception while parsing becomes fail(-1,
 * "Parse error").
 */
package com.syvitix.android.api;

import android.util.Log;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Connector;
import com.syvitix.android.UserProfile;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetRequests extends APIRequest {

	private Callback callback=null;

	public FriendsGetRequests(int offset, int count){
		super("execute");
		// The script chains its calls: request uids feed getProfiles, whose city and country ids
		// feed the two place lookups; mc is the country of Connector.uid.
		param("code", "var f=API.friends.getRequests({need_messages: 1, need_mutual: 1, count: "+count+", offset:"+offset+"});"+
			"var p=API.getProfiles({uids: f@.uid, fields: \""+(Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",city,country,education\"});"+
			"var c=API.places.getCityById({cids:p@.city});"+
			"var cn=API.places.getCountryById({cids:p@.country});"+
			"return {f: f, p: p, c:c, cn:cn, mc:API.getProfiles({uids:"+Connector.uid+",fields:\"country\"})[0].country};");
		Log.d("vk", params.get("code"));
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

	private void parse(JSONObject res){
		try{
			JSONArray reqs=res.getJSONObject("response").optJSONArray("f");
			JSONArray profs=res.getJSONObject("response").optJSONArray("p");
			JSONArray cities=res.getJSONObject("response").optJSONArray("c");
			JSONArray countries=res.getJSONObject("response").optJSONArray("cn");
			// mc is read with getInt before the empty check, so a missing value fails the whole
			// parse even when there are no requests.
			int myCountry=res.getJSONObject("response").getInt("mc");
			if(reqs==null){
				if(callback!=null)
					callback.success(new FriendRequest[0]);
				return;
			}
			HashMap<Integer, UserProfile> ps=new HashMap<Integer, UserProfile>();
			HashMap<Integer, String> cs=new HashMap<Integer, String>(), cns=new HashMap<Integer, String>();
			for(int i=0;i<profs.length();i++){
				JSONObject p=profs.getJSONObject(i);
				UserProfile prof=new UserProfile();
				prof.firstName=p.getString("first_name");
				prof.lastName=p.getString("last_name");
				prof.fullName=prof.firstName+" "+prof.lastName;
				prof.photo=p.getString(Connector.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				prof.uid=p.getInt("uid");
				prof.country=p.optInt("country", 0);
				prof.city=p.optInt("city", 0);
				// A missing or blank university name leaves university null; a present one has its
				// line breaks removed.
				if(p.optString("university_name", "").length()>0){
					prof.university=p.getString("university_name").replace("\r\n", "");
					// The graduation year is appended as its last two digits after an apostrophe,
					// e.g. 2012 adds "'12".
					if(p.optInt("graduation", 0)>0)
						prof.university+="'"+(p.getInt("graduation")%100);
				}else{
					prof.university=null;
				}
				ps.put(p.getInt("uid"), prof);
			}
			if(cities!=null){
				for(int i=0;i<cities.length();i++)
					cs.put(cities.getJSONObject(i).getInt("cid"), cities.getJSONObject(i).getString("name"));
			}
			if(countries!=null){
				for(int i=0;i<countries.length();i++)
					cns.put(countries.getJSONObject(i).getInt("cid"), countries.getJSONObject(i).getString("name"));
			}
			FriendRequest[] rqs=new FriendRequest[reqs.length()];
			for(int i=0;i<reqs.length();i++){
				JSONObject req=reqs.getJSONObject(i);
				FriendRequest rq=new FriendRequest();
				// Each request is matched to its requester's profile through the uid map built
				// above.
				rq.profile=ps.get(req.get("uid"));
				rq.message=req.optString("message");
				// The info line shows the university for requesters in the user's own country and
				// nothing when the country is 0. Otherwise it shows the country name, followed by
				// ", " and the city name when a city id is set.
				if(rq.profile.country==myCountry && myCountry!=0)
					rq.info=rq.profile.university;
				else if(rq.profile.country==0)
					rq.info=null;
				else{
					rq.info=cns.get(rq.profile.country);
					if(rq.profile.city>0)
						rq.info+=", "+cs.get(rq.profile.city);
				}
				if(req.has("mutual")){
					// At most five mutual friends are filled in, while numMutualFriends keeps the
					// server's full count. Each one is taken from Connector.friends by uid, or
					// left as an empty UserProfile when it is not found there.
					int numRequested=Math.min(5, req.getJSONObject("mutual").getJSONArray("users").length());
					rq.mutualFriends=new UserProfile[numRequested];
					rq.numMutualFriends=req.getJSONObject("mutual").getInt("count");
					for(int j=0;j<numRequested;j++){
						int uid=req.getJSONObject("mutual").getJSONArray("users").getInt(j);
						UserProfile prof=new UserProfile();
						for(UserProfile o:Connector.friends){
							if(o.uid==uid){
								prof=o;
								break;
							}
						}
						rq.mutualFriends[j]=prof;
					}
				}else{
					rq.numMutualFriends=0;
				}
				rqs[i]=rq;
			}
			if(callback!=null)
				callback.success(rqs);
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
		public void success(FriendRequest[] requests);
		public void fail(int ecode, String emsg);
	}

}
