/*
 * Holds the per-conversation state: the peer's profile, the active, foreground and conference
 * flags, queued messages, lists of unread, received and sent message ids, conference members with
 * their photos, and a paging offset. The constructor marks the chat as a conference when the
 * profile's uid is above 2000000000.
 */
package com.syvitix.android;

import android.graphics.Bitmap;
import android.view.View;

import java.util.HashMap;
import java.util.Vector;

public class ChatState {
	View rootView=null;
	UserProfile profile;
	boolean isActive=false, isForeground=false, isConference=false;
	Vector<Message> messagesToAdd=new Vector<Message>();
	Vector<Integer> unreadIDs=new Vector<Integer>();
	Vector<Integer> receivedIDs=new Vector<Integer>();
	Vector<Integer> sentIDs=new Vector<Integer>();
	HashMap<Integer, UserProfile> knownConfUsers=new HashMap<Integer, UserProfile>();
	HashMap<Integer, Bitmap> userPhotos=new HashMap<Integer, Bitmap>();
	int offset=0;
	public ChatState(UserProfile _profile){
		profile=_profile;
		if(_profile.uid > 2000000000)
			isConference=true;
	}
}
