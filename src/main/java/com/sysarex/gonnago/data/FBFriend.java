package com.sysarex.gonnago.data;

import com.facebook.model.GraphUser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cached Facebook friend. id is the friend's Facebook id. installed tells whether the friend
 * uses the app.
 */
@DatabaseTable(tableName = "fb_friend")
public class FBFriend {
	
	@DatabaseField(columnName = "id", id=true)
	private long id;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "first_name")
	private String first_name;
	@DatabaseField(columnName = "last_name")
	private String last_name;
	@DatabaseField(columnName = "installed")
	private boolean installed;
	
	public FBFriend(){}
	
	/**
	 * Graph sends the "installed" field only for friends who use the app.
	 */
	public FBFriend(GraphUser graphUser) {
		id = Long.parseLong(graphUser.getId());
		name = graphUser.getName();
		first_name = graphUser.getFirstName();
		last_name = graphUser.getLastName();
		installed = graphUser.getProperty("installed") != null;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFirst_name() {
		return first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public boolean isInstalled() {
		return installed;
	}
}
