/*
 * Writes the stack trace of each uncaught exception to a timestamped text file in the external
 * storage root. Afterwards it passes the exception on to the default handler that was in place
 * when this object was constructed.
 */
package com.syvitix.android;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class EpicFailHandler implements Thread.UncaughtExceptionHandler {


	Thread.UncaughtExceptionHandler defHandler;
	
	public EpicFailHandler() {
		defHandler=Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try{
			String fname="VK_fail_"+System.currentTimeMillis()+".txt";
			File sdCard = Environment.getExternalStorageDirectory();
			File file = new File(sdCard, fname);
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String stackTrace = sw.toString();
			pw.close();
			
			file.createNewFile();
			FileOutputStream fout=new FileOutputStream(file);
			fout.write(stackTrace.getBytes("UTF-8"));
			fout.flush();
			fout.close();
			
		} catch(Exception x) {
			// Failures while writing are only logged, so they do not replace the original
			// exception.
			Log.w("vk", x);
		}finally{
			// Runs even if writing failed, so the previous handler still receives the exception.
			defHandler.uncaughtException(thread, e);
		}
	}
}
