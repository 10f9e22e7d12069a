/*
 * Parcelable chat message passed between activities and services. writeToParcel writes the fields
 * in a fixed order and createFromParcel reads them back in the same order, with booleans as 1 or 0
 * ints and params as a map.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * A chat message. text is HTML, time is in unix seconds, and params (may be null) holds "from"
 * and the attachN / attachN_type entries.
 */
public class Message implements Parcelable {
	public int id, time;
	public String text;
	public boolean out, sendFailed;
	public HashMap<String, String> params;

	public Message(){
	}

	public int describeContents(){
		return 0;
	}

	public void writeToParcel(Parcel p, int flags){
		p.writeInt(id);
		p.writeInt(time);
		p.writeString(text);
		p.writeInt(out ? 1 : 0);
		p.writeInt(sendFailed ? 1 : 0);
		// A null params is written as a null map and read back as null.
		p.writeMap(params);
	}

	public static final Parcelable.Creator<Message> CREATOR=new Parcelable.Creator<Message>(){
		public Message createFromParcel(Parcel p){
			Message m=new Message();
			m.id=p.readInt();
			m.time=p.readInt();
			m.text=p.readString();
			m.out=p.readInt()==1;
			m.sendFailed=p.readInt()==1;
			// params holds only strings, which need no app class loader, so null is passed.
			m.params=p.readHashMap(null);
			return m;
		}
		public Message[] newArray(int size){
			return new Message[size];
		}
	};
}
