/*
 * Gives each Robolectric test a fresh in-memory backend on a fixed port, plus helpers for waiting
 * on the app's asynchronous work. start first waits out leftover ImageLoader threads, then writes
 * the test's JSON into a new temp folder and hands it to Backend.start. It also sets the static
 * files field, which tests read to put their pictures in place. waitFor drives the main looper
 * between polls of a condition until it holds or time runs out.
 */
package com.syvitix.android;

import static org.junit.Assert.fail;

import com.syvitix.backend.Backend;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

/** Test support: the backend stand-in on the app's address with a test's own data, and waiting on the app's threads. */
public class TestBackend {

	/** The files folder (avatars, uploads) of the last start, for a test's own pictures. */
	public static File files;

	/**
	 * Starts the stand-in on 127.0.0.1:8080 (api.example through the hosts file) with the given data file text.
	 * NCNet starts in its plain-HTTP mode: under Robolectric the HTTPS attempt reaches android-all's own
	 * org.apache.http SSLSocketFactory, which httpclient 4.5 cannot use.
	 */
	public static Backend start(String json) throws Exception{
		awaitImageLoaders();
		NCNet.legacy=true;
		File dir=Files.createTempDirectory("backend").toFile();
		files=new File(dir, "files");
		// Backend.load reads pictures from a folder named files beside data.json, so avatars and
		// uploads must exist under it before the server answers its first picture request.
		new File(dir, "files/avatars").mkdirs();
		new File(dir, "files/uploads").mkdirs();
		File data=new File(dir, "data.json");
		Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
		// The port is fixed, so each test must stop its server, as the tests' tearDown does,
		// before the next start can bind it again.
		return Backend.start(data, 8080);
	}

	/**
	 * On this SDK, ActivityThread asks the SDK-sandbox service about each activity that LocalActivityManager
	 * starts (the tabs of MainActivity, an ActivityGroup); Robolectric has no such service, so turn that flag off.
	 */
	public static void allowActivityGroups(){
		FakeFeatureFlagsImpl flags=new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// The fake replaces a static field and stays for the rest of the JVM, so later calls only
		// swap in another fake with the same flag.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * Waits for the image loaders an earlier test left running: against this start's server they would fetch
	 * the test's pictures before it puts them in place, and the app caches that 404 answer as the picture.
	 * With no server listening they end at once.
	 */
	static void awaitImageLoaders() throws InterruptedException{
		for(Map.Entry<Thread, StackTraceElement[]> t:Thread.getAllStackTraces().entrySet()){
			for(StackTraceElement frame:t.getValue()){
				if(frame.getClassName().equals(ImageLoader.class.getName())){
					// Each matching thread gets at most 20 s; break stops scanning that thread's
					// frames once one matches.
					t.getKey().join(20000);
					break;
				}
			}
		}
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on; fails after 20 s. */
	public static void waitFor(Callable<Boolean> cond) throws Exception{
		long end=System.currentTimeMillis()+20000;
		while(System.currentTimeMillis()<end){
			// Runs the tasks queued on the main thread, such as results that worker threads
			// posted, so the condition can see them.
			ShadowLooper.idleMainLooper();
			if(cond.call())
				return;
			Thread.sleep(50);
		}
		// Throws an AssertionError, so the test ends here.
		fail("condition not reached");
	}
}
