/*
 * Passes a user between components through Android Parcels. writeToParcel writes the three ints,
 * the five strings and online as 1 or 0, and createFromParcel reads them back in exactly that
 * order, so a new field must go at the same position in both. Parcel's string methods carry null,
 * so unset names come back as null.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as shown in lists and chats. photo holds photo_rec or photo_medium_rec, depending on
 * display density.
 */
public class UserProfile implements Parcelable {
	public int uid, city, country;
	public String firstName, lastName, fullName, photo, university;
	public boolean online;

	public UserProfile(){
	}

	public int describeContents(){
		return 0;
	}

	public void writeToParcel(Parcel p, int flags){
		p.writeInt(uid);
		p.writeInt(city);
		p.writeInt(country);
		p.writeString(firstName);
		p.writeString(lastName);
		p.writeString(fullName);
		p.writeString(photo);
		p.writeString(university);
		p.writeInt(online ? 1 : 0);
	}

	public static final Parcelable.Creator<UserProfile> CREATOR=new Parcelable.Creator<UserProfile>(){
		public UserProfile createFromParcel(Parcel p){
			UserProfile u=new UserProfile();
			u.uid=p.readInt();
			u.city=p.readInt();
			u.country=p.readInt();
			u.firstName=p.readString();
			u.lastName=p.readString();
			u.fullName=p.readString();
			u.photo=p.readString();
			u.university=p.readString();
			u.online=p.readInt()==1;
			return u;
		}
		public UserProfile[] newArray(int size){
			return new UserProfile[size];
		}
	};
}
