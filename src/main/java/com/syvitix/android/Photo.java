/*
 * Carries one photo's data between components through Android Parcels. writeToParcel writes the
 * seven ints, then the three strings, then isLiked as 1 or 0, and CREATOR reads them back in that
 * same order. A field added on one side must go at the same position on the other, or every later
 * value is read from the wrong slot.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo of an album or a profile. date is in unix seconds. tags and infoLoaded are not
 * parcelled, so a copy loads its tags again.
 */
public class Photo implements Parcelable {
	public int id, albumID, ownerID, date, nLikes, nComments, nTags;
	public String thumbURL, fullURL, descr;
	public boolean isLiked, infoLoaded;
	public PhotoTag[] tags;

	public Photo(){
	}

	public int describeContents(){
		return 0;
	}

	public void writeToParcel(Parcel p, int flags){
		p.writeInt(id);
		p.writeInt(albumID);
		p.writeInt(ownerID);
		p.writeInt(date);
		p.writeInt(nLikes);
		p.writeInt(nComments);
		p.writeInt(nTags);
		p.writeString(thumbURL);
		p.writeString(fullURL);
		p.writeString(descr);
		p.writeInt(isLiked ? 1 : 0);
	}

	public static final Parcelable.Creator<Photo> CREATOR=new Parcelable.Creator<Photo>(){
		public Photo createFromParcel(Parcel p){
			Photo ph=new Photo();
			ph.id=p.readInt();
			ph.albumID=p.readInt();
			ph.ownerID=p.readInt();
			ph.date=p.readInt();
			ph.nLikes=p.readInt();
			ph.nComments=p.readInt();
			ph.nTags=p.readInt();
			ph.thumbURL=p.readString();
			ph.fullURL=p.readString();
			ph.descr=p.readString();
			// Any value other than 1 reads back as false.
			ph.isLiked=p.readInt()==1;
			return ph;
		}
		public Photo[] newArray(int size){
			return new Photo[size];
		}
	};
}
