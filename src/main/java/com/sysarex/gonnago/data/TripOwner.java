/*
 * ORM row linking a Traveler by foreign key to a trip id, with a generated id.
 */
package com.sysarex.gonnago.data;

import com.j256.ormlite.field.DatabaseField;

public class TripOwner{
	
	@DatabaseField(generatedId = true)
	public int id;
	
	@DatabaseField(foreign = true)
	public Traveler traveler;
	
	@DatabaseField
	public int tripId;
}
