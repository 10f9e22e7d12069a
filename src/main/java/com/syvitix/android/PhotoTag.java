/*
 * Holds one photo tag: its id, x1, x2, y1, y2 and the tagged user.
 */
package com.syvitix.android;

public class PhotoTag {
	int id;
	float x1, x2;
	float y1, y2;
	int userID;
	String userName;
}
