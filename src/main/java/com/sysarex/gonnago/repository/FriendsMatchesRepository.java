/*
 * Matches repository whose requests send "friend" as the matches_type.
 */
package com.sysarex.gonnago.repository;

public class FriendsMatchesRepository extends MatchesRepository {
	
	public static String TYPE = "friend";
	
	public FriendsMatchesRepository(){
		super.TYPE = TYPE;
	}
	
}
