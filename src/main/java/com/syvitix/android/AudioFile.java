/*
 * Parcelable track description that travels to AudioPlayerService in an Intent extra. equals and
 * hashCode use only owner and id, so two copies of a track with different urls or retry flags
 * count as the same file. The Creator reads the fields back in exactly the order writeToParcel
 * writes them.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track. Two files are equal when owner and id match. durationS is "m:ss"; url may be null
 * until it is resolved.
 */
public class AudioFile implements Parcelable {
	public int aid, oid;
	public String artist, title, url, durationS;
	public boolean retried;

	public AudioFile(int aid, int oid, String artist, String title, int duration, String url){
		this.aid=aid;
		this.oid=oid;
		this.artist=artist;
		this.title=title;
		this.url=url;
		// Splits seconds into minutes and remainder: 185 gives 3 minutes and remainder 5, which
		// Connector.z formats after the colon.
		durationS=duration/60+":"+Connector.z(duration%60);
	}

	/**
	 * Used only by CREATOR, which fills every field itself.
	 */
	private AudioFile(){
	}

	public boolean equals(Object o){
		return o instanceof AudioFile && ((AudioFile)o).oid==oid && ((AudioFile)o).aid==aid;
	}

	public int hashCode(){
		// Depends only on oid and aid, which keeps it consistent with equals.
		return oid*31+aid;
	}

	public int describeContents(){
		return 0;
	}

	public void writeToParcel(Parcel p, int flags){
		p.writeInt(aid);
		p.writeInt(oid);
		p.writeString(artist);
		p.writeString(title);
		p.writeString(url);
		p.writeString(durationS);
		// The boolean is stored as 1 or 0, and createFromParcel reads it at this same position.
		p.writeInt(retried ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioFile> CREATOR=new Parcelable.Creator<AudioFile>(){
		public AudioFile createFromParcel(Parcel p){
			AudioFile f=new AudioFile();
			f.aid=p.readInt();
			f.oid=p.readInt();
			f.artist=p.readString();
			f.title=p.readString();
			f.url=p.readString();
			f.durationS=p.readString();
			f.retried=p.readInt()==1;
			return f;
		}
		public AudioFile[] newArray(int size){
			return new AudioFile[size];
		}
	};
}
