/*
 * Catches uncaught exceptions, turns the stack trace plus thread and device details into text, and
 * opens CrashActivity in a new task before killing the process. The constructor keeps the default
 * handler that was installed before it; that handler receives the exception whenever this one
 * cannot finish.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
	
	private final Thread.UncaughtExceptionHandler prev;
	private final Context ctx;
	
	public CrashHandler(Context ctx){
		this.ctx=ctx;
		prev=Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try{
			Writer wr=new StringWriter();
			PrintWriter pr=new PrintWriter(wr);
			ex.printStackTrace(pr);
			pr.flush();
			String res=wr.toString();
			// the crash screen itself failed; hand over to the previous handler
			if(res.contains("CrashActivity"))
				throw new IllegalArgumentException("Already crashed");
			res="Поток: "+thread.getName()+"\nAndroid: "+Build.VERSION.RELEASE+" (SDK "+Build.VERSION.SDK_INT+")\nУстройство: "+Build.MANUFACTURER+" "+Build.MODEL+"\n\n"+res;
			Intent intent=new Intent(ctx, CrashActivity.class);
			intent.putExtra("trace", res);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
			Thread.sleep(500);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}catch(Throwable t){
			if(prev!=null)
				prev.uncaughtException(thread, ex);
		}
	}

}
