/*
 * Builds one API call as a chain of setters and runs it on one of four paths. execSync runs on the
 * caller's thread and exec() on a new worker thread. exec(Activity) and exec(View) fetch on a
 * worker thread and hand the answer back to the UI thread. Every path ends in dispatch, which
 * dismisses the optional progress dialog, classifies the JSON answer and calls the handler at most
 * once. Set params and the handler before calling exec, because the worker reads both when it
 * runs.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * One API call: params go to Connector.sendApiRequest, and the answer goes to the handler's
 * success, or to fail when it is null or holds "error".
 */
public class APIRequest {
	/**
	 * Holds "method" from the constructor plus every param. Hashtable rejects null keys and
	 * values, so passing a null value to param throws.
	 */
	public Hashtable<String, String> params=new Hashtable<String, String>();
	APIHandler handler;
	ProgressDialog progress;
	/**
	 * Volatile because cancel is called on one thread while dispatch may read the flag on a worker
	 * thread.
	 */
	volatile boolean canceled=false;

	public APIRequest(String method){
		params.put("method", method);
	}

	public APIRequest param(String key, String value){
		params.put(key, value);
		return this;
	}

	public APIRequest param(String key, int value){
		// Ints are stored as their decimal text, so 42 becomes "42".
		return param(key, value+"");
	}

	public APIRequest handler(APIHandler h){
		handler=h;
		return this;
	}

	/**
	 * Shows the dialog at once; it is dismissed before the handler is called.
	 */
	public APIRequest wrapProgress(Context c){
		progress=new ProgressDialog(c);
		progress.setCancelable(false);
		progress.setMessage(c.getResources().getString(R.string.loading));
		progress.show();
		return this;
	}

	/**
	 * Runs the request and the handler on the caller's thread. Returns true when success was
	 * called.
	 */
	public boolean execSync(){
		return dispatch(Connector.sendApiRequest(this));
	}

	/**
	 * The handler runs on the worker thread.
	 */
	public APIRequest exec(){
		new Thread(){
			public void run(){
				// The handler and the progress dismissal both run here, on this worker thread, not
				// on the UI thread.
				execSync();
			}
		}.start();
		return this;
	}

	public APIRequest exec(final Activity a){
		new Thread(){
			public void run(){
				final JSONObject r=Connector.sendApiRequest(APIRequest.this);
				a.runOnUiThread(new Runnable(){
					public void run(){
						dispatch(r);
					}
				});
			}
		}.start();
		return this;
	}

	public APIRequest exec(final View v){
		new Thread(){
			public void run(){
				final JSONObject r=Connector.sendApiRequest(APIRequest.this);
				v.post(new Runnable(){
					public void run(){
						dispatch(r);
					}
				});
			}
		}.start();
		return this;
	}

	/**
	 * The request still finishes, but its handler is not called.
	 */
	public void cancel(){
		canceled=true;
	}

	/**
	 * Returns whether the answer is a success; execSync without a handler only reports that.
	 */
	private boolean dispatch(JSONObject r){
		if(progress!=null)
			progress.dismiss();
		// For example, {"response":1} counts as a success, while {"error":{...}} or a null answer
		// counts as a failure.
		boolean ok=r!=null && !r.has("error");
		if(handler==null || canceled)
			return ok;
		if(ok){
			handler.success(r);
		}else{
			// A null answer or a missing error object gives fail the code -1 and an empty message,
			// from optInt's default and optString's empty default.
			JSONObject e=r!=null ? r.optJSONObject("error") : null;
			if(e==null)
				e=new JSONObject();
			handler.fail(e.optInt("error_code", -1), e.optString("error_msg"));
		}
		return ok;
	}

	public static String md5(String s){
		try{
			// Signum 1 makes the digest a positive number, and %032x pads it with leading zeros to
			// 32 hex digits. Any exception returns null.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		}catch(Exception x){
			return null;
		}
	}

	public static abstract class APIHandler{
		public abstract void success(JSONObject resp);
		/**
		 * Empty by default, so a handler that overrides only success ignores failures.
		 */
		public void fail(int ecode, String emsg){}
	}
}
