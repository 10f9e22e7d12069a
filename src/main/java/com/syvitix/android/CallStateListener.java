/*
 * Pauses playback while a phone call is ringing or active and resumes it once the phone is idle,
 * but only if this listener did the pausing. During a call, remote-control registration and
 * MediaButtonReceiver events are switched off, and they are switched back on when the phone is
 * idle.
 */
package com.syvitix.android;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateListener extends PhoneStateListener{
	/**
	 * Remembers that a call paused playback, so the idle state resumes only audio this listener
	 * stopped itself.
	 */
	boolean wasPlaying=false;
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if(AudioPlayerService.sharedInstance!=null){
			if(state==TelephonyManager.CALL_STATE_IDLE){
				MediaButtonReceiver.receiveEvents=true;
				AudioPlayerService.sharedInstance.registerRemoteControl();
				if(wasPlaying){
					AudioPlayerService.sharedInstance.togglePlayPause();
					wasPlaying=false;
				}
			}else{
				AudioPlayerService.sharedInstance.unregisterRemoteControl();
				MediaButtonReceiver.receiveEvents=false;
				if(AudioPlayerService.sharedInstance.isPlaying()){
					AudioPlayerService.sharedInstance.togglePlayPause();
					wasPlaying=true;
				}
			}
		}
	}
}
