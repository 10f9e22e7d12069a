/*
 * Holds one group's id, name, photo, and admin and closed flags, as filled in by GroupsGetById.
 */
package com.syvitix.android.api;

public class Group{
	public int id;
	public String name;
	public String photo;
	public boolean isAdmin, isClosed;
}
