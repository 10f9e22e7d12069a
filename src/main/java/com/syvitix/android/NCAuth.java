/*
 * Logs in through NCNet, using either the given credentials or those stored in the default shared
 * preferences. On success it sets the user id, the name and fixed "nc" session values on Connector
 * and saves them. It then requests an access token, kept both in memory and in preferences, and
 * registers a system account with contact sync. relogin and refreshToken reuse the stored
 * credentials.
 */
package com.syvitix.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONObject;

public class NCAuth {
	public static final int REAUTH_SUCCESS = 2;
	public static final int REAUTH_ERROR_NETWORK = 1;
	public static final int REAUTH_ERROR_INCORRECT_PASSWORD = 0;

	
	public static int doAuth(String _login, String _pass, String postAuth){
		try{
			SharedPreferences prefs = Connector.appContext.getSharedPreferences((String) null, Context.MODE_PRIVATE);
			String login, pass;
			if(_login==null){
				login=prefs.getString("login", null);
				pass=prefs.getString("pass", null);
				if(login==null || pass==null){
					Log.i("vk", "Login/pass not available, starting AuthActivity");
					Intent authIntent=new Intent(Connector.appContext, AuthActivity.class);
					authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Connector.appContext.startActivity(authIntent);
					// With nothing stored, the login screen is started as a new task and
					// REAUTH_SUCCESS is returned without contacting the server, so relogin reports
					// true.
					return REAUTH_SUCCESS;
				}
			}else{
				login=_login;
				pass=_pass;
			}
			Hashtable<String, String> args=new Hashtable<String, String>();
			args.put("username", login);
			args.put("password", pass);
			JSONObject resp=NCNet.ajax("login", args, true);
			// A null response counts as a network error; a response whose "success" is false
			// counts as a wrong password.
			if(resp==null)
				return REAUTH_ERROR_NETWORK;
			if(!resp.optBoolean("success"))
				return REAUTH_ERROR_INCORRECT_PASSWORD;
			resp=resp.optJSONObject("user");
			// A login counts only with a user object whose id is non-zero; otherwise the result
			// falls through to REAUTH_ERROR_NETWORK.
			if(resp!=null && resp.optInt("id", 0)!=0){
				Connector.uid=resp.optInt("id", 0);
				Connector.sid="nc";
				Connector.secret="nc";
				Connector.authOK=true;
				
				String first_name=resp.optString("first_name", "");
				String last_name=resp.optString("last_name", "");
				// trim drops the space when a part is empty; when both parts are empty the login
				// itself becomes the name.
				String name=(first_name+" "+last_name).trim();
				if(name.length()==0)
					name=login;
				Connector.myName=name;
				Connector.myFirstName=first_name;
				
				SharedPreferences.Editor e=prefs.edit();
				e.putString("login", login);
				e.putString("pass", pass);

				e.putInt("uid", Connector.uid);
				e.putString("sid", "nc");
				e.putString("secret", "nc");
				e.commit();
				
				// Token and account failures are caught inside those methods, so they never change
				// the REAUTH_SUCCESS result.
				fetchToken(login, pass);
				
				addAccount(name);
				
				return REAUTH_SUCCESS;
			}
			return REAUTH_ERROR_NETWORK;
		}catch(Exception x){
			Log.w("vk", x);
			return REAUTH_ERROR_NETWORK;
		}
	}
	
	public static boolean relogin(){
		try{
			if(doAuth(null, null, null)==REAUTH_SUCCESS)
				return true;
		}catch(Throwable t){
			Log.w("vk", t);
		}
		return false;
	}

	/**
	 * Once set, token() never rereads preferences; only fetchToken replaces it.
	 */
	private static String tokenCache;

	public static String token() {
		// If preferences hold no "token", null is returned and the next call reads preferences
		// again.
		if (tokenCache != null) return tokenCache;
		try {
			tokenCache = Connector.appContext.getSharedPreferences((String) null, Context.MODE_PRIVATE).getString("token", null);
		} catch (Exception x) {}
		return tokenCache;
	}

	public static void fetchToken(String login, String pass) {
		try {
			Hashtable<String, String> args = new Hashtable<String, String>();
			args.put("grant_type", "password");
			args.put("username", login);
			args.put("password", pass);
			JSONObject resp=NCNet.parse(NCNet.post(NCNet.base()+"/api/token.php", args));
			// Only a response carrying access_token changes the cache and the stored token;
			// otherwise both stay as they were.
			if(resp!=null && resp.has("access_token")){
				tokenCache=resp.optString("access_token");
				Connector.appContext.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putString("token", tokenCache).commit();
			}
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}

	/**
	 * Returns whatever token() then holds, which is the earlier token if no credentials are stored
	 * or the fetch failed.
	 */
	public static String refreshToken() {
		try {
			SharedPreferences prefs = Connector.appContext.getSharedPreferences((String) null, Context.MODE_PRIVATE);
			String login = prefs.getString("login", null);
			String pass = prefs.getString("pass", null);
			if (login != null && pass != null) fetchToken(login, pass);
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return token();
	}

	// Registers the account and enables contact sync, looked up via reflection
	private static void addAccount(final String name){
		try{
			Class<?> Account=Class.forName("android.accounts.Account");
			Object accountObj=Account.getConstructor(String.class, String.class).newInstance(name, "com.syvitix.account");
			Class<?> AccountManager=Class.forName("android.accounts.AccountManager");
			Object mgr=AccountManager.getMethod("get", Context.class).invoke(null, Connector.appContext);
			mgr.getClass().getMethod("addAccountExplicitly", Account, String.class, Bundle.class).invoke(mgr, accountObj, null, null);
			// Any failure here, including a class missing on the device, is only logged, so the
			// login still succeeds.
			ContentResolver.class.getMethod("setIsSyncable", Account, String.class, int.class).invoke(null, accountObj, ContactsContract.AUTHORITY, 1);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

}
