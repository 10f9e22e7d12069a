/*
 * Plain data holder for one comment. cid and uid are the comment id and the author id, and
 * canDelete marks comments the user may remove.
 */
package com.syvitix.android;

/**
 * A comment row. time is already formatted; userRName and userWName are the author's first name
 * in the dative and genitive case.
 */
public class NewsComment {
	public int cid, uid;
	public String text, time, userName, userPhoto, userRName, userWName, respToName;
	public boolean canDelete;
}
