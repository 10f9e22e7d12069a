/*
 * Background service that starts one poll thread when it is created and exposes unread counters
 * and a slow mode to the rest of the app. NCPoll.loop calls setNumUnread once per tick. In slow
 * mode that call blocks the poll thread, and setNormalMode interrupts the sleep. onDestroy only
 * raises needStop, so the thread exits at its next check rather than at once.
 */
package com.syvitix.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Semaphore;

/**
 * Runs NCPoll.loop on its own thread until needStop. The running instance replaces
 * Connector.longPoll, whose counters the tab badges and friend requests read.
 */
public class LongPollService extends Service {
	// ChatActivity sends one own message at a time and queues the rest until the send returns.
	public static Semaphore addOwnMessage=new Semaphore(1);
	/**
	 * Volatile because the main thread writes it and the poll thread reads it.
	 */
	public volatile boolean needStop=false;
	public int numNewMessages=0;
	public int numFriendRequests=0;
	/**
	 * Written by the Timer thread and by setNormalMode, and read on the poll thread, hence
	 * volatile.
	 */
	private volatile boolean slowMode=false;
	private Thread pollThread;

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		Connector.longPoll=this;
		pollThread=new Thread(new Runnable(){
			public void run(){
				NCPoll.loop(LongPollService.this);
			}
		});
		pollThread.start();
	}

	@Override
	public void onDestroy(){
		needStop=true;
		super.onDestroy();
	}

	/**
	 * NCPoll calls this on its thread once per tick. In slow mode the tick is stretched to
	 * MainActivity.updateInterval; setNormalMode wakes the thread.
	 */
	public void setNumUnread(int n){
		numNewMessages=n;
		if(slowMode){
			try{
				// Sleeps the difference, so this wait plus the normal poll interval adds up to
				// updateInterval. An interrupt from setNormalMode ends the sleep early and is
				// swallowed.
				Thread.sleep(MainActivity.updateInterval-NCPoll.POLL_INTERVAL);
			}catch(Exception x){}
		}
	}

	/**
	 * NCPoll.notifyDirect posts the new-message notification (id 10) right after this call, so
	 * posting it here too would alert twice.
	 */
	public void updateNotification(String lastMsg){
	}

	// Called from a Timer thread once the app has stayed in the background.
	public void setSlowModeDelayed(){
		slowMode=true;
	}

	public void setNormalMode(){
		slowMode=false;
		// Connector.longPoll is a detached instance without a thread until the service starts.
		if(pollThread!=null)
			pollThread.interrupt();
	}
}
